package org.renvivel.util.dal;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * 
 * Package auxiliary files DAO. 
 *
 */
public class PackageAuxFilesDAOSyb implements PackageAuxFilesDAO {
	static final Logger logger = Logger.getLogger (PackageAuxFilesDAOSyb.class);
	private static final String classLogName = "PackageAuxFilesDAOSyb";
	public static final String PACKAGEID_KW = "pkg_id";
	public static final String FILEID_KW = "file_id";
	public static final String AUXFILE_KW = "aux_file";

	private Connection		d_connection = null;
	/**
	 * The table name is concatenated into every statement as given, without escaping.
	 */
	private String 			d_dbTable = null;
	
	/**
	 * Default constructor. 
	 * @param conn JDBC connection
	 * @param dbTable database table
	 */
	public PackageAuxFilesDAOSyb (Connection conn, String dbTable) {
		// This class never closes the connection; it only closes the result sets it opens.
		d_connection = conn;
		d_dbTable = dbTable;
	}

	/**
	 * Escape single quotes for use inside an SQL string literal.
	 * @param value raw value, may be null
	 * @return escaped value, or null if value is null
	 */
	private static String escape (String value) {
		// Doubling each single quote keeps the value inside its quoted SQL literal. Package IDs
		// are concatenated unquoted and are not passed through here.
		return value == null ? null : value.replace("'", "''");
	}

	/**
	 * Get package auxiliary files for a specified input file ID
	 * @param fileId input file ID
	 * @return list of package auxiliary files
	 * @throws DAOException
	 */
	public List<String> getAuxFiles (String fileId) throws DAOException {
		// construct query
		String query = "SELECT * FROM " + d_dbTable + " WHERE " + FILEID_KW + "='" + escape(fileId) + "'";

		ResultSet rs = null;
		try {
			rs = SybaseConnectionService.executeStatement (d_connection, query);
			List<String> result = new ArrayList<String>();
			while (rs.next()) {
				// The column name literal matches AUXFILE_KW.
				result.add (rs.getString ("aux_file"));
			}
			return result;
		} 
		catch (SQLException e) {
			// Only the message is carried into the DAOException; the original exception is not
			// attached.
			throw new DAOException (e.getMessage());
		}
		catch (ConnectionServiceException e) {
			throw new DAOException (e.getMessage());
		}
		finally {
			// Runs on both success and failure so the result set is closed either way.
			SybaseConnectionService.closeResultSet (rs);
		}
	}
	
	/**
	 * Get auxiliary files for a specified package.
	 * @param packageId package ID
	 * @return map of file_id => auxiliary files 
	 * @throws DAOException
	 */
	public Map<String, List<String>> getAuxFiles (Integer packageId) throws DAOException {
		// construct query
		String query = "SELECT * FROM " + d_dbTable + " WHERE " + PACKAGEID_KW + "=" + packageId;

		ResultSet rs = null;
		try {
			rs = SybaseConnectionService.executeStatement (d_connection, query);
			Map<String, List<String>> result = new HashMap<String, List<String>>(); 
			while (rs.next()) {
				String fileId = rs.getString (FILEID_KW);
				// The first row for a file ID creates its list. Aux files keep the order in which
				// the result set returns them.
				if (!result.containsKey(fileId)) {
					result.put(fileId, new ArrayList<String>());
				}
				List<String> files = result.get(fileId);
				files.add (rs.getString("aux_file"));
			}
			return result;
		} 
		catch (SQLException e) {
			throw new DAOException (e.getMessage());
		}
		catch (ConnectionServiceException e) {
			throw new DAOException (e.getMessage());
		}
		finally {
			SybaseConnectionService.closeResultSet (rs);
		}
	}
	
