package org.renvivel.util.filesystem;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;

import org.apache.log4j.Logger;

//
// **** class FileSystemOperations ****
//

public class FileSystemOperations
{
    // create a static Logger for this class
    static final Logger logger = Logger.getLogger (FileSystemOperations.class);

    // the name of this class for the logging feature
    private final static String classLogName = "FileSystemOperations";

    // check each required one of 'directories' is in the filesystem and can be treated as a directory, and
    // create any that don't exist (and are set up to be created, by its "createDir" value);
    // param: directories; array of directories to be checked, must not be null, may be empty
    // return: boolean; true => all direcotories accounted for (created and checked successfully
    // if necessary); false => issue creating and / or checking at least one directory
    //
    // NOTE: throws NullPointerException, unchecked, so no need to declare
    public static boolean checkForDirectories (Directory[] directories) throws NullPointerException
    {
        String methodLogName = classLogName + "::" + "checkForDirectories()";

        logger.trace (methodLogName);

        // Checked before the loop, so a null array throws before any directory is examined or
        // created.
        if (directories == null)
        {
            final String message = methodLogName + " - directories must not be null.";
            logger.fatal (message);
            throw new NullPointerException (message);
        }

        boolean allDirsInPlace = true;

        // A null element is not checked and throws NullPointerException outside any catch.
        for (int i = 0; i < directories.length; i++)
        {
            // Entries not marked as required are skipped entirely, even when they are absent.
            if (directories[i].isRequired)
            {
                final String commonLogText = methodLogName +
                    (directories[i].logText == null ? " -" : (" - " + directories[i].logText)) +
                    " directory [" + directories[i].path + "]";

                // A failure does not stop the loop, so every required directory is checked, and
                // created if set up for it, and logged.
                if (requireDirectory (directories[i].path, directories[i].createDir))
                {
                    logger.debug (commonLogText + " in place.");
                }
                else
                {
                    logger.error (commonLogText + " not available.");
                    allDirsInPlace = false;
                }
            }
        }

        // True also for an empty array or one with no required entries.
        return allDirsInPlace;
    }

    // check if 'path' exists on the filesystem and can be treated as a directory, and if it is not present,
    // then attempt to create it, if its "create" parameter is true;
    // param: path; path to be checked, must not be null
    // param: createDir; whether or not the directory will be created if 'path' doesn't exist;
    // true => create, false => attempt to check only
    // return: boolean; true => path exists as, or is now a directory, i.e. is good to go; false => directory does not
    // exist, or could not be created, or another issue occuring whilst attempting to check whether the path exists
    //
    // NOTE: throws NullPointerException, unchecked, so no need to declare
    public static boolean requireDirectory (File path, boolean createDir) throws NullPointerException
    {
        String methodLogName = classLogName + "::" + "requireDirectory()";

        logger.trace (methodLogName);

        if (path == null)
        {
            final String message = methodLogName + " - path must not be null.";
            logger.fatal (message);
            throw new NullPointerException (message);
        }

        try
        {
            // does anything exist at this path?
            if (path.exists())
            {
                // An existing non-directory is never removed or replaced, even when createDir is
                // true.
                if (path.isDirectory())
                {
                    // path exists, and it is a directory
                    logger.debug (methodLogName + " - existing directory [" + path + "] found.");
                    return true;
                }
                else
                {
                    // a non-directory already exists at the specified path
                    logger.error (methodLogName + " - a non-directory is already present at path [" + path + "].");
                    return false;
                }
            }
            else
            {
                // nothing exists at the specified path; try to create it?
                if (createDir)
                {
                    // attempting to create the directory at the specified path
                    if (path.mkdir())
                    {
                        // path has been created as a directory
                        logger.info (methodLogName + " - directory [" + path + "] created.");
                        return true;
                    }
                    else
                    {
                        // unable to create the directory at the specified path
                        logger.error (methodLogName + " - directory [" + path + "] could not be created.");
                        // mkdir creates only the last path component, so this branch is also taken
                        // when a parent directory is missing.
                        return false;
                    }
                }
                else
                {
                    // directory missing, but not set up to create it
                    logger.error (methodLogName + " - directory [" + path + "] is not present.");
                    return false;
                }
            }
        }
        catch (Exception e)
        {
            // Covers SecurityException from exists, isDirectory or mkdir; the caller only sees
            // false.
            logger.error (methodLogName + " - error [" + e.getMessage() + "] whilst attempting to require" +
                " directory [" + path + "].");
            return false;
        }
    }

