package org.renvivel.util.dal;

import java.util.Comparator;

import org.apache.log4j.Logger;

public class ReplicationRequestComparator implements Comparator<ReplicationRequest> {
	
    final static String classLogName="ReplicationRequestComparator";
    final static Logger logger = Logger.getLogger(ReplicationRequestComparator.class);
	/**
	 *  Compares two ReplicationRequest objects on priority and submission time
	 */
	@Override
	public int compare(ReplicationRequest leftObj, ReplicationRequest rightObj) {
        final String methodLogName = "ReplicationRequestComparator::compare()"; 
        logger.trace(methodLogName);
        
        Integer res = 0; // left and right are equal 
		
        // priority comparison 
        Integer tp1 = leftObj.getPriority();
		Integer tp2 = rightObj.getPriority();
		
		// a request with no priority comes before any with one
		if(tp1 == null || tp2 == null)
			return Boolean.compare(tp1 != null, tp2 != null);
		
		// Ascending, so a lower priority value sorts first, e.g. 1 before 5. Two requests both
		// lacking a priority already returned 0 above, so submission time never breaks that tie.
		res = tp1.compareTo(tp2);
		
		// if priority comparison resulted in ties, compare submission time
		if(res == 0) {
			// A missing submission time sorts first; otherwise earlier times sort before later
			// ones.
			if(leftObj.getSubmissionTime() == null || rightObj.getSubmissionTime() == null)
				return Boolean.compare(leftObj.getSubmissionTime() != null, rightObj.getSubmissionTime() != null);
		
			Long ct1 = leftObj.getSubmissionTime().getTime();
			Long ct2 = rightObj.getSubmissionTime().getTime();			
		
			res = ct1.compareTo(ct2);
	    }

		return res;
	}
}
