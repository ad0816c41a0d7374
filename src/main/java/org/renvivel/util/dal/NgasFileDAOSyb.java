package org.renvivel.util.dal;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Implementation of the DAO pattern to access the NGAS_FILES table in the database.
 */
public class NgasFileDAOSyb implements NgasFileDAO
{
	/*
	 * Logger
	 */
	static final private Logger logger = Logger.getLogger(NgasFileDAOSyb.class);

	/*
	 * Members
	 */
	private final String dbUrl;
	private final String dbUsername;
	private final String dbPassword;
	private final String dbTable;
	/**
	 * When non-null, this is the caller's connection: every method uses it and never closes it.
	 * When null, each operation opens its own connection and closes it afterwards.
	 */
	private final Connection dbConnection;

	/**
	 * Creates an instance of NgasFileDAOSyb that uses the given string to establish a connection to the database.
	 * @param dbUrl  the address of the server, in the format <host>:<port> - e.g. db.example:6789.
	 * @param dbUsername  username to log in to the database.
	 * @param dbPassword  password to log in to the database.
	 * @param dbTable  NGAS file table - e.g. ngas.ngas_files.
	 */
	public NgasFileDAOSyb(String dbUrl, String dbUsername, String dbPassword, String dbTable)
	{
		this.dbUrl = dbUrl;
		this.dbUsername = dbUsername;
		this.dbPassword = dbPassword;
		this.dbTable = dbTable;

		dbConnection=null;
	}
	
	/**
	 * Creates an instance of NgasFileDAOSyb that uses the given connection to operate on the database.
	 * 
	 * It is responsibility of the caller to have a valid/active connection.
	 * 
	 * @param dbConnection  the connection to be used.
	 * @param dbTable  NGAS file table - e.g. ngas.ngas_files.
	 */
	public NgasFileDAOSyb(Connection dbConnection, String dbTable)
	{
		// Left empty because getConnection reads them only when dbConnection is null, which it
		// never is through this constructor.
		this.dbUrl = "";
		this.dbUsername = "";
		this.dbPassword = "";
		
		this.dbConnection = dbConnection;
		this.dbTable = dbTable;
	}

	/**
	 * {@inheritDoc}
	 */
	public int delete(NgasFile ngasFile) throws DAOException
	{
		throw new DAOException("Not yet implemented.");
	}

