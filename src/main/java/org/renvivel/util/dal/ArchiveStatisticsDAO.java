package org.renvivel.util.dal;

import java.sql.Timestamp;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;

/**

 A Data Access Object (DAO) for compiling statistics from ASA to retrieve info from the DTS service in Chile.

 */
public interface ArchiveStatisticsDAO {
	public List<Map<String,String>> fromOLASToDT(int last_days) throws DAOException;
	
	public List<Map<String,String>> fromDTToPAStage(int last_days) throws DAOException;

	public List<Map<String,String>> fromPAStageToPA(int last_days) throws DAOException;

	public List<Map<String,String>> fromPAToSA(int last_days) throws DAOException;

	public List<Map<String,String>> transmissionTime(Timestamp start, Timestamp stop) throws DAOException;

	// returns the sorted map of bandwidth usage in KB/s for a given step in minutes
	public SortedMap<Timestamp, Double> bandwidthUsage(Timestamp start, Timestamp stop, int step) throws DAOException;

	public String orignameToFileId(String origname) throws DAOException;
	
	public boolean searchInOLAS(String fileId) throws DAOException;

	public boolean searchInPA(String fileId) throws DAOException;

	public boolean searchInStagingChile(String fileId) throws DAOException;

	public boolean searchInSA(String fileId) throws DAOException;
	
	/** Returns true if the file is in the staging garching
	 * (transfer requests with transfer status 5 or 6)
	 */
	public boolean searchInStagingGarching(String fileId) throws DAOException;
	
	/** Searches the file in the USB disk files table.
	 * Returns the logical names of the disks where the file was written,
	 * or "---" if none
	 */
	public String searchInUSBDisks(String fileId) throws DAOException;
	

}
