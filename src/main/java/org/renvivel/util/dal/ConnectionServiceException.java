package org.renvivel.util.dal;

/**
 * Class for exceptions thrown by the ConnectionService.
 * 
 */
public class ConnectionServiceException extends Exception {

	/**
	 * ConnectionServiceException.
	 * 
	 * @param message
	 *            the message explaining the problem
	 */
	public ConnectionServiceException(String message) {
		super(message);
	}

	/** Serial version UID */
	private static final long serialVersionUID = -8092939384939142389L;

}
