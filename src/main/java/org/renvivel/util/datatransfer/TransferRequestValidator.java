/*
 * Defines a single check that decides whether a TransferRequest passes validation.
 */
package org.renvivel.util.datatransfer;

public interface TransferRequestValidator {
	
	boolean isValid(TransferRequest tr);
}
