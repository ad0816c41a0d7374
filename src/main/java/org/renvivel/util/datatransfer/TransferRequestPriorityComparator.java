/*
 * Orders transfer requests by ascending numeric TRANSFER.PRIORITY, putting requests that have no
 * priority first, for any API that takes a Comparator of requests.
 */
package org.renvivel.util.datatransfer;

import java.util.Comparator;

import org.apache.log4j.Logger;

public class TransferRequestPriorityComparator
	implements Comparator<TransferRequest> {

	final static String classLogName = "TransferRequestPriorityComparator";
	final static Logger logger = Logger.getLogger(TransferRequestPriorityComparator.class);
	@Override
	public int compare(TransferRequest leftObj, TransferRequest rightObj) {
		String methodLogName = classLogName + "::compare()";
		
		
        // Any failure while reading a priority, such as a stored value that is not a number, is
        // rethrown as IllegalArgumentException, since compare cannot throw checked exceptions.
        try {
        	// a request with no priority comes before any with one
        	return Comparator.nullsFirst(Comparator.<Integer>naturalOrder()).compare(
        			leftObj.getPropertyAsInt(TransferRequest.TRANSFER_PRIORITY),
        			rightObj.getPropertyAsInt(TransferRequest.TRANSFER_PRIORITY));
        } catch (Exception e) {
        	String message = methodLogName + " - exception caught while comparing transfer requests: " + e.getMessage();
        	logger.error(message);
        	throw new IllegalArgumentException(message, e);
        }
        
	}

}
