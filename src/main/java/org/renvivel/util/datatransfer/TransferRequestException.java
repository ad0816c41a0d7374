package org.renvivel.util.datatransfer;

/**
 * Class for exceptions thrown while reading, writing or validating a transfer request.
 */
public class TransferRequestException extends Exception {

	/**
	 * TransferRequestException constructor.
	 * 
	 * @param message
	 *            the message explaining the problem
	 */
	public TransferRequestException(String message) {
		super(message);
	}

	/**
	 * TransferRequestException constructor.
	 * 
	 * @param message
	 *            the message explaining the problem
	 * @param cause
	 *            the exception that caused it
	 */
	public TransferRequestException(String message, Throwable cause) {
		super(message, cause);
	}

	/** Serial version UID */
	private static final long serialVersionUID = 3511734106243785092L;

}
