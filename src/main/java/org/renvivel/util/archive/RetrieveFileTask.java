/*
 * Downloads one archive file over HTTP as a Callable and can then uncompress it with an external
 * command chosen by the file's extension. call() builds the GET request through RetrieveTask and
 * lets NgasFileResponseHandler write the body under downloadDir. If that handler signals a
 * redirect, call() fetches the new location once, then passes the file to uncompress(). The
 * download directory, overwrite flag, uncompress flag and command map are read only inside call(),
 * so they must be set before the task runs. The result pairs the file id with the downloaded or
 * uncompressed file.
 */
package org.renvivel.util.archive;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.log4j.Logger;
import org.renvivel.util.misc.SystemCommand;

public class RetrieveFileTask extends RetrieveTask implements Callable<Pair<String, File>> {
    
    static final Logger logger = Logger.getLogger(RetrieveFileTask.class);

    /**
     * Regex for the literal text $FILENAME in a command template; replaceAll substitutes every
     * occurrence with the archive's absolute path.
     */
    private final String FILENAME_KEYWORD = "\\$FILENAME";
    
    private String downloadDir;
    private boolean overwrite;
    private boolean uncompress;
    private Map<String, String> uncompressCommands;
    
    public RetrieveFileTask(HttpClient httpClient, NgasHost host, String fileId, boolean hotfly, boolean irafKeywords) {
        super(httpClient, host, fileId, hotfly, irafKeywords);
    }

    @Override
    public Pair<String, File> call() throws Exception {
        logger.info("Donwloading file "+fileId);
        HttpGet get = prepareHttpCall();
        // The same overwrite flag is read again by uncompress(), so one setting governs both the
        // downloaded file and its uncompressed copy.
        ResponseHandler<File> rh = new NgasFileResponseHandler(downloadDir, overwrite);
        try {
            File archiveFile = null;
            try {
                archiveFile = httpClient.execute(get, rh);
            } catch (HttpResponseException e) {
                // A response exception is taken as the handler's redirect signal, and the new
                // location is fetched once with the same handler. A second redirect is not
                // followed; since HttpResponseException is a ClientProtocolException, it is
                // wrapped as an ArchiveException below.
                String newLocation = ((NgasRedirectResponseException) e).getRedirectLocation();
                get = new HttpGet(newLocation);
                archiveFile = httpClient.execute(get, rh);
            }
            if (uncompress) {
                archiveFile = uncompress(archiveFile);
            }
            return new Pair<>(fileId, archiveFile);
        } catch (ClientProtocolException e) {
            throw new ArchiveException(e);
        } catch (IOException e) {
            throw new ArchiveException(e);
        }
    }

    private File uncompress(final File archiveFile) throws Exception {
        String methodLogName = "RetrieveFileTask::uncompress";

        // get the filename and derive from it the compression type (= extension)
        String filename = archiveFile.getAbsolutePath();
        // The extension is the text after the last dot of the whole path, so /data/x.fits.gz gives
        // gz; a path whose extension has no entry in uncompressCommands is returned unchanged.
        String[] tokens = filename.split("\\.");
        String extension = tokens[tokens.length-1];
        String uncompressCmd = getUncompressCommand(extension);
        
        if (uncompressCmd != null) {
            // construct the destination filename from archive file one by removing the compression extension
            String uncompressedFilename = filename.substring(0, filename.lastIndexOf(extension)-1);
            File destFile = new File(uncompressedFilename);
            // An existing destination is deleted first when overwrite is set, and otherwise the
            // task fails, so the command never runs against a file already in place.
            if (destFile.exists()) {
                if (overwrite) {
                    logger.info(methodLogName + " - file " + uncompressedFilename+ " already exists: going to delete it");
                    if (!destFile.delete()) {
                        logger.error(" - unable to delete "+uncompressedFilename);
                        throw new Exception(methodLogName + " - unable to delete " + uncompressedFilename);
                    }
                } else {
                    throw new Exception(methodLogName + " - file " + uncompressedFilename + " already exists");
                }
            }
            // build the system command to execute
            SystemCommand command = new SystemCommand(uncompressCmd.replaceAll(FILENAME_KEYWORD, Matcher.quoteReplacement(filename)));
            logger.info(methodLogName + " - Executing command ["+command.getCommandLine()+"]");
            // Starts non-zero so that if execute() throws, the catch only logs and the finally
            // block still fails the task.
            int exitStatus = -1;
            try {
                command.setTimeout(1800);
                exitStatus = command.execute();
                String stdout = command.getStandardOutputString();
                String stderr = command.getStandardErrorString();
                if (stdout.length() > 0) {
                    logger.info(methodLogName+" -  - [STDOUT] "+stdout);
                }
                if (stderr.length() > 0) {
                    logger.info(methodLogName+" -  - [STDERR] "+stderr);
                }
            } catch(Exception e) {
                // log the error
                logger.error(methodLogName+" - "+e.getMessage());
            } finally {
                // A non-zero exit status, or an exception before execute() returned, ends here
                // with an exception whose message is the command's standard error.
                if (exitStatus != 0) {
                    throw new Exception(command.getStandardErrorString());
                }
                logger.info(methodLogName+" - "+command.getStandardOutputString());
            }
            // Returns the path without its extension and does not check that it exists; the
            // command is relied on to write its output there.
            return new File(uncompressedFilename);
        } else {
            logger.info("No uncompress command defined for file ["+filename+"]");
            return new File(filename);
        }
    }
    
    /**
     * Returns null when no map is set or the extension has no entry, which uncompress() treats as
     * keeping the file as downloaded.
     */
    public String getUncompressCommand(String extension) {
        if (uncompressCommands != null) {
            return uncompressCommands.get(extension);
        }
        return null;
    }

    public Map<String, String> getUncompressCommands() {
        return uncompressCommands;
    }

    public void setUncompressCommands(Map<String, String> uncompressCommands) {
        this.uncompressCommands = uncompressCommands;
    }

    public String getDownloadDir() {
        return downloadDir;
    }

    public boolean isOverwrite() {
        return overwrite;
    }

    public boolean isUncompress() {
        return uncompress;
    }

    public void setDownloadDir(String downloadDir) {
        this.downloadDir = downloadDir;
    }

    public void setOverwrite(boolean overwrite) {
        this.overwrite = overwrite;
    }

    public void setUncompress(boolean uncompress) {
        this.uncompress = uncompress;
    }

}
