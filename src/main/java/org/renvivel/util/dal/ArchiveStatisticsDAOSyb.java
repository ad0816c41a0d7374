package org.renvivel.util.dal;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TimeZone;
import java.util.TreeMap;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Logger;

/**
 * 
 * Implementation of the ArchiveStatisticsDAO interface that 
 * talks to a Sybase database.
 */
public class ArchiveStatisticsDAOSyb implements ArchiveStatisticsDAO{
	

	/** Log4j logger */
	private static final Logger logger = Logger.getLogger(ArchiveStatisticsDAOSyb.class);
	
	private String d_dbUrl;
	private String d_dbUsername;
	private String d_dbPassword;
	
	// data products
	private String d_dataProducts;
	
	// data transfer service tables
	private String d_dtsFiles; 
	private String d_pastageFiles; 
	
	// pa_files table
	private String d_paFiles;
	
	// SA files table
	private String d_saFiles;
	
	// data transfer requests
	private String d_transferRequests;
	
	// used USB disks
	private String d_usbDiskFiles;
	
	
	
	/**
	 * stopQueries is read by running queries between rows. executingQueries is only changed under
	 * executingQueriesLock, but stopAllQueries polls it without the lock, so it is volatile.
	 */
	private volatile boolean stopQueries = false;
	private volatile int executingQueries = 0;
	private Object executingQueriesLock = new Object();

	
	// File attributes
	public static final String FILE_ID = "file_id";
	public static final String FILE_DATE = "file_date";
	public static final String FILE_SIZE = "file_size";
	public static final String FILE_PRIORITY = "file_priority";
	
	/**
	 * Constructor.
	 * 
	 * @param dbUrl
	 *            the URL of the database
	 * @param dbUsername
	 *            database username
	 * @param dbPassword
	 *            password for the relative username
	 * @param data_products
	 * 			  full table name of the data products table (archive from user environment)
	 * @param dts_files
	 *            full table name of the dts_files table (archive from user environment)
	 * @param pastage_files
	 * 			  full table name of the dts_files_pastage table (archive from user environment)
	 * @param pa_files
	 * 			  full table name of the pa_files table (archive from user environment)
	 * @param sa_files
	 * 			  full table name of the SA files table (ngas environment)
	 * @param transfer_requests
	 * 			  full table name of the transfer_requests table (archive from user environment)
	 * @param usbDiskFiles
	 * 			  full table name of the usb_disk_files table (archive from user environment)
	 * @throws DAOException
	 */
	public ArchiveStatisticsDAOSyb(String dbUrl, String dbUsername,
			String dbPassword, String data_products, String dts_files, String pastage_files, String pa_files, String sa_files,  String transfer_requests, String usbDiskFiles)
			throws DAOException{
		super();
		d_dataProducts = data_products;
		d_dtsFiles = dts_files;
		d_pastageFiles = pastage_files;
		d_paFiles = pa_files;
		d_saFiles = sa_files;
		d_transferRequests = transfer_requests;
		d_usbDiskFiles = usbDiskFiles;
		d_dbUrl = dbUrl;
		d_dbUsername = dbUsername;
		d_dbPassword = dbPassword;
	}
	
	public List<Map<String,String>> fromOLASToDT(int last_days) throws DAOException{

		// get the timestamp from last_days
		Double epoch;
		epoch = 1e-3*System.currentTimeMillis();

		// The window runs from last_days ago up to one hour ago, expressed as MJD so it can be
		// compared with mjd_obs directly.
		Double starting_point = epochToMjd(epoch - last_days * 24 * 60 * 60);
		Double ending_point = epochToMjd(epoch - 1 * 60 * 60); // skip the last hour

		String query = "SELECT dp.dp_id AS file_id, ";
		// Converts mjd_obs back to a date: days since MJD 40587 times 86400 seconds, added to 1
		// Jan 1970.
		query += " dateadd(ss, (dp.mjd_obs- 40587.) * (24*60*60), '01 Jan 1970') AS file_date FROM "+ d_dtsFiles + " dts ";
		// The right outer join keeps every data product, including those with no matching dts row.
		query += " RIGHT OUTER JOIN " + d_dataProducts + " dp ON dp.dp_id = dts.file_id ";
		query += " WHERE dts.file_id = NULL AND dp.dp_id NOT LIKE 'APEX%' AND dp.dp_id NOT LIKE 'WFCAM%'";
		query += " AND dp.mjd_obs BETWEEN " + starting_point+" AND "+ending_point;
		
		query += " ORDER BY dp.mjd_obs";

		logger.debug("ArchiveStatistics::fromOLASToDT - " + query);
		return executeQuery(query);
	}

