package org.renvivel.util.filesystem;

import java.io.File;
import java.io.FilenameFilter;

import org.apache.log4j.Logger;

//
//  **** class FileExtensionFilter ****
//

public class FileExtensionFilter implements FilenameFilter
{
    // create a static Logger for this class
    static final Logger logger = Logger.getLogger(FileExtensionFilter.class);

    // the name of this class for the logging feature
    private final static String classLogName = "FileExtensionFilter";

    // the file extension to be used for filename matching
    // (this must be non-null), using method "accept()", e.g. ".sof"
    // as an example
    private final String fileExtension;

    // Constructor
    public FileExtensionFilter (String fileExtension) throws NullPointerException
    {
        String methodLogName = classLogName + "::" + "FileExtensionFilter()";

        logger.trace (methodLogName);

        if (fileExtension == null)
        {
            final String message = methodLogName + " - fileExtension must not be null.";
            logger.fatal (message);
            throw new NullPointerException (message);
        }

        this.fileExtension = fileExtension;
    }

    public String getFileExtension()
    {
        String methodLogName = classLogName + "::" + "getFileExtension()";

        logger.trace (methodLogName);

        return this.fileExtension;
    }

    // implement the FilenameFilter interface: this method is used to determine which of the files in a
    // directory are only of interest
    //
    // NOTE: throws NullPointerException, unchecked, so no need to declare
    public boolean accept (File directory, String filename) throws NullPointerException
    {
        String methodLogName = classLogName + "::" + "accept()";

        logger.trace (methodLogName);

        if (filename == null)
        {
            final String message = methodLogName + " - filename must not be null.";
            logger.fatal (message);
            throw new NullPointerException (message);
        }

        return filename.endsWith (this.fileExtension);
    }
}
