/*
 * Builds a flat list of path strings from a stored array of entries. Each entry that is a
 * directory contributes its direct children, joined to the directory path with the platform
 * separator, and any other non-null entry is passed through unchanged. getFileList rebuilds the
 * list from the array on every call.
 */
package org.renvivel.util.filesystem;

import java.io.File;
import java.util.Vector;

public class DirectoryFileSelectionModel extends FileSelectionModel {
    /**
     * Holds the caller's array reference, so later changes to that array show up in the next
     * listing.
     */
    private String[] dirs = null;

    public DirectoryFileSelectionModel() {

        this.dirs = new String[0];

    }

    public DirectoryFileSelectionModel( String[] dirlist ) {

        this.dirs = dirlist;

    }

    public DirectoryFileSelectionModel( String filePath ) {

        this.dirs = new String[1];
        this.dirs[0] = filePath;

    }

    public String[] getDirs() {

      return dirs;

    }

    public Vector getFileList() {

        return getComponentFiles();

    }

    private Vector getComponentFiles()  {

        Vector rc = new Vector();

        // Reachable only when the array constructor was given null; the result is then an empty
        // list.
        if ( dirs == null ) {

            return rc;

        }

        for ( int i = 0; i < dirs.length; i++ ) {

            String[] files = null;

            if ( dirs[i] != null ) {

                File dir = new File( dirs[i] );

                if ( dir.isDirectory() ) {

                    try {

                        // list() can also return null on an I/O error, which falls through to the
                        // message below.
                        files = dir.list();

                    } catch ( SecurityException e ) {

                        System.out.println( e.toString() );

                    }

                    if ( files != null ) {

                        for ( int x = 0; x < files.length; x++ ) {

                            // Only one level is read: for "/data" holding "a.txt" and a
                            // subdirectory "sub", this adds "/data/a.txt" and "/data/sub", not
                            // what is inside "sub".
                            rc.addElement( dir.getPath() + File.separator + files[x] );

                        }

                    } else {

                        System.out.println( "No files found under: " + dirs[i] );

                    }

                } else {

                    // regard as full file reference rather than a dir

                    rc.addElement( dirs[i] );

                }

             }

        }

        return rc;

    }

}