	/**
	 * Get auxiliary files for the specified files belonging to the given package.
	 * @param packageId package ID
	 * @param fileIds list of file IDs
	 * @return map of file_id => auxiliary files
	 * @throws DAOException
	 */
	public Map<String, List<String>> getAuxFiles (Integer packageId, List<String> fileIds) throws DAOException {
		// query in chunks of at most 100 file IDs
		Map<String, List<String>> res = new HashMap<String, List<String>>();
		// Ceiling division gives the number of chunks of at most 100 IDs. For example, 250 IDs
		// gives (250+99)/100 = 3 chunks: [0,100), [100,200) and [200,250). An empty list gives 0
		// chunks and an empty map, so no query with an empty IN () list is ever built.
		int numberOfIterations = (fileIds.size() + 99) / 100;
		for (int i=0; i < numberOfIterations; i++) {
			int start = i*100;
			int stop = Math.min((i+1)*100, fileIds.size());
			// Chunk results are merged by file ID. A file ID repeated in two chunks gets its list
			// from the later chunk.
			res.putAll (getAuxFiles (packageId, fileIds, start, stop));
		}
		return res;
	}
	
	private Map<String, List<String>> getAuxFiles (Integer packageId, List<String> fileIds, int start, int stop) throws DAOException {
		
		// construct query
		String query = "SELECT * FROM " + d_dbTable + " WHERE " + PACKAGEID_KW + "=" + packageId + " AND " + FILEID_KW + " IN (";
		for (int i=start; i<stop; i++) {
			query += "'"+escape(fileIds.get(i))+"',";
		}
		// Drops the trailing comma after the last quoted ID. This relies on start < stop; with no
		// IDs it would cut off the opening parenthesis instead.
		query = query.substring(0, query.length()-1) + ")";
		
		ResultSet rs = null;
		try {
			rs = SybaseConnectionService.executeStatement (d_connection, query);
			Map<String, List<String>> result = new HashMap<String, List<String>>(); 
			while (rs.next()) {
				String fileId = rs.getString (FILEID_KW);
				if (!result.containsKey(fileId)) {
					result.put(fileId, new ArrayList<String>());
				}
				List<String> files = result.get(fileId);
				files.add (rs.getString("aux_file"));
			}
			return result;
		} 
		catch (SQLException e) {
			throw new DAOException (e.getMessage());
		}
		catch (ConnectionServiceException e) {
			throw new DAOException (e.getMessage());
		}
		finally {
			SybaseConnectionService.closeResultSet (rs);
		}		
	}
	
	/**
	 * Insert auxiliary file. 
	 * @param packageId package ID
	 * @param fileId file ID
	 * @param filename auxiliary file name 
	 * @throws DAOException
	 */
	public void insertPackageAuxFile (Integer packageId, String fileId, String filename) throws DAOException {
		String query = "INSERT INTO " + d_dbTable + " (" + 
						 PACKAGEID_KW + "," +
						 FILEID_KW + "," +
						 AUXFILE_KW + ") ";
		query += " VALUES (" + packageId + ",'" + escape(fileId) + "','" + escape(filename) + "')";
		
		try {
			// No SQLException is caught here because no result set is read.
			SybaseConnectionService.executeStatement (d_connection, query);
		}
		catch (ConnectionServiceException e) {
			throw new DAOException (e.getMessage());
		}		
	}
	
	/**
	 * Insert auxiliary files. 
	 * @param packageId package ID
	 * @param packageFiles map of file ID => auxiliary file names
	 * @throws DAOException
	 */
	public void insertPackageAuxFiles (Integer packageId, Map<String, List<String>> packageFiles) throws DAOException {
		List<String> statements = new ArrayList<String>(); 
		for (String fileId: packageFiles.keySet()) {
			for (String filename: packageFiles.get(fileId)) {
				String query = "INSERT INTO " + d_dbTable + " (" + 
								 PACKAGEID_KW + "," +
								 FILEID_KW + "," +
								 AUXFILE_KW + ") ";
				query += " VALUES (" + packageId + ",'" + escape(fileId) + "','" + escape(filename) + "')";
				statements.add (query);
			}
		}
		
		try {
			// All INSERTs built above go through one batched call. An empty map yields an empty
			// statement list.
			SybaseConnectionService.executeBatchedStatement (d_connection, statements);
		}
		catch (ConnectionServiceException e) {
			throw new DAOException (e.getMessage());
		}		
	}
	
