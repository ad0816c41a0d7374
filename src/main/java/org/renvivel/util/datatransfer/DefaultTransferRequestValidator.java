/*
 * Checks that a transfer request contains each of three mandatory keywords (file id, file name,
 * size), logging one error per missing keyword. The main method builds a request holding only a
 * file name to exercise the failure path.
 */
package org.renvivel.util.datatransfer;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Logger;

public class DefaultTransferRequestValidator 
	implements TransferRequestValidator {

	private static final String[] mandatoryKeywords = 
	{ 
			TransferRequest.FILEID,
			TransferRequest.FILENAME,
			TransferRequest.SIZE
	};

	static Logger logger = 
		Logger.getLogger(DefaultTransferRequestValidator.class);


	@Override
	public boolean isValid(TransferRequest tr) {
		
		boolean ret = true;

		// The loop does not stop at the first miss, so every absent keyword is logged before false
		// is returned; only presence is checked, never the values.
		for (int i=0; i<mandatoryKeywords.length; i++) {
			String keyword = mandatoryKeywords[i];
			if (!tr.containsKey(keyword)) {
				ret = false;
				String message =
					"DefaultTransferRequestValidator::isValid() -  " +
					"Mandatory keyword " + 
					keyword + 
					" is missing.";
				logger.error(message);
			}
		}
		return ret;
	}

	
	public static void main(String[] args) throws TransferRequestException {

		BasicConfigurator.configure();

		TransferRequest tr = new TransferRequest();
		
		// With only the file name set, the file id and size checks fail and the error branch runs.
		tr.setProperty(TransferRequest.FILENAME, "pippo");
		DefaultTransferRequestValidator trv = 
			new DefaultTransferRequestValidator();

		if (!trv.isValid(tr)) {
			logger.error("TransferRequest is not valid");
		}
		else {
			logger.info("TransferRequest is valid.");
		}

	}

}
