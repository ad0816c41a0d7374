/*
 * Collects the absolute paths of every non-directory entry beneath a root path by depth-first
 * recursion. The public getFileList replaces the shared fileList field, then the private overload
 * walks from the root and appends each leaf it reaches. A root that is not a directory yields just
 * its own absolute path.
 */
package org.renvivel.util.filesystem;

import java.io.File;
import java.util.Vector;

public class RecursiveFileSelectionModel extends FileSelectionModel {

    String rootDir = null;
    /**
     * Filled by the recursive walk; it is replaced at the start of each public call.
     */
    Vector fileList = new Vector();

    public RecursiveFileSelectionModel( String dir ) {

        if ( dir == null ) {

            throw new IllegalArgumentException( "null dir" );

        }

        this.rootDir = dir;
    }

    public Vector getFileList() {

        // A fresh Vector keeps repeated calls from adding the same paths twice.
        fileList = new Vector();

        getFileList( new File(rootDir) );

        return fileList;

    }


    private void getFileList( File dir ) {

        if ( dir.isDirectory() ) {

            String[] children = dir.list();

            // list() returns null on an I/O error, so such a directory adds nothing.
            if ( children == null ) return;

            for ( int i = 0; i < children.length; i++ ) {

                // Building the child from its parent File keeps nested paths intact at every
                // depth.
                getFileList( new File( dir, children[i] ) );

            }

        } else {

            // we reached a file. Add to list

            fileList.add( dir.getAbsolutePath() );

        }

    }

    public static void main( String[] args ) {

       if ( args == null || args.length == 0 ) {

           // Falls back to a built-in root when no arguments are given.
           args = new String[1];

           args[0] = "z:/giraffe/raw_hdr";

        }

        for ( String dir : args ) {

            System.out.println( "Recursive list of files in test directory: " + dir );

            if ( dir != null  ) {

                RecursiveFileSelectionModel fileSelection = new RecursiveFileSelectionModel( dir );

                Vector fullList = fileSelection.getFileList();

                for ( int j = 0; j < fullList.size(); j++ ) {

                    System.out.println( fullList.elementAt(j) );

                }

            } else {

                System.out.println( "....skipping null directory." );

            }

        }

    }

}
