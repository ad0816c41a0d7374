package org.renvivel.util.dal;

/**
 * 
 * Class for exceptions thrown by the Data Access Objects.
 */
public class DAOException extends Exception {

	/**
	 * DAOException constructor.
	 * 
	 * @param message
	 *            the message explaining the problem
	 */
	public DAOException(String message) {
		super(message);
	}

	/** Serial version UID */
	private static final long serialVersionUID = 6486059206254778347L;

}