	public List<Map<String,String>> fromDTToPAStage(int last_days) throws DAOException{

		// get the timestamp from last_days
		Long now = System.currentTimeMillis();
		// The cutoff has day granularity: the time of day is dropped, so the comparison uses
		// midnight of the day last_days ago. The multiplication uses long literals so large day
		// counts stay in long arithmetic.
		String expDate = new SimpleDateFormat("dd MMM yyyy").format(
				new Date(
						now-last_days*24l*3600l*1000l ));

		String query = "SELECT dts.file_id, dts.ingestion_date AS file_date, trq.transfer_priority AS file_priority, dts.file_size AS file_size ";
		query += " FROM " +d_dtsFiles+ " dts LEFT OUTER JOIN "+d_pastageFiles+" ";
		query += " pa ON dts.file_id = pa.file_id ";
		// add priorities
		query += " LEFT OUTER JOIN "+d_transferRequests+" trq ON dts.file_id = trq.file_id ";
		query += " WHERE pa.file_id = NULL and dts.ingestion_date > '"+expDate+"'";
		query += " ORDER BY dts.ingestion_date";

		logger.debug("ArchiveStatistics::fromDTToPAStage - " + query);
		return executeQuery(query);
	}

	public List<Map<String,String>> fromPAStageToPA(int last_days) throws DAOException{

		// get the timestamp from last_days
		Long now = System.currentTimeMillis();
		String expDate = new SimpleDateFormat("dd MMM yyyy").format(
				new Date(
						now-last_days*24l*3600l*1000l ));

		String query = "SELECT dts.file_id, dts.ingestion_date AS file_date, trq.transfer_priority AS file_priority, dts.file_size AS file_size ";
		query += " FROM "+d_pastageFiles+" dts LEFT OUTER JOIN "+d_paFiles+" ";
		query += " pa ON dts.file_id = pa.file_id ";
		// add priorities
		query += " LEFT OUTER JOIN "+d_transferRequests+" trq ON dts.file_id = trq.file_id ";
		query += " WHERE pa.file_id = NULL and dts.ingestion_date > '"+expDate+"'";
		query += " ORDER BY dts.ingestion_date";

		logger.debug("ArchiveStatistics::fromDTToPAStage - " + query);
		return executeQuery(query);
	}
	
	public List<Map<String,String>> fromPAToSA(int last_days) throws DAOException{

		// get the timestamp from last_days
		Long now = System.currentTimeMillis();
		String expDate = new SimpleDateFormat("dd MMM yyyy").format(
				new Date(
						now-last_days*24l*3600l*1000l ));

		String query = "SELECT pa.file_id, pa.ingestion_date AS file_date, pa.file_size AS file_size ";
		query += " FROM "+d_paFiles+" pa LEFT OUTER JOIN "+d_saFiles+" nfs ON ";
		query += " pa.file_id = nfs.file_id ";
		query += " WHERE nfs.file_id = NULL and pa.ingestion_date > '"+expDate+"'";
		query += " ORDER BY pa.ingestion_date";

		logger.debug("ArchiveStatistics::fromPAToSA - " + query);
		List<Map<String,String>> res = executeQuery(query);
		
		// remove all files with a "_" in the id
		Iterator<Map<String, String>> iter = res.iterator();
        while (iter.hasNext()) {
                if (iter.next().get("file_id").contains("_")) {
                        iter.remove();
                }
        }
		return res;
	}