    // move all of the files in 'sourcePaths' to the directory 'destDir'ectory;
    // params: sourcePaths; list of paths to the files to be moved, must not be null;
    // note that all supplied paths must represent files, and directories must be
    // moved separately; filenames must not be duplicated among / within them
    // note that afterward, sourcePaths will no longer contain the filenames of the moved files;
    // destDir; path to the destination directory for the moved files;
    // must be an existing, valid directory (i.e. not a normal file);
    // must not be null
    // return: boolean; true => all files in sourcePaths successfully moved to specified dest dir,
    // false => at least one file cannot be moved to dest dir, plus error has been logged
    // throws: IllegalArgumentException if destDir is not a directory,
    // and NullPointerException if either parameter is null
    public static boolean moveAllToDir (List<File> sourcePaths, File destDir) throws IllegalArgumentException,
        NullPointerException
    {
        String methodLogName = classLogName + "::" + "moveAllToDir()";

        logger.trace (methodLogName);

        // An exception from moveToDir, such as destDir not being a directory or a null element,
        // stops the loop part way; files moved before it stay moved and stay removed from the
        // list.
        if ((sourcePaths == null) || (destDir == null))
        {
            final String message = methodLogName + " - sourcePaths" + (sourcePaths == null ? " [null]" : "") +
                " and destDir [" + destDir + "] must not be null."
                ;
            logger.fatal (message);
            throw new NullPointerException (message);
        }

        boolean allFilesMoved = true;
        // The list must support removal through its iterator; a fixed-size or unmodifiable list
        // throws UnsupportedOperationException on the first successful move, after that file has
        // already been moved.
        ListIterator<File> fileIterator = sourcePaths.listIterator();
        File currentFile = null;
        while (fileIterator.hasNext())
        {
            // get the next filename to be moved
            currentFile = fileIterator.next();

            // try to move the file
            if (moveToDir (currentFile, destDir))
            {
                // Only successfully moved entries are removed, so afterward sourcePaths holds
                // exactly the files that failed, and calling again with the same list retries only
                // those.
                fileIterator.remove();
            }
            else
            {
                // Carry on after a failure, so every file gets its own attempt and log line.
                allFilesMoved = false;
            }
        }

        return allFilesMoved;
    }

    // move 'sourcePath' to the directory 'destDir'ectory;
    // params: sourcePath; path to the file to be moved, must not be null;
    // destDir; path to the destination directory for the moved file;
    // must be an existing, valid directory (i.e. not a normal file);
    // must not be null
    // return: boolean; true => sourcePath successfully moved to specified dest dir,
    // false => file cannot be moved to dest dir, plus error has been logged
    // throws: IllegalArgumentException if destDir is not a directory or cannot be accessed,
    // and NullPointerException if either parameter is null
    public static boolean moveToDir (File sourcePath, File destDir) throws IllegalArgumentException,
        NullPointerException
    {
        String methodLogName = classLogName + "::" + "moveToDir()";

        logger.trace (methodLogName);

        if ((sourcePath == null) || (destDir == null))
        {
            final String message = methodLogName + " - sourcePath [" + sourcePath + "] and " +
                "destDir [" + destDir + "] must not be null."
                ;
            logger.fatal (message);
            throw new NullPointerException (message);
        }

        // check that destDir is a directory
        {
            String message = null;

            try
            {
                if (!destDir.isDirectory())
                {
                    message = methodLogName + " - destDir [" + destDir + "] is not a directory.";
                    logger.fatal (message);
                    // This IllegalArgumentException is itself caught by the catch below, so the
                    // caller always gets the "error whilst attempting to access" message, with
                    // this message as its detail text, and a fatal line is logged twice.
                    throw new IllegalArgumentException (message);
                }
            }
            catch (Exception e)
            {
                message = methodLogName + " - error [" + e.getMessage() + "] whilst attempting to " +
                    "access destination directory [" + destDir + "].";
                logger.fatal (message);
                throw new IllegalArgumentException (message);
            }
        }


        // Only the last name component of the source is kept, e.g. source /data/in/report.txt with
        // destDir /data/out gives /data/out/report.txt; two sources with the same name therefore
        // target the same destination path.
        final File destPath = new File (destDir, sourcePath.getName());

        return move (sourcePath, destPath);
    }

