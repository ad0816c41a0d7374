package org.renvivel.util.dal;

import java.util.Comparator;

import org.apache.log4j.Logger;

/**
 * The class which implements the policy assigning priority for disk transfer. Compare first priority then creation time
 * if the priority are equals.
 */
public class TransferRequestComparator implements Comparator<TransferRequest> {

	// Logger
	static final String classLogName = "TransferRequestPriorityComparator";
	static final Logger logger = Logger
			.getLogger(TransferRequestComparator.class);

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

		// By default equals
		Integer res = 0;

		// Compare;
		Integer tp1 = leftObj.getTransferPriority();
		Integer tp2 = rightObj.getTransferPriority();

		// Check both not null
		if ((tp1 != null) && (tp2 != null)) {
			// Compare priority
			res = tp1.compareTo(tp2);

			// If priority equals then check creation time
			if (res == 0) {
				Long ct1 = leftObj.getCreationTime();
				Long ct2 = rightObj.getCreationTime();
				// Check not null
				if ((ct1 != null) && (ct2 != null)) {
					res = ct1.compareTo(ct2);
				} else {
					// The same rule applies as for priority. A missing creation time sorts first,
					// since Boolean.compare(false, true) is -1, and two missing times count as
					// equal.
					res = Boolean.compare(ct1 != null, ct2 != null);
				}
			}
		} else {
			// A request with no priority comes before any with one
			res = Boolean.compare(tp1 != null, tp2 != null);
		}

		return res;
	}// end compare
}// end TransferRequestComparator
