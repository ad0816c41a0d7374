package org.renvivel.util.filesystem;

import java.io.File;

import org.apache.log4j.Logger;

//
// **** class Directory ****
//

public class Directory
{
    // create a static Logger for this class
    static final Logger logger = Logger.getLogger(Directory.class);

    // the name of this class for the logging feature
    private final static String classLogName = "Directory";

    // the path to the directory
    final File path;

    // the text to be logged if this directory is checked for, or tried to be created,
    // or a null reference if the default log text is to be used
    final String logText;

    // treat this directory as a required directory; true => required, false => not required
    final boolean isRequired;

    // attempt to create this directory if it doesn't exist? true => attempt, false => don't attempt
    final boolean createDir;

    // Constructor
    public Directory (File path, String logText, boolean isRequired, boolean createDir) throws NullPointerException
    {
        String methodLogName = classLogName + "::" + "Directory()";

        logger.trace (methodLogName);

        if (path == null)
        {
            final String message = methodLogName + " - path must not be null.";
            logger.fatal (message);
            throw new NullPointerException (message);
        }

        this.path = path;
        this.logText = logText;
        this.isRequired = isRequired;
        this.createDir = createDir;
    }
}