	/**
	 * Insert auxiliary files if not already present in the system.
	 * @param packageId package ID
	 * @param packageFiles map of file ID => auxiliary file names
	 * @throws DAOException
	 */
	public void insertPackageAuxFilesIfNotFound (Integer packageId, Map<String, List<String>> packageFiles) throws DAOException {
		Map<String, List<String>> toInsert = new HashMap<String, List<String>>();
		for (String fileId: packageFiles.keySet()) {
			List<String> temp = new ArrayList<String>();
			for (String filename: packageFiles.get(fileId)) {
				// Each candidate costs one SELECT before anything is inserted. Only entries
				// already in the table are skipped; repeats within packageFiles are not filtered.
				if (!findPackageAuxFile (packageId, fileId, filename)) {
					temp.add (filename);
				}
			}
			// A file ID with nothing new still gets an empty list, which adds no INSERT
			// statements.
			toInsert.put (fileId, temp);
		}
		insertPackageAuxFiles (packageId, toInsert);
	}
	
	/**
	 * Check whether package auxiliary file entry exists
	 * @param packageId package ID
	 * @param fileId file ID
	 * @param auxFile auxiliary file name
	 * @return true if found, false otherwise
	 * @throws DAOException
	 */
	public boolean findPackageAuxFile (Integer packageId, String fileId, String auxFile) throws DAOException {
		String query = "SELECT * FROM " + d_dbTable + " WHERE " + PACKAGEID_KW + " = " + packageId;
		query += " AND " + FILEID_KW + " = '" + escape(fileId) + "'"; 
		query += " AND " + AUXFILE_KW + " = '" + escape(auxFile) + "'";
		
		ResultSet rs = null;
		try {
			rs = SybaseConnectionService.executeStatement (d_connection, query);
			// One matching row is enough; the row contents are not read.
			return rs.next ();
		} 
		catch (SQLException e) {
			throw new DAOException (e.getMessage());
		}
		catch (ConnectionServiceException e) {
			throw new DAOException (e.getMessage());
		}
		finally {
			SybaseConnectionService.closeResultSet (rs);
		}	
	}
	
	/**
	 * Delete package auxiliary file.
	 * @param packageId package ID
	 * @param fileId file ID
	 * @param filename auxiliary file name
	 * @throws DAOException
	 */
	public void deletePackageAuxFile (Integer packageId, String fileId, String filename) throws DAOException {
		String query = "DELETE FROM " + d_dbTable + " WHERE " + 
					   PACKAGEID_KW + "=" + packageId + " AND " + FILEID_KW + "='" + escape(fileId) +
					   "' AND " + AUXFILE_KW + "='" + escape(filename) + "'";
		
		try {
			SybaseConnectionService.executeStatement (d_connection, query);
		}
		catch (ConnectionServiceException e) {
			throw new DAOException (e.getMessage());
		}		
	}
	
	/**
	 * Delete package auxiliary files.
	 * @param packageId package ID
	 * @param packageFiles package auxiliary files
	 * @throws DAOException
	 */
	public void deletePackageAuxFiles (Integer packageId, Map<String, List<String>> packageFiles) throws DAOException {
		List<String> statements = new ArrayList<String>(); 
		for (String fileId: packageFiles.keySet()) {
			for (String filename: packageFiles.get(fileId)) {
				String query = "DELETE FROM " + d_dbTable + " WHERE " + 
						   PACKAGEID_KW + "=" + packageId + " AND " + FILEID_KW + "='" + escape(fileId) +
						   "' AND " + AUXFILE_KW + "='" + escape(filename) + "'";
				statements.add (query);
			}
		}
		
		try {
			// Same batching as the inserts. Each (package, file, aux file) triple becomes its own
			// DELETE.
			SybaseConnectionService.executeBatchedStatement (d_connection, statements);
		}
		catch (ConnectionServiceException e) {
			throw new DAOException (e.getMessage());
		}		
	}
}
