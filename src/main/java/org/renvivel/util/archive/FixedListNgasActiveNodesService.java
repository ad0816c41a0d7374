/*
 * Reports a host list given by the caller as the active nodes, returning that same list on every
 * call.
 */
package org.renvivel.util.archive;

import java.util.List;

public class FixedListNgasActiveNodesService implements NgasActiveNodesService {
	private List<NgasHost> hosts;

	public FixedListNgasActiveNodesService(List<NgasHost> hosts) {
		this.hosts = hosts;
	}

	@Override
	public List<NgasHost> getActiveNodes() throws ArchiveException {
		return hosts;
	}
}
