/*
 * MIME choices for archiving: AUTO renders as an empty string, OCTET_STREAM as
 * application/octet-stream.
 */
package org.renvivel.util.archive;

public enum MimeType {
	AUTO, OCTET_STREAM;
	
	@Override
	public String toString() {
		if (this == AUTO)
			return "";
		else if (this == OCTET_STREAM)
			return "application/octet-stream";
		else
			return null;
	}
}