	// returns the sorted map of bandwidth usage in KB/s for a given step in minutes
	public SortedMap<Timestamp, Double> bandwidthUsage(Timestamp start, Timestamp stop, int step) throws DAOException{

		SortedMap<Timestamp, Double> ret_res = new TreeMap<Timestamp, Double>();

		String query = "SELECT submission_time, last_update_time, size, uncompressed_size ";
		query += "FROM "+d_transferRequests + " WHERE transfer_status = 6 ";
		// Timestamps are sent as whole seconds since 1970, so milliseconds are truncated.
		query += "AND submission_time BETWEEN dateadd(ss, "+(long)(1e-3*start.getTime())+", '01 Jan 1970') "; 
		query += "AND dateadd(ss, "+(long)(1e-3*stop.getTime())+", '01 Jan 1970') ";
		query += "AND transfer_catg in ('too', 'rawfile') ORDER BY submission_time";

		logger.debug("ArchiveStatistics::bandwidthUsage - " + query);
		logger.debug("start time: "+start + ", end time: "+stop);
		// execute query and get result set
		try {
			// This query does not go through executeQuery, so it is not counted in
			// executingQueries and stopAllQueries does not cancel it.
			Connection conn = SybaseConnectionService.getConnection(d_dbUrl,
					d_dbUsername, d_dbPassword);

			ResultSet res = SybaseConnectionService.executeStatement(conn, query);

			// first of all initializes the Map with the entries (each steps: value = 0.0)
			Long startTime = start.getTime();
			// Whole minutes between start and stop; the integer division below pre-fills only
			// complete steps. For example, 65 minutes with step 10 gives 6 bins starting at
			// minutes 0, 10, ..., 50. A partial trailing step gets a bin only if some transfer
			// falls into it.
			int interval = (int)((stop.getTime() - start.getTime())/60000l);
			for (int index = 0; index < interval/step; index++){
				Timestamp beginDate = new Timestamp(startTime + index * step * 60l * 1000l);
				ret_res.put(beginDate, 0.0);
			}
			
		    try {
				while (res.next()) {
					// converts to timestamp
					// note: the timestamp created does not include the daylight saving or local
					// timezone, we reintroduce it adding the offset

					Long update = res.getTimestamp("last_update_time").getTime();
					Timestamp endTransmission = new Timestamp(update + TimeZone.getDefault().getOffset(update));

					Long submission = res.getTimestamp("submission_time").getTime();
					Timestamp beginTransmission = new Timestamp(submission + TimeZone.getDefault().getOffset(submission));

					logger.debug("begin transmission: "+beginTransmission + ", end transmission: "+endTransmission);

					// A zero-length transmission has no duration to spread its bytes over.
					if (beginTransmission.equals(endTransmission)){
						// is instantaneous, do not take into account
						continue;
					}
					
					// Fractional bin positions relative to start. For example, with step 10, a
					// transfer from minute 5 to minute 25 gives beginIndex 0.5 and endIndex 2.5.
					Double beginIndex = 1.*(beginTransmission.getTime() - startTime)/(step*60*1000);
					Double endIndex = 1.*(endTransmission.getTime() - startTime)/(step*60*1000);

					// Every bin from the first to the last touched gets a share, including bins
					// past stop or before start. Such bins are added to the map on the fly.
					for (long i = beginIndex.longValue(); i <= endIndex.longValue(); i++){
						// start of the step the bytes are accounted to
						Timestamp beginDate = new Timestamp(startTime + i * step*60l*1000l);

						Double bytes = 1.*res.getLong("size");
						// only change the value in the end if begin and end does not belong to same bin
						if (beginIndex.longValue() != endIndex.longValue()){
							// share of the bytes transferred within this step
							bytes = 1.*res.getLong("size")*(Math.min(endIndex, i+1l) - Math.max(beginIndex, i))/(endIndex - beginIndex);
						}

						// append new interval
						if (ret_res.get(beginDate) == null)
							ret_res.put(beginDate, 0.0);

						ret_res.put(beginDate, ret_res.get(beginDate) + bytes); 
					}

				}

			}catch(SQLException e){
				throw new DAOException("Error while parsing result set. Reason: " +
						e.getMessage());
			}finally{
				// and release it
				conn.close();
			}
		}catch(SQLException e){
			throw new DAOException(e.getMessage());
		}catch(ConnectionServiceException e){
			throw new DAOException(e.getMessage());
		}catch(IllegalArgumentException e){
			throw new DAOException(e.getMessage());
		}

		// normalize and return map
		// the unit is KB/s
		for (Timestamp d : ret_res.keySet()){
			// Converts bytes per step into KB/s: divide by 1024 and by the step length in seconds.
			// With step 10 the divisor is 614400.
			ret_res.put(d, ret_res.get(d)/(1024*step*60));
		}

		return ret_res;
		
	}

