package org.renvivel.util.dal;

import java.sql.Timestamp;
import java.util.List;

public interface PackageFilesDAO {
	
	/**
	 * Insert new Package files.
	 *  The input list of files is supposed to be described by a triplet (FILEPATH,FILENAME,FILETYPE). 
	 * @param files list of objects of type {@link PackageFile} to be inserted: the triplet (FILEPATH,FILENAME,FILETYPE) has to be provided.
	 * @throws DAOException
	 */
	public void insert (List<PackageFile> files) throws DAOException;
	
	/**
	 * Insert into the system files that do not already exist.
	 * The input list of files is supposed to be described by a triplet (FILEPATH,FILENAME,FILETYPE). 
	 * @param files list of objects of type {@link PackageFile} to be inserted: the triplet (FILEPATH,FILENAME,FILETYPE) has to be provided.
	 * @throws DAOException
	 */
	public void insertIfNotFound (List<PackageFile> files) throws DAOException;
	
	/**
	 * Delete Package files.
	 * The input list of files is supposed to be described by a triplet (PACKAGEID,FILEPATH,FILENAME). 
	 * @param files list of objects of type {@link PackageFile} to be deleted: the triplet (PACKAGEID,FILEPATH,FILENAME) has to be provided.
	 * @throws DAOException
	 */
	public void delete (List<PackageFile> files) throws DAOException;
	
	/**
	 * Find Package files using a use case provided triplet (PACKAGEID,FROMDATE,TODATE).
	 * @param packageId package ID
	 * @param fromDate range begin day
	 * @param toDate range end date
	 * @return list of package files satisfying the input query
	 * @throws DAOException
	 */
	public List<PackageFile> find (Integer packageId, Timestamp fromDate, Timestamp toDate) throws DAOException;
	
	/**
	 * Find Package files using a triplet (PACKAGEID,FILEPATH,FILENAME).
	 * @param files list of package files
	 * @return list of package files
	 * @throws DAOException
	 */
	public List<PackageFile> find (List<PackageFile> files) throws DAOException;

	/**
	 * Check whether package file entry exists
	 * @param packageId package ID
	 * @param filePath file path
	 * @param fileName file name 
	 * @return true if found, false otherwise
	 * @throws DAOException
	 */
	public boolean findByQCFilename (Integer packageId, String filePath, String fileName) throws DAOException;
  
	/**
 	 * @param files PackageFile object containing HotFly Info(File id, file path and file name).
 	 * @return result value from the database
     * @throws DAOException
	 */
	public int addHotflyData(PackageFile files)throws DAOException;
}