    // move the file at 'sourcePath' to 'destPath';
    // params: sourcePath; path to the file to be moved, must not be null;
    // destPath; path to the file destination, must not be null
    // return: boolean; true => file successfully moved to the location specified via destPath, false => source
    // file cannot be moved to dest path or other fault, plus error has been logged
    // throws: NullPointerException if either parameter is null
    public static boolean move (File sourcePath, File destPath) throws NullPointerException
    {
        String methodLogName = classLogName + "::" + "move()";

        logger.trace (methodLogName);

        if ((sourcePath == null) || (destPath == null))
        {
            final String message = methodLogName + " - sourcePath [" + sourcePath + "] and " +
                "destPath [" + destPath + "] must not be null."
                ;
            logger.fatal (message);
            throw new NullPointerException (message);
        }

        try
        {
            // attempt to perform the move operation
            if (sourcePath.renameTo (destPath))
            {
                logger.debug (methodLogName + " - moved [" + sourcePath + "] to [" + destPath + "].");
                return true;
            }
            else
            {
                logger.error (methodLogName + " - unable to move [" + sourcePath + "] to [" + destPath + "].");
                // renameTo reports failure as false rather than an exception; whether it can
                // replace an existing destination or cross file systems depends on the platform.
                return false;
            }
        }
        catch (Exception e)
        {
            logger.error (methodLogName + " - error [" + e.getMessage() + "] whilst attempting to move [" + sourcePath + "] to [" +
                destPath + "].");
            // Covers SecurityException from renameTo, so the caller sees false rather than an
            // exception.
            return false;
        }
    }

    // write a string to a file;
    // params: string; the String to be written to the output file, must not be null;
    // may be an empty String;
    // append; whether to overwrite 'outputFile' from scratch, or to append
    // string to the current contents, creating a new file if necessary
    // outputFile; the File to be written to, must not be null, and must reference
    // a normal file (i.e. not a directory)
    // return: boolean; true => file successfully written to, false => the specified file cannot be accessed or
    // otherwise written to, plus error has been logged
    // throws: NullPointerException if string or outputFile is null
    public static boolean writeStringToFile (String string, boolean append, File outputFile) throws NullPointerException
    {
        String methodLogName = classLogName + "::" + "writeStringToFile()";

        logger.trace (methodLogName);

        if ((string == null) || (outputFile == null))
        {
            final String message = methodLogName + " - string [" + string + "] and " +
                "outputFile [" + outputFile + "] must not be null."
                ;
            logger.fatal (message);
            throw new NullPointerException (message);
        }

        // attempt to write the string to the named file
        try (final BufferedWriter writer = new BufferedWriter (new FileWriter (outputFile, append)))
        {
            // The text is flushed only when the writer is closed at the end of the try, so a write
            // error may surface at close; the catch then returns false even though the success
            // line has already been logged.
            writer.write (string);

            logger.debug (methodLogName + " - string successfully written to file [" + outputFile + "].");

            return true;
        }
        catch (Exception e)
        {
            logger.error (methodLogName + " - error [" + e.getMessage() + "] whilst attempting " +
                "to write to file [" + outputFile + "].");

            return false;
        }
    }