	public List<Map<String,String>> transmissionTime(Timestamp start, Timestamp stop) throws DAOException{
		String query = "SELECT submission_time, last_update_time, size, uncompressed_size, transfer_priority ";
		query += "FROM "+d_transferRequests + " WHERE transfer_status = 6 AND ";
		query += "submission_time BETWEEN dateadd(ss, "+(long)(1e-3*start.getTime())+", '01 Jan 1970') "; 
		query += "AND dateadd(ss, "+(long)(1e-3*stop.getTime())+", '01 Jan 1970') ";
		query += "AND transfer_catg in ('too', 'rawfile') ORDER BY submission_time";

		logger.debug("ArchiveStatistics::transmissionTime - " + query);
		return executeQuery(query);
	}

	public String orignameToFileId(String origname) throws DAOException{

		String query = "SELECT dp_id from "+d_dataProducts+" WHERE origfile=?"; 
		String res;
		try {
			logger.debug("ArchiveStatistics::orignameToFileId - " + query);
			// A missing origfile surfaces as IndexOutOfBoundsException from get(0) and is rethrown
			// as DAOException. If several rows match, the first row's dp_id is returned.
			res = executeQuery(query, origname).get(0).get("dp_id");
			logger.debug("file_id of "+origname+" is "+res);
		}catch(IndexOutOfBoundsException e){
			throw new DAOException(e.getMessage());
		}
		
		return res;
	}
	
	public boolean searchInOLAS(String fileId) throws DAOException{
		return searchInTable(fileId, d_dataProducts);
	}

	public boolean searchInPA(String fileId) throws DAOException{
		return searchInTable(fileId, d_paFiles);
	}
	
	public boolean searchInSA(String fileId) throws DAOException{
		return searchInTable(fileId, d_saFiles);
	}
		
	public boolean searchInStagingGarching(String fileId) throws DAOException{
		String query ="SELECT file_id FROM "+d_transferRequests;
		query +=" WHERE (transfer_status = 5 OR transfer_status = 6) ";
		query +=" AND file_id = ?";
		
		logger.debug("ArchiveStatistics::searchInTable - " + query);
		List<Map<String, String>> res = executeQuery(query, fileId);
		logger.debug("Found "+res.size() +" records of "+fileId+" in "+d_transferRequests);
		if (res.size() >0){
			return true;
		}else{
			return false;
		}
		
	}

	public boolean searchInStagingChile(String fileId) throws DAOException{
		return searchInTable(fileId, d_dtsFiles);
	}
	
	/** this routine searches, using the file id, in the provided table.
	 * 
	 * It returns true if the file is present in the table
	 * 
	 * The data products table is searched by dp_id, all other tables by file_id
	 * */
	public boolean searchInTable(String fileId, String table) throws DAOException{
		String field = "file_id"; 
		// The data products table is recognised only by exact string equality with the name given
		// to the constructor.
		if (table.equals(d_dataProducts)){
			field = "dp_id";
		}
		String query = "SELECT * FROM "+table ;
		
		query +=" WHERE "+field+"=?";
		
		logger.debug("ArchiveStatistics::searchInTable - " + query);
		List<Map<String, String>> res = executeQuery(query, fileId);
		logger.debug("Found "+res.size() +" records of "+fileId+" in "+table);
		if (res.size() >0){
			return true;
		}else{
			return false;
		}
	}

