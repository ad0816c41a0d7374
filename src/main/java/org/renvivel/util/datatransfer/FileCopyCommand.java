package org.renvivel.util.datatransfer;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.TimeoutException;
import java.util.regex.Matcher;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Logger;
import org.renvivel.util.misc.SystemCommand;

/**
 * This Class is an utility wrapper over the actual command composer.
 */
public class FileCopyCommand 
extends SystemCommand
{
	/**
	 * The usual Java loggger
	 */
    static final Logger logger = 
        Logger.getLogger (FileCopyCommand.class);

    private final String HOST_KEYWORD = 
    	"\\$HOST"; // Note: to escape the $, that has a special meaning in regex

    private final String PORT_KEYWORD = 
    	"\\$PORT"; 

    private final String USER_KEYWORD = 
    	"\\$USER"; // Note: to escape the $, that has a special meaning in regex
    
    private final String DIR_KEYWORD = 
    	"\\$DIR"; // Note: to escape the $, that has a special meaning in regex
    
    private final String FILENAME_KEYWORD = 
    	"\\$FILENAME"; // Note: to escape the $, that has a special meaning in regex
    
    private final String FILEID_KEYWORD = 
    	"\\$FILEID"; // Note: to escape the $, that has a special meaning in regex
    
    private final String FILEVERSION_KEYWORD = 
    	"\\$FILEVERSION"; // Note: to escape the $, that has a special meaning in regex
    
    
    private static final String thisClass =
    	"FileCopyCommand";
    
	/**
	 * Compose the command string by using the parameters to replace the keywords in the pattern string
	 * @param copyCommand - the command pattern - the following keywords can be included:
	 * <li>$HOST is the host name </li>
	 * <li>$PORT is the port number </li>
	 * <li>$DIR is the path of the URL </li>
	 * <li>$FILENAME is the file name </li>
	 * @param filename - the filename
	 * @param destUrl - the destination URL
	 * @param timeout - the command timeout
     */
    public FileCopyCommand 
    (
        String copyCommand, 
        String filename, 
        URL destUrl, 
        long timeout
    )
    {

    	String thisMethod = thisClass + "::" + "FileCopyCommand()";
    	
    	if (copyCommand == null || filename == null || destUrl == null) {
    		
    		String message = 
    			thisMethod + " - " +
    			"Some arguments are missing";
    		
    		logger.error(message);
    		
    		throw new IllegalArgumentException(message);
    	}
    			
        logger.trace(thisMethod);

        // $FILEID, $FILEVERSION and $USER are not handled here and stay in the command text
        // unchanged. Each replaceAll runs on the previous result, so a keyword inside an earlier
        // substituted value is expanded too.
        String command = copyCommand;
        
        if (destUrl.getHost() != null) {
            // quoteReplacement keeps '$' and '\' in the host name literal.
            command = command.replaceAll(HOST_KEYWORD, Matcher.quoteReplacement(destUrl.getHost()));
        }
        
        // URL.getPort() returns -1 when the URL has no explicit port, so $PORT then becomes "-1".
        // A digit string needs no quoteReplacement.
        command = command.replaceAll(PORT_KEYWORD, String.valueOf(destUrl.getPort()));
        
        if (destUrl.getPath() != null) {
            command = command.replaceAll(DIR_KEYWORD, Matcher.quoteReplacement(destUrl.getPath()));
        }

        command = command.replaceAll(FILENAME_KEYWORD, Matcher.quoteReplacement(filename));
        
        setCommandLine(command);
        setTimeout(timeout);
    }

    
    public FileCopyCommand
    (
        String copyCommand, 
        String filename, 
        String fileid,
        String fileversion,
        URL destUrl, 
        long timeout
    )
    {

    	String thisMethod = thisClass + "::" + "FileCopyCommand()";
    	
        logger.trace(thisMethod);

        if (copyCommand == null || filename == null || fileid == null ||
        	fileversion == null || destUrl == null) {
    		
    		String message = 
    			thisMethod + " - " +
    			"Some arguments are missing";
    		
    		logger.error(message);
    		
    		throw new IllegalArgumentException(message);
    	}
        
        // Same substitutions as the first constructor, plus $FILEID and $FILEVERSION. $USER is
        // left as is.
        String command = copyCommand;
        
        if (destUrl.getHost() != null) {
            command = command.replaceAll(HOST_KEYWORD, Matcher.quoteReplacement(destUrl.getHost()));
        }
        
        command = command.replaceAll(PORT_KEYWORD, String.valueOf(destUrl.getPort()));
        
        if (destUrl.getPath() != null) {
            command = command.replaceAll(DIR_KEYWORD, Matcher.quoteReplacement(destUrl.getPath()));
        }

        command = command.replaceAll(FILENAME_KEYWORD, Matcher.quoteReplacement(filename));
        
        command = command.replaceAll(FILEID_KEYWORD, Matcher.quoteReplacement(fileid));

        command = command.replaceAll(FILEVERSION_KEYWORD, Matcher.quoteReplacement(fileversion));

        setCommandLine(command);
        setTimeout(timeout);
    }

    public FileCopyCommand
    (
        String copyCommand, 
        String filename, 
        String fileid,
        String fileversion,
        String copyUser,
        URL destUrl, 
        long timeout
    )
    {

    	super(copyCommand);

    	String thisMethod = thisClass + "::" + "FileCopyCommand()";
    	
        logger.trace(thisMethod);

        if (copyCommand == null || filename == null || fileid == null ||
        	fileversion == null || copyUser == null || destUrl == null) {
    		
    		String message = 
    			thisMethod + " - " +
    			"Some arguments are missing";
    		
    		logger.error(message);
    		
    		throw new IllegalArgumentException(message);
    	}
        
        // Fills every keyword the other constructors do, plus $USER. $USER is replaced last, so a
        // "$USER" inside an earlier value is replaced as well.
        String command = copyCommand;
        
        if (destUrl.getHost() != null) {
            command = command.replaceAll(HOST_KEYWORD, Matcher.quoteReplacement(destUrl.getHost()));
        }
        
        command = command.replaceAll(PORT_KEYWORD, String.valueOf(destUrl.getPort()));
        
        if (destUrl.getPath() != null) {
            command = command.replaceAll(DIR_KEYWORD, Matcher.quoteReplacement(destUrl.getPath()));
        }

        command = command.replaceAll(FILENAME_KEYWORD, Matcher.quoteReplacement(filename));
        
        command = command.replaceAll(FILEID_KEYWORD, Matcher.quoteReplacement(fileid));

        command = command.replaceAll(FILEVERSION_KEYWORD, Matcher.quoteReplacement(fileversion));

        command = command.replaceAll(USER_KEYWORD, Matcher.quoteReplacement(copyUser));

        setCommandLine(command);
        setTimeout(timeout);
    }

    /**
     * Manual test of the copy command.
     *
     */
    public static void main(String[] args) {
    	
    	BasicConfigurator.configure();
        
        
		// With the file and URL below this yields "rcp /tmp/toto.txt devhost.example:/tmp".
		String copyCmd = "rcp $FILENAME $HOST:$DIR";

		String filename = "/tmp/toto.txt";

		URL destUrl = null;
		try {
			destUrl = new URL("http://devhost.example/tmp");
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}

		FileCopyCommand cmd = new FileCopyCommand(copyCmd, filename,
				destUrl, 1800);

		logger.debug(cmd.getCommandLine());
		
		try {
			cmd.execute();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (TimeoutException e) {
			e.printStackTrace();
		}
		finally {
			// Runs even after execute() throws.
			logger.debug("Exit status = " + cmd.getExitStatus());
			// A non-zero exit logs standard error; a zero exit logs standard output.
			if (cmd.getExitStatus() != 0) {
				if (cmd.getStandardErrorString() != null) {
					logger.error(cmd.getStandardErrorString());
				}
			}
			else {
				if (cmd.getStandardOutputString() != null) {
					logger.info(cmd.getStandardOutputString());
				}
			}
		}
    }

}