    // determine if a specified path exists;
    // param: path; file to be checked, must not be null;
    // return: boolean; true => path exists on the disk, false => it does not
    // or an error has been encountered whilst checking
    // throws: NullPointerException if path is null
    public static boolean exists (File path) throws NullPointerException
    {
        String methodLogName = classLogName + "::" + "exists()";

        logger.trace (methodLogName);

        if (path == null)
        {
            final String message = methodLogName + " - path must not be null.";
            logger.fatal (message);
            throw new NullPointerException (message);
        }

        try
        {
            // False covers both an absent path and a check that threw, but only the thrown case is
            // logged as an error.
            if (path.exists())
            {
                logger.debug (methodLogName + " - [" + path + "] exists.");
                return true;
            }
            else
            {
                logger.debug (methodLogName + " - [" + path + "] does not exist.");
                return false;
            }
        }
        catch (Exception e)
        {
            logger.error (methodLogName + " - error [" + e.getMessage() + "] whilst attempting " +
                "to check whether [" + path + "] exists.");

            return false;
        }
    }

    // determine if a specified path is a file on the disk;
    // param: path; file to be checked, must not be null;
    // return: boolean; true => path is a normal file and exists, false => it is not, or an error has been
    // encountered whilst checking
    // throws: NullPointerException if path is null
    public static boolean isFile (File path) throws NullPointerException
    {
        String methodLogName = classLogName + "::" + "isFile()";

        logger.trace (methodLogName);

        if (path == null)
        {
            final String message = methodLogName + " - path must not be null.";
            logger.fatal (message);
            throw new NullPointerException (message);
        }

        try
        {
            // isFile is false for directories and for missing paths alike.
            if (path.isFile())
            {
                logger.debug (methodLogName + " - [" + path + "] is a normal file and exists on the disk.");
                return true;
            }
            else
            {
                logger.debug (methodLogName + " - [" + path + "] is not a normal file, or does not exist.");
                return false;
            }
        }
        catch (Exception e)
        {
            logger.error (methodLogName + " - error [" + e.getMessage() + "] whilst attempting " +
                "to check whether [" + path + "] is a normal file and exists on the disk.");

            return false;
        }
    }

    // determine if a specified path is a directory on the disk;
    // param: path; file to be checked, must not be null;
    // return: boolean; true => path is a directory and exists, false => it is not, or an error
    // has been encountered whilst checking
    // throws: NullPointerException if path is null
    public static boolean isDirectory (File path) throws NullPointerException
    {
        String methodLogName = classLogName + "::" + "isDirectory()";

        logger.trace (methodLogName);

        if (path == null)
        {
            final String message = methodLogName + " - path must not be null.";
            logger.fatal (message);
            throw new NullPointerException (message);
        }

        try
        {
            // isDirectory is false for normal files and for missing paths alike.
            if (path.isDirectory())
            {
                logger.debug (methodLogName + " - [" + path + "] is a directory and exists on the disk.");
                return true;
            }
            else
            {
                logger.debug (methodLogName + " - [" + path + "] is not a directory, or does not exist.");
                return false;
            }
        }
        catch (Exception e)
        {
            logger.error (methodLogName + " - error [" + e.getMessage() + "] whilst attempting " +
                "to check whether [" + path + "] is a directory and exists on the disk.");

            return false;
        }
    }