	public String searchInUSBDisks(String fileId)throws DAOException{
		String query = "SELECT logical_name FROM "+d_usbDiskFiles + " WHERE file_id = ?";
		
		logger.debug("ArchiveStatistics::searchInUSBDisks - " + query);
		List<Map<String, String>> res = executeQuery(query, fileId);
		logger.debug("Found "+res.size() +" records of "+fileId+" in "+d_usbDiskFiles);
		
		// "---" marks a file on no disk. Otherwise the names are joined as ", A, B", and
		// substring(2) drops the leading separator to give "A, B".
		if (res.size() == 0){
			return "---";
		}else{
			String disks = "";
			for (Map<String, String> disk: res){
				disks += (", "+disk.get("logical_name"));
			}
			
			return disks.substring(2);
		}
	}
	/**
	 * 
	 * @param epoch the time since Jan 1st 1970 in seconds
	 * @return time translated to the MJD fraction
	 */
	public static Double epochToMjd(Double epoch){
		// 40587 is the MJD of 1 Jan 1970, and 86400 seconds make one day. For example, an epoch of
		// 86400 gives 40588.0.
		return 40587. + epoch/(24*60*60);   
	}
	
	/**
	 * 
	 * @param mjd
	 * @return returns the epoch in seconds (since Jan 1st 1970)
	 */
	public static Double mjdToEpoch(Double mjd){
		// Inverse of epochToMjd. For example, MJD 40588.0 gives 86400 seconds.
		return (mjd - 40587.)*24*60*60;   
	}
	
	
	
	/**
	 * Stops all the running queries
	 * 
	 */
	public void stopAllQueries(){
		String logHead = "stopAllQueries() - ";
		
		// To stop all queries it sets the stopQueries flag to true
		// this will apply to all queries currently running
		stopQueries = true;
		
		
		logger.debug(logHead + "Waiting for queries to terminate ...");
		
		// and then waits for all queries to stop (the query 
		// executors periodically check on the flag)
		while(executingQueries > 0){
			try{
				// sleep 200 ms before re-polling the number of queries
				Thread.sleep(200);
			}catch(InterruptedException e){
				logger.error(logHead + "Cannot sleep between pollings: "+e.getMessage());;
				// The interrupt status is restored and waiting ends early. The flag is still reset
				// below, so some queries may still be running when this returns.
				Thread.currentThread().interrupt();
				break;
			}
		}
		logger.debug(logHead + "All queries terminated.");
		// Resetting the flag lets later queries run normally.
		stopQueries = false;
	}

	
	/**
	 * Executes the given SQL statement and returns an ordered List of Maps
	 * of attributes name-values.
	 * 
	 * <p>
	 * The List keeps the order of the records returned by the query.
	 * </p>
	 * 
	 * <p>
	 * The query statement is cancelable. If the stopAllQueries method is called
	 * while an execution is running, the query is told to stop.
	 * </p>
	 * 
	 * @param query
	 *            The query statement to run
	 * @param params
	 *            The values bound in order to the query parameters
	 * 
	 * @return an List of Maps representing the result of the query
	 * 
	 * @throws DAOException
	 *             if there is any type of database error executing the query 
	 */
	private List<Map<String, String>> executeQuery(String query, String... params) throws DAOException{
		String logHead = "executeQuery() - "; 
		
		List<Map<String, String>> ret_val = null;
		Connection conn = null;
		
		// the queries are counted while they are running, so that stopAllQueries
		// can wait for them to terminate
		synchronized (executingQueriesLock){
			// The counter is incremented before the try so that the finally block always has a
			// matching decrement, even when getting the connection fails.
			executingQueries++;
		}
		// do the try-finally so exception will not prevent from decrementing executingQueries
		try{
			conn = SybaseConnectionService.getConnection(d_dbUrl,
				d_dbUsername, d_dbPassword);

			PreparedStatement sqlStatement = conn.prepareStatement(query);
			// bind the query parameters in order
			for (int i = 0; i < params.length; i++) {
				sqlStatement.setString(i + 1, params[i]);
			}
			sqlStatement.execute();
			ResultSet res = sqlStatement.getResultSet();
		
			ret_val = new ArrayList<Map<String, String>>();
			
			try {
				ResultSetMetaData rsmd = res.getMetaData(); 
				int numColumns = rsmd.getColumnCount();
			
				// Gets all the column names from the metadata
				List<String> columns = new ArrayList<String>();
				for (int i = 1; i < numColumns +1; i++) {
					columns.add(rsmd.getColumnName(i));
				}
				
				// Rows are fetched in query order. A stop request cancels the statement and breaks
				// out, so the caller gets the rows read so far rather than an exception.
				while(res.next()){
					// Checks if the user requested a stop of the queries
					if (stopQueries){
						sqlStatement.cancel();
						logger.debug(logHead + "query and records fetching stopped for query ["+query+"].");
						break;
					}
					
					Map<String, String> temp = new HashMap<String, String>();
					
					// For all columns put the name-value pair of the record
					for (String s: columns) {
						// Map keys are the column names reported by the metadata. The SQL aliases
						// such as file_date and file_priority therefore decide the keys callers
						// look up.
						temp.put(s, res.getString(s));
					}
					
					ret_val.add(temp);
				}
				
			}catch(SQLException e){
				throw new DAOException("Error while parsing result set. Reason: " +
						e.getMessage());
			}
		}catch(SQLException e){
			throw new DAOException(e.getMessage());
		}catch(ConnectionServiceException e){
			throw new DAOException(e.getMessage());
		}catch(IllegalArgumentException e){
			throw new DAOException(e.getMessage());
		}finally{
			// Update the counter of the executing queries, this decrements the count both if successful
			// or if an exception is thrown.
		
			synchronized (executingQueriesLock){
				executingQueries--;
			}
			try{
				// Runs on every path, including when no connection was obtained and conn is still
				// null.
				SybaseConnectionService.closeConnection(conn);
			}catch(ConnectionServiceException e){
				logger.error(logHead + e.getMessage());
			}
		}
		
		return ret_val;
	}
	
	
	
	
	
