/*
 * Common base: subclasses supply a Vector of path strings from getFileList.
 */
package org.renvivel.util.filesystem;

import java.util.Vector;

public abstract class FileSelectionModel {

    public abstract Vector getFileList();

}
