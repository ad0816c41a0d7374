package org.renvivel.util.archive;

/**
 * The address of one NGAS archive node.
 */
public class NgasHost {
	public final String host;
	public final int port;

	public NgasHost(String host, int port) {
		this.host = host;
		this.port = port;
	}

	@Override
	public String toString() {
		// Formatted as host:port, for example ngas2.example:7778; the tests compare against this
		// text.
		return host + ":" + port;
	}
}