	public static void main(String args[]){
		
		BasicConfigurator.configure();
		
		// test methods
		try {
			ArchiveStatisticsDAO dao = new ArchiveStatisticsDAOSyb("db.example:2025", "archive_user", "<db-password>", 
					"observations..data_products", 
					"sara..dts_files", 
					"sara..dts_files_pastage",
					"sara..pa_files",
					"ngas..ngas_files_safe",
					"sara..transfer_requests",
					"sara..usb_disk_files");
			int days = 40;
			List<Map<String, String>> res = null;
			
			
			res = dao.fromOLASToDT(days);
			if (res != null){
				System.out.println("Not in DT: " +res.size());
			}
			
			SortedMap<Integer, Integer> files = new TreeMap<Integer, Integer>();
			files.put(10, 0); files.put(30, 0); files.put(40, 0); 
			files.put(50, 0); files.put(100, 0);
			
			res = null; 
			res = dao.fromDTToPAStage(days);

			if (res != null){
				for (Map<String, String> map: res){
					// Files without a transfer request get priority 60 for the histogram.
					if (map.get("file_priority") == null){
						map.put("file_priority", "60");
					}
					
					Integer tp = Integer.valueOf(map.get("file_priority"));
					// Each file is counted in the first bucket whose bound is at least its
					// priority. Priorities above 100 are counted in no bucket.
					for (Integer p: files.keySet()){
						if (tp <= p){
							files.put(p, files.get(p)+1);
							break;
						}
					}
				}
				System.out.println("Not in PA Stage: " +res.size());
				
				for (Integer p: files.keySet()){
					System.out.println("\tpriority higher than "+p+": "+files.get(p));
				}
			}

			
			res = dao.fromPAStageToPA(days);

			if (res != null){
				for (Map<String, String> map: res){
					for (String k: map.keySet()){
						System.out.print(k+": "+map.get(k)+" ");
					}
					System.out.println();
				}
				System.out.println("Not in PA: " +res.size());
			}

			
			res = null; 
			res = dao.fromPAToSA(days);
			if (res != null){
				System.out.println("Not in SA: " +res.size());
			}
			

			
			
			res = null;

			if (res != null) System.out.println(res.size());
			
			
		}catch (DAOException e) {
			System.out.println(e.getMessage());
		}
		
	}
	
}
