package org.renvivel.util.dal;

import java.util.List;

/**
 * A DAO (Data Access Object) interface to deal with the ngas_disks table.
 * It declares a few access methods of this table
 */
public interface NgasDiskDAO {
	/**
	 * Find all disks.
	 * 
	 * @exception DAOException with a precise message
	 */
	List<NgasDisk> findAll() throws DAOException;

	/**
	 * Find the disk with the specified identifier (should be 1)
	 * 
	 * @exception DAOException with a precise message
	 */
	List<NgasDisk> findByDiskId(String diskId) throws DAOException;
	
	/**
	 * Find the disk with the specified logical name (should be 1)
	 * 
	 * @exception DAOException with a precise message
	 */
	List<NgasDisk> findByLogicalName(String logicalName) throws DAOException;

	/**
	 * Retrieve all files associated to a particular disk
	 * 
	 * @exception DAOException with a precise message
	 */
	List<NgasFile> findFilesByDiskId(String diskId) throws DAOException;

	/**
	 * Retrieve, if existing, the last entry added
	 * in a disk table
	 * 
	 * @return the last entry, or null if the table holds none
	 * @exception DAOException with a precise message
	 */
	NgasDisk findLastEntry() throws DAOException;
		
	/**
	 * Inserts the specified row into the table.
	 * 
	 * @exception DAOException with a precise message
	 */
	void save(NgasDisk disk) throws DAOException;

	/**
	 * Inserts the specified row into the table if it is not already there.
	 * 
	 * @exception DAOException with a precise message
	 */
	void saveIfNotFound(NgasDisk disk) throws DAOException;
	
	/**
	 * Updates the specified row in the table.
	 * 
	 * @exception DAOException with a precise message
	 */
	void update(NgasDisk disk) throws DAOException;
	
	/**
	 * Deletes the specified row from the table.
	 * 
	 * @exception DAOException with a precise message
	 */
	void delete(NgasDisk disk) throws DAOException;
}
