package org.renvivel.util.dal;

import java.util.Date;
import java.util.List;

import org.renvivel.util.dal.TransferRequest.FIELDS;
import org.renvivel.util.dal.TransferRequest.Status;

/**
 * Data access object interface.
 * 
 */
public interface TransferRequestDAO {

	//
	// Public enum
	//
	/**
	 * Ordering by date
	 */
	public enum SortingOrder{
		DESCENDING, ASCENDING
	};
	//
	// Public abstract methods
	//

	/**
	 * Returns all the TransferRequest instances with a given transfer method , status and is greater than the date.
	 * 
	 * @param date creation date
	 * @param transferMethod
	 * @param status represent the status must be with status.
	 * @param orderField order field name
	 * @param order DESCENDING or ASCENDING ordering
	 * @return  Instance of tranfer request for which each field is set to the given value.
	 * @throws DAOException
	 */
	public abstract List<TransferRequest> findByDateGreaterThan(Date date, String transferMethod, Status status, FIELDS orderField, SortingOrder order) throws DAOException;

	
	/**
	 * Returns all the TransferRequest instances with a given transfer method , including a list of status.
	 * 
	 * @param date creation date
	 * @param transferMethod
	 * @param statusMatch contains the list of the status to include 
	 * @param statusNotMatch list of statuses which must be excluded
	 * @param orderFields order field names 
	 * @param order DESCENDING or ASCENDING ordering
	 * @return  Instance of tranfer request for which each field is set to the given value.
	 * @throws DAOException
	 */

		public abstract List<TransferRequest> findByDate(Date date, String transferMethod, List<Status> statusMatch,
			String statusNotMatch, List<FIELDS> orderFields, SortingOrder order) throws DAOException;

	/**
	 * Returns all the TransferRequest instances with a given status.
	 * 
	 * @param status
	 *            transfer request status .
	 * @return List of tranfer request for which each field is set to the given value.
	 * @throws DAOException
	 */
	public abstract List<TransferRequest> findByStatus(Status status) throws DAOException;

	/**
	 * Update the status of the given transfer request
	 * 
	 * @param transferRequest
	 *            , must contain a valid fileId for the query
	 * @param newStatus
	 *            for the transfer request
	 * @return The number of updated rows in the database
	 * @throws DAOException
	 */
	public abstract int updateStatus(TransferRequest transferRequest, Status newStatus) throws DAOException;

	/**
	 * Save the given transferRequest into the database
	 * 
	 * @param transferRequest request to persist. Request updated in persistor with the DAO with an assigned request Id. 
	 * @return The number of updated rows in the database .
	 * @throws DAOException
	 */
	public abstract int save(TransferRequest transferRequest) throws DAOException;

	/**
	 * Delete the given transferRequest.
	 * 
	 * @param transferRequest Request to delete.
	 * @return The number of rows removed.
	 * @throws DAOException
	 */
	public abstract int delete(TransferRequest transferRequest) throws DAOException;

	
	/**
	 * Delete DB entries by status
	 * 
	 * @param status The status entries to delete
	 * @throws DAOException
	 */
	public abstract void deleteByStatus(Status status ) throws DAOException;

	/**
	 * Method to test if a transfer request is valid
	 */
	public abstract Boolean isValid(TransferRequest transferRequest);

}// TransferRequestDAO
