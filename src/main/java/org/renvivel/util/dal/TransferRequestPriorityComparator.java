package org.renvivel.util.dal;

import java.util.Comparator;

import org.apache.log4j.Logger;

/**
 * The class which implements the policy assigning priority for disk transfer. It is simply based
 * on the request priority, the creation time is not taken into account.
 */
public class TransferRequestPriorityComparator implements Comparator<TransferRequest> {

	// Logger
	static final String classLogName = "TransferRequestPriorityComparator";
	static final Logger logger = Logger.getLogger(TransferRequestPriorityComparator.class);

	//
	// Public methods
	//
	/**
	 * Compare method according to the algorithm described in the class doc.
	 */
	@Override
	public int compare(TransferRequest leftObj, TransferRequest rightObj) {
		String methodLogName = classLogName + "::compare()";
		logger.trace(methodLogName);

		// Compare;
		return leftObj.getTransferPriority().compareTo(rightObj.getTransferPriority());
	}
}
