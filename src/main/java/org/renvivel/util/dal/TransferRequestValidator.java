package org.renvivel.util.dal;

/**
 * Interface for TransferRequest validator. How the fields are valid can change depending on the application.
 */

public interface TransferRequestValidator {

	//
	// Public abstract methods
	//
	/**
	 * Validate a transfer request.
	 * 
	 * @param trRequest
	 *            The transfer request to test.
	 * @return True is the request is valid.
	 */
	public abstract boolean isValid(TransferRequest trRequest);

}// TransferRequestValidator
