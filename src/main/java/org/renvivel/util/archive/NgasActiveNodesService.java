/*
 * Supplies the archive hosts currently usable and reports lookup failure as ArchiveException.
 */
package org.renvivel.util.archive;

import java.util.List;

public interface NgasActiveNodesService {
	List<NgasHost> getActiveNodes() throws ArchiveException;
}
