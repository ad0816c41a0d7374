package org.renvivel.util.dal;

import java.util.List;
import java.util.Map;

/**
 * 
 * Package auxiliary files DAO. 
 *
 */
public interface PackageAuxFilesDAO {
	/**
	 * Get package auxiliary files for a specified input file ID
	 * @param fileId input file ID
	 * @return list of package auxiliary files
	 * @throws DAOException
	 */
	public List<String> getAuxFiles (String fileId) throws DAOException;
	
	/**
	 * Get auxiliary files for a specified package.
	 * @param packageId package ID
	 * @return map of file_id => auxiliary files 
	 * @throws DAOException
	 */
	public Map<String, List<String>> getAuxFiles (Integer packageId) throws DAOException;
	
	/**
	 * Get auxiliary files for the specified files belonging to the given package.
	 * @param packageId package ID
	 * @param fileIds list of file IDs
	 * @return map of file_id => auxiliary files
	 * @throws DAOException
	 */
	public Map<String, List<String>> getAuxFiles (Integer packageId, List<String> fileIds) throws DAOException;
	
	/**
	 * Insert auxiliary file. 
	 * @param packageId package ID
	 * @param fileId file ID
	 * @param auxFile auxiliary file name 
	 * @throws DAOException
	 */
	public void insertPackageAuxFile (Integer packageId, String fileId, String auxFile) throws DAOException;
	
	/**
	 * Insert auxiliary files. 
	 * @param packageId package ID
	 * @param packageFiles map of file ID => auxiliary file names
	 * @throws DAOException
	 */
	public void insertPackageAuxFiles (Integer packageId, Map<String, List<String>> packageFiles) throws DAOException;
	
	/**
	 * Insert auxiliary files if not already present in the system.
	 * @param packageId package ID
	 * @param packageFiles map of file ID => auxiliary file names
	 * @throws DAOException
	 */
	public void insertPackageAuxFilesIfNotFound (Integer packageId, Map<String, List<String>> packageFiles) throws DAOException;
	
	/**
	 * Check whether package auxiliary file entry exists
	 * @param packageId package ID
	 * @param fileId file ID
	 * @param auxFile auxiliary file name
	 * @return true if found, false otherwise
	 * @throws DAOException
	 */
	public boolean findPackageAuxFile (Integer packageId, String fileId, String auxFile) throws DAOException;
	
	/**
	 * Delete package auxiliary file.
	 * @param packageId package ID
	 * @param fileId file ID
	 * @param auxFile auxiliary file name
	 * @throws DAOException
	 */
	public void deletePackageAuxFile (Integer packageId, String fileId, String auxFile) throws DAOException;
	
	/**
	 * Delete package auxiliary files.
	 * @param packageId package ID
	 * @param packageFiles package auxiliary files
	 * @throws DAOException
	 */
	public void deletePackageAuxFiles (Integer packageId, Map<String, List<String>> packageFiles) throws DAOException;
}