	/**
	 * {@inheritDoc}
	 */
	public int deleteByDiskId(String diskId) throws DAOException
	{
		// A null diskId ends up as the text null between quotes, because escapeSql keeps null and
		// StringBuilder appends it as "null".
		String sqlStatement = new StringBuilder("delete from ")
				.append(dbTable)
				.append(" where ")
				.append("disk_id='")
				.append(escapeSql(diskId))
				.append("'")
				.toString();

		try
		{
			// Returns the number of rows removed, 0 when nothing matches.
			return executeUpdateStatement(sqlStatement);
		}
		catch(Exception exc)
		{
			// Every exception, unchecked ones included, is rewrapped with its message only.
			throw new DAOException(exc.getMessage());
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public int deleteByDiskIdAndFileId(String diskId, String fileId) throws DAOException
	{
		String sqlStatement = new StringBuilder("delete from ")
				.append(dbTable)
				.append(" where ")
				.append("disk_id='")
				.append(escapeSql(diskId))
				.append("' and ")
				.append("file_id='")
				.append(escapeSql(fileId))
				.append("'")
				.toString();

		try
		{
			return executeUpdateStatement(sqlStatement);
		}
		catch(Exception exc)
		{
			throw new DAOException(exc.getMessage());
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public List<NgasFile> findByFileId(String fileId) throws DAOException
	{
		// The list comes back highest file_version first, because the find statement orders by
		// file_version DESC.
		return find(null, fileId, null);
	}

	/**
	 * {@inheritDoc}
	 */
	public NgasFile findMostRecentByFileId(String fileId) throws DAOException
	{
		try{
		    // Index 0 is the highest file_version. An empty list turns into a DAOException, and a
		    // null fileId fails earlier in getFindSQLStatement.
		    return findByFileId(fileId).get(0);
		}catch(IndexOutOfBoundsException exc)
		{
			throw new DAOException("No entries found in NGAS for the given file_id: " + fileId);			
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public List<NgasFile> find(String diskId, String fileId, Integer version) throws DAOException
	{
		final String logHead = "NgasFileDAOSyb::find() - ";

		// getFindSQLStatement takes fileId first and diskId second, the reverse of this method's
		// parameters. A null diskId or version drops that filter.
		String sqlStatement = getFindSQLStatement(fileId, diskId, version);

		List<NgasFile> ngasFileList = null;

		Connection connection = null;

		try
		{
			connection = getConnection();			
			ResultSet rs = SybaseConnectionService.executeStatement(connection, sqlStatement);

			ngasFileList = toNgasFileList(rs);		
		}
		catch(Exception exc)
		{
			throw new DAOException(exc.getMessage());
		}
		finally
		{
			try
			{
				// Only a connection opened by this call is closed.
				if (dbConnection == null)
					SybaseConnectionService.closeConnection(connection);
			}catch(ConnectionServiceException cse){
				logger.error(logHead + "Cannot close connection.");
			}
		}
		return ngasFileList;
	}

	/**
	 * {@inheritDoc}
	 */
	public List<NgasFile> findAll() throws DAOException
	{
		throw new DAOException("Not yet implemented.");
	}

	/**
	 * {@inheritDoc}
	 */
	public void save(NgasFile ngasFile) throws DAOException
	{
		String sqlStatement = getSaveSQLStatement(ngasFile);

		try
		{
			executeStatement(sqlStatement);
		}
		catch(Exception exc)
		{
			throw new DAOException(exc.getMessage());
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public int update(NgasFile ngasFile) throws DAOException
	{
		throw new DAOException("Not yet implemented.");
	}

	/**
	 * Saves the given {@link NgasFile} to the database, but only if there is not already an entry for the disk_id and
	 * file_id reported in the NgasFile.
	 * <p>
	 * The lookup and the insert are done on one connection with auto-commit disabled and committed together.
	 * <p>
	 * 
	 * @param ngasFile
	 *            the {@link NgasFile} to be saved to the database.
	 * @return true if already present in the database, false if a new entry as been created.
	 * @throws DAOException
	 * 
	 */
	public boolean saveIfNotFound(NgasFile ngasFile) throws DAOException
	{
		boolean alreadyThere=false;
		Connection connection = null;
		boolean autoCommit = true;


		try
		{
			connection = getConnection();
			// Keep the caller's auto-commit setting so release can put it back.
			autoCommit = connection.getAutoCommit();
			// With auto-commit off, the lookup and the insert take effect together on commit.
			connection.setAutoCommit(false);

			// When the file version is set it is part of the lookup. A row with the same disk_id
			// and file_id but another version therefore counts as not found, and a new row is
			// inserted.
			ResultSet rs = SybaseConnectionService.executeStatement(connection, getFindSQLStatement(ngasFile.getFileId(), ngasFile.getDiskId(), ngasFile.getFileVersion()));

			int rowCount = 0;
			while (rs.next())
			{
				rowCount++;
			}			
			alreadyThere = (rowCount>0);			
			if (!alreadyThere){
				SybaseConnectionService.executeStatement(connection, getSaveSQLStatement(ngasFile));
			}

		}
		catch(IllegalArgumentException iae)
		{
			// Each failure path rolls back and releases here before rethrowing, since the commit
			// block below is not reached.
			release(connection, autoCommit);
			throw new DAOException(iae.getMessage());
		}
		catch(ConnectionServiceException cse)
		{
			release(connection, autoCommit);
			throw new DAOException(cse.getMessage());
		}
		catch (SQLException e)
		{
			release(connection, autoCommit);
			throw new DAOException(e.getMessage());
		}

		try
		{
			// release also runs after a successful commit. Its rollback then has nothing pending,
			// and it restores auto-commit.
			connection.commit();

		}catch(SQLException sqle){
			throw new DAOException("It was not possible to complete the transaction. Reason: " + sqle.getMessage());
		}
		finally
		{
			release(connection, autoCommit);
		}
		return alreadyThere;
	}

	/*
	 * Rolls back what saveIfNotFound left uncommitted, gives the connection back the auto-commit it had and closes it,
	 * unless the caller handed it in.
	 */
	private void release(Connection connection, boolean autoCommit)
	{
		final String logHead = "NgasFileDAOSyb::saveIfNotFound() - ";

		if (connection == null)
			return;
		try
		{
			// Roll back before restoring auto-commit. Under JDBC, switching auto-commit on during
			// a transaction commits it, which would keep a half-done insert.
			connection.rollback();
			connection.setAutoCommit(autoCommit);
		}catch(SQLException se){
			logger.error(logHead + "Cannot restore connection.");
		}
		// Close connection
		try
		{
			// A connection handed in by the caller stays open.
			if (dbConnection == null)
				connection.close();
		}catch(SQLException se){
			logger.error(logHead + "Cannot close connection.");
		}
	}

	/**
	 * Parses the given {@link ResultSet} to a list of {@link NgasFile} instances.
	 * 
	 * @param rs
	 *            The result set to be logically mapped to {@link NgasFile} instances.
	 * @return the list of NgasFile objects as reported in the result set. It could be empty if the result set did not
	 *         contain any records.
	 * @throws DAOException
	 */
	public static List<NgasFile> toNgasFileList(ResultSet rs) throws DAOException
	{
		List<NgasFile> ngasFileList = new ArrayList<NgasFile>();
		try
		{
			while(rs.next())
			{
				NgasFile ngasFile = new NgasFile();

				ngasFile.setDiskId(rs.getString("disk_id"));
				ngasFile.setFileName(rs.getString("file_name"));
				ngasFile.setFileId(rs.getString("file_id"));
				ngasFile.setFormat(rs.getString("format"));
				// getLong and getInt return 0 for SQL NULL, so unset optional numbers read back as
				// 0, not null. getDate returns null.
				ngasFile.setFileSize(rs.getLong("file_size"));
				ngasFile.setUncompressedFileSize(rs.getLong("uncompressed_file_size"));
				ngasFile.setCompression(rs.getString("compression"));
				ngasFile.setIngestionDate(rs.getDate("ingestion_date"));
				ngasFile.setIgnore(rs.getInt("ignore"));
				ngasFile.setChecksum(rs.getString("checksum"));
				ngasFile.setChecksumPlugin(rs.getString("checksum_plugin"));
				ngasFile.setFileVersion(rs.getInt("file_version"));
				ngasFile.setFileStatus(rs.getString("file_status"));
				ngasFile.setCreationDate(rs.getDate("creation_date"));

				ngasFileList.add(ngasFile);
			}
		}
		catch(SQLException se)
		{
			throw new DAOException("Error while parsing result set. Reason: " + se.getMessage());
		}
		return ngasFileList;
	}

	/**
	 * Doubles single quotes so that the value can be embedded in a quoted SQL literal.
	 */
	private static String escapeSql(String value)
	{
		// A null value stays null. Example: it's becomes it''s.
		return value == null ? null : value.replace("'", "''");
	}

	/**
	 * Generates the right string containing the field names to be used in the SQL statement. Optional fields will be
	 * added only if not null (i.e. if they have a value).
	 * 
	 * @param ngasFile
	 *            The file object to be analyzed for the field names.
	 * @return the string containing the field names to be used in the SQL statement.
	 */
	private String fieldNamesToString(NgasFile ngasFile)
	{
		// The column order must match valuesToString value for value. Both test the same getters
		// for null, so a column and its value are always both present or both absent.
		return new StringBuilder("disk_id,").append("file_name,").append("file_id,").append("format,")
				.append("file_size,").append("uncompressed_file_size")
				.append(ngasFile.getCompression() == null ? "" : ",compression")// optional
				.append(",ingestion_date")
				.append(ngasFile.getIgnore() == null ? "" : ",ignore")// optional
				.append(ngasFile.getChecksum() == null ? "" : ",checksum")// optional
				.append(ngasFile.getChecksumPlugin() == null ? "" : ",checksum_plugin")// optional
				.append(ngasFile.getFileVersion() == null ? "" : ",file_version")// optional
				.append(ngasFile.getFileStatus() == null ? "" : ",file_status")// optional
				.append(ngasFile.getCreationDate() == null ? "" : ",creation_date").toString();// optional
	}

	/**
	 * Generates the SQL string containing the values for the fields in the given NGAS file object. Optional values,
	 * which are not set in the file object, will be translated into the empty string if not set, or formatted to the
	 * right format accepted by the database if set.
	 * 
	 * @param ngasFile
	 *            The file object to be analyzed for the field values.
	 * @return the SQL string containing the values for the fields in the given NGAS file object.
	 */
	private String valuesToString(NgasFile ngasFile)
	{
		// Mandatory values are appended without a null check.
		return new StringBuilder("'").append(escapeSql(ngasFile.getDiskId())).append("',")// MAN
				.append("'").append(escapeSql(ngasFile.getFileName())).append("',")// MAN
				.append("'").append(escapeSql(ngasFile.getFileId())).append("',")// MAN
				.append("'").append(escapeSql(ngasFile.getFormat())).append("',")// MAN
				.append(ngasFile.getFileSize()).append(",")// MAN
				.append(ngasFile.getUncompressedFileSize())
				.append(ngasFile.getCompression() == null ? "" : ",'" + escapeSql(ngasFile.getCompression()) + "'")// optional
				.append(",'").append(SybaseConnectionService.dateFormat.format(ngasFile.getIngestionDate())).append("'")// MAN
				.append(ngasFile.getIgnore() == null ? "" : "," + ngasFile.getIgnore())// optional
				.append(ngasFile.getChecksum() == null ? "" : ",'" + escapeSql(ngasFile.getChecksum()) + "'")// optional
				.append(ngasFile.getChecksumPlugin() == null ? "" : ",'" + escapeSql(ngasFile.getChecksumPlugin()) + "'")// optional
				.append(ngasFile.getFileVersion() == null ? "" : "," + ngasFile.getFileVersion())// optional
				.append(ngasFile.getFileStatus() == null ? "" : ",'" + escapeSql(ngasFile.getFileStatus()) + "'")// optional
				.append(ngasFile.getCreationDate() == null ? "" : ",'" + SybaseConnectionService.dateFormat.format(ngasFile.getCreationDate()) + "'").toString();// optional
	}

	private String getSaveSQLStatement(NgasFile ngasFile)
	{
		// Example: insert into T(disk_id,...,ingestion_date) values ('d1',...,'<date>'), with
		// optional columns present only when set.
		return "insert into " + dbTable + "(" + fieldNamesToString(ngasFile) + ") values (" + valuesToString(ngasFile) + ")";
	}

	private String getFindSQLStatement(String fileId, String diskId, Integer version) throws DAOException
	{
		if (fileId == null){
			throw new DAOException("File ID cannot be null.");
		}
		
		// Example: fileId "a", diskId null, version 2 gives select * from T where file_id='a' and
		// file_version=2 ORDER BY file_version DESC.
		return "select * from " + dbTable + " where file_id='" + escapeSql(fileId) + "'" + (diskId != null ? " and disk_id='" + escapeSql(diskId) + "'" : "") + (version != null ? " and file_version=" + version : "") + " ORDER BY file_version DESC";
	}

	private Connection getConnection() throws IllegalArgumentException, ConnectionServiceException
	{
		if (dbConnection==null){
			// A new connection on every call. Callers close it only when dbConnection is null.
			return SybaseConnectionService.getConnection(dbUrl, dbUsername, dbPassword);
		}
		else
		{
			return dbConnection;
		}

	}

	private void executeStatement(String sqlStatement) throws IllegalArgumentException, ConnectionServiceException
	{
		if (dbConnection==null){
			Connection connection = SybaseConnectionService.getConnection(dbUrl, dbUsername, dbPassword);
			try
			{
				SybaseConnectionService.executeStatement(connection, sqlStatement);
			}
			finally
			{
				SybaseConnectionService.closeConnection(connection);
			}
		}
		else
		{
			SybaseConnectionService.executeStatement(dbConnection, sqlStatement);
		}
	}

	private int executeUpdateStatement(String sqlStatement) throws IllegalArgumentException, ConnectionServiceException
	{
		int affectedRows = 0;
		if (dbConnection==null){
			Connection connection = SybaseConnectionService.getConnection(dbUrl, dbUsername, dbPassword);
			try
			{
				affectedRows = SybaseConnectionService.executeUpdateStatement(connection, sqlStatement);
			}
			finally
			{
				SybaseConnectionService.closeConnection(connection);
			}
		} 
		else
		{
			affectedRows = SybaseConnectionService.executeUpdateStatement(dbConnection, sqlStatement);
		}

		return affectedRows;
	}

	public Long getSize(List<String> fileIds) throws DAOException{

		Long res = 0L;

		/*
		 * Division in queries of 100 elements.
		 */

		final int numberOfIterations = (fileIds.size() + 99)/100;

		for (int i=0; i<numberOfIterations; i++){

			int start = i*100;
			int stop  = Math.min((i+1)*100, fileIds.size());

			// An id that appears in two different batches is counted once per batch.
			res+=getSize(fileIds, start, stop);
		}

		return res;
	}

	private Long getSize(List<String> fileIds, int startIdx, int stopIdx) throws DAOException
	{
		final String logHead = "NgasFileDAOSyb::getSize() - ";

		Long result = 0L;

		Connection connection = null;
		try
		{
	
			connection = getConnection();	

			/*
			 * Create the query to retrieve all file id and its size from the DB.
			 */
			String query = "select distinct file_id,file_size from " + dbTable + " where file_id in (";
			
			for (int i=startIdx; i<stopIdx; i++){
				query += "'" + escapeSql(fileIds.get(i)) + "',";
			}
			// Drops the trailing comma. With an empty range it would strip the opening parenthesis
			// instead.
			query = query.substring(0, query.length()-1);

			/*
			 * Closing the list
			 */
			query += ")";

			ResultSet rs = SybaseConnectionService.executeStatement(connection, query);

			while (rs.next()){
				result += rs.getLong("file_size");
			}
				
		}catch(IllegalArgumentException iae)
		{
			throw new DAOException(iae.getMessage());
		}
		catch(ConnectionServiceException cse)
		{
			throw new DAOException(cse.getMessage());
		}catch (SQLException e)
		{
			throw new DAOException(e.getMessage());
		}
		finally
		{
			try
			{
				if (connection != null && dbConnection == null){
					connection.close();
				}

			}catch(SQLException se){
				logger.error(logHead + "Cannot close connection.");
			}
		}

		return result;
	}
}
