/*
 * Checked exception for archive failures; when built from a message and a cause, it reports only
 * that message.
 */
package org.renvivel.util.archive;

public class ArchiveException extends Exception {
	private String shortMessage;
	private static final long serialVersionUID = 6680913787080677100L;

	public ArchiveException(Exception e) {
		super(e);
	}
	
	public ArchiveException(String msg) {
		super(msg);
	}
	
	public ArchiveException(String msg,Exception e) {
		super(msg,e);
		shortMessage = msg;
	}

	@Override
	public String getMessage() {
		// Only the two-argument constructor sets shortMessage; the other constructors fall back to
		// the standard exception message.
		return shortMessage == null ? super.getMessage() : shortMessage;
	}
}