    // list all the file names in a directory;
    // param: path; directory to be listed, must not be null and must reference an existing, valid directory
    // (i.e. not a normal file);
    // filter; filename filter specifying which files found in the directory will have their names
    // listed. May be null, in which case all filenames will be listed;
    // set; Set that filenames found in 'path' will be added to; must not be null. It must be in 
    // a suitable state for adding more data, i.e. should generally be empty prior to use in
    // calling this method
    // side-effect: 'set' is updated with all filenames in directory
    // return: boolean; true => no errors encountered, any filenames found having been added to 'set',
    // false => an issue has been encountered whilst listing filenames in 'path', plus error has been logged
    // throws: IllegalArgumentException if path is not an accessible directory,
    // and NullPointerException if path or set is null
    public static boolean listFilenamesInDirectory (File path, FilenameFilter filter, Set<String> set)
        throws IllegalArgumentException, NullPointerException
    {
        String methodLogName = classLogName + "::" + "listFilenamesInDirectory()";

        logger.trace (methodLogName);

        if ((path == null) || (set == null))
        {
            final String message = methodLogName + " - path [" + path + "] and " +
                "set [" + set + "] must not be null."
                ;
            logger.fatal (message);
            throw new NullPointerException (message);
        }

        // check that path is a directory
        {
            String message = null;

            try
            {
                if (!path.isDirectory())
                {
                    message = methodLogName + " - path [" + path + "] is not a directory.";
                    logger.fatal (message);
                    // As in moveToDir, this IllegalArgumentException is caught just below and
                    // replaced by the "error whilst attempting to access" exception, so both fatal
                    // messages are logged.
                    throw new IllegalArgumentException (message);
                }
            }
            catch (Exception e)
            {
                message = methodLogName + " - error [" + e.getMessage() + "] whilst attempting to " +
                    "access directory [" + path + "].";
                logger.fatal (message);
                throw new IllegalArgumentException (message);
            }
        }

        String[] filenames = null;
        try
        {
            if (filter == null)
            {
                // no filter, therefore list all files
                filenames = path.list();
            }
            else
            {
                // apply the filter to the selection
                filenames = path.list (filter);
            }
        }
        catch (Exception e)
        {
            logger.error (methodLogName + " - error [" + e.getMessage() + "] whilst attempting " +
                "to list contents of directory [" + path + "].");
            return false;
        }

        // File.list returns null on an I/O error, or if the directory disappeared after the check
        // above.
        if (filenames == null)
        {
            // an unknown error has occurred whilst attempting to list files in the directory
            logger.error (methodLogName + " - unable to list contents of directory [" + path + "].");
            return false;
        }

        logger.debug (methodLogName + " - " + filenames.length + (filenames.length == 1
            ? " file found in directory [" : " files found in directory [") + path + "].");

        // add each filename to the set
        for (int i = 0; i < filenames.length; i++)
        {
            // Only bare names are added, not full paths; the set drops duplicates and keeps
            // whatever it already held, and an empty directory adds nothing but still returns
            // true.
            set.add (filenames[i]);
        }

        return true;
    }

    // delete a file;
    // param: path; file to be deleted, must not be null
    // return: boolean; true => file (and directory, which must be empty) successfully deleted,
    // false => unable to delete file, possibly due to a non-empty directory, plus error
    // has been logged
    // throws: NullPointerException if path is null
    public static boolean delete (File path) throws NullPointerException
    {
        String methodLogName = classLogName + "::" + "delete()";

        logger.trace (methodLogName);

        if (path == null)
        {
            final String message = methodLogName + " - path must not be null.";
            logger.fatal (message);
            throw new NullPointerException (message);
        }

        try
        {
            // A directory is deleted only if it is empty; a path that does not exist also gives
            // false and an error log line.
            if (path.delete())
            {
                logger.debug (methodLogName + " - deleted [" + path + "].");
                return true;
            }
            else
            {
                logger.error (methodLogName + " - could not delete [" + path + "].");
                return false;
            }
        }
        catch (Exception e)
        {
            logger.error (methodLogName + " - error [" + e.getMessage() + "] whilst attempting " +
                "to delete [" + path + "].");

            return false;
        }
    }
}
