/*
 * Builds a checksum command line from a format string by replacing every $FILENAME placeholder
 * with the given file name, then stores the line and the timeout in the inherited command
 * settings. A null format or file name is logged and rejected before anything is set.
 */
package org.renvivel.util.datatransfer;

import java.util.regex.Matcher;

import org.apache.log4j.Logger;
import org.renvivel.util.misc.SystemCommand;

/**
 * A Command that runs a checksum command on a file
 * 
 */
public class ChecksumCommand extends SystemCommand 
{
	static final Logger logger = 
		Logger.getLogger(UnpackCommand.class);

	private static final String classLogName = "ChecksumCommand";

	private final String FILENAME_KEYWORD = 
		"\\$FILENAME";
	
	
	public ChecksumCommand(
			String checksumCmdFormat, String fileName, long timeout) {

		String methodLogName =
			classLogName + "::" + "ChecksumCommand()";
		
		if (checksumCmdFormat == null || fileName == null) {
			String message = 
				methodLogName +
				" - Some parameters are missing";
			logger.error(message);
			throw new IllegalArgumentException(message);
		}
		
		String command = checksumCmdFormat;

		// quoteReplacement keeps any $ or backslash in the file name literal, since replaceAll
		// would otherwise read them as group references.
		command = 
			command.replaceAll(FILENAME_KEYWORD, Matcher.quoteReplacement(fileName));
		
		setCommandLine(command);
		setTimeout(timeout);
	}
}
