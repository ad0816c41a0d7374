/*
 * Reads and writes disk records in a Sybase table through hand-built SQL strings, and reads file
 * records for a disk from a second table. Each public finder or writer builds one statement,
 * quoting string values with escapeSql, and passes it to executeQuery, which runs it through
 * SybaseConnectionService and maps the rows with toNgasDiskList. The connection comes either from
 * a caller-supplied Connection kept for the object's life, or from a fresh connection opened and
 * closed around each statement. The insert and update clauses are built by formatForInsert and
 * formatForUpdate, which both skip null fields.
 */
package org.renvivel.util.dal;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Logger;

public class NgasDiskDAOSyb implements NgasDiskDAO
{
	static final Logger logger = Logger.getLogger(NgasDiskDAOSyb.class);

	private String d_dbUrl = null;
	private String d_dbUsername = null;
	private String d_dbPassword = null;
	private String d_dbTable = null;
	private String d_dbFilesTable = null;
	/**
	 * When this stays null, every statement opens its own connection from the URL, user name and
	 * password, and closes it afterwards.
	 */
	private Connection d_connection = null;

	/**
	 * Stores connection settings only; no connection is opened until a query runs.
	 */
	public NgasDiskDAOSyb(String dbUrl, String dbUsername, String dbPassword, String dbTable, String dbFilesTable)
	{
		d_dbUrl = dbUrl;
		d_dbUsername = dbUsername;
		d_dbPassword = dbPassword;
		d_dbTable = dbTable;
		d_dbFilesTable = dbFilesTable;
	}

	/**
	 * Uses the given connection for every statement and never closes it, so the caller must keep
	 * it open and close it.
	 */
	public NgasDiskDAOSyb(Connection connection, String dbTable, String dbFilesTable)
	{
		d_connection = connection;
		d_dbTable = dbTable;
		d_dbFilesTable = dbFilesTable;
	}



	public List<NgasDisk> findAll() throws DAOException
	{
		String query = new StringBuilder()
			.append("select * from ")
			.append(d_dbTable)
			.toString();
		return executeQuery(query);
	}

	/**
	 * Returns every row whose disk_id equals the id, possibly none; the id is escaped before it is
	 * placed in the quoted literal.
	 */
	public List<NgasDisk> findByDiskId(String id) throws DAOException
	{
		String query = new StringBuilder()
			.append("select * from ")
			.append(d_dbTable)
			.append(" where disk_id='")
			.append(escapeSql(id))
			.append("'")
			.toString();
		return executeQuery(query);
	}

	public List<NgasDisk> findByLogicalName(String name) throws DAOException
	{
		String query = new StringBuilder()
			.append("select * from ")
			.append(d_dbTable)
			.append(" where logical_name='")
			.append(escapeSql(name))
			.append("'")
			.toString();
		return executeQuery(query);
	}

	/**
	 * Repeats executeQuery's connection handling but maps rows with NgasFileDAOSyb.toNgasFileList,
	 * because the result is file records rather than disk records.
	 */
	public List<NgasFile> findFilesByDiskId(String Id) throws DAOException
	{
		String query = new StringBuilder()
			.append("select * from ")
			.append(d_dbFilesTable)
			.append(" where disk_id='")
			.append(escapeSql(Id))
			.append("'")
			.toString();
		try
		{
			List<NgasFile> res = null;
			if ( d_connection == null )
			{
				Connection conn = SybaseConnectionService.getConnection(d_dbUrl, d_dbUsername, d_dbPassword);
				try
				{
					res = NgasFileDAOSyb.toNgasFileList(SybaseConnectionService.executeStatement(conn, query));
				}
				finally
				{
					SybaseConnectionService.closeConnection(conn);
				}
			}
			else
			{
				res = NgasFileDAOSyb.toNgasFileList(SybaseConnectionService.executeStatement(d_connection, query));
			}
			return res;
		}
		catch (ConnectionServiceException e)
		{
			throw new DAOException(e.getMessage());
		}
	}

	/**
	 * The having clause compared with max(installation_date) selects the rows carrying the latest
	 * installation date, so ties give more than one row.
	 */
	public NgasDisk findLastEntry() throws DAOException
	{
		String query = new StringBuilder()
			.append("select * from ")
			.append(d_dbTable)
			.append(" having installation_date=max(installation_date)")
			.toString();
		List<NgasDisk> disks = executeQuery(query);
		// Returns null for an empty table, and the last row read when several share the latest
		// date.
		return disks.isEmpty() ? null : disks.get(disks.size()-1);
	}

	/**
	 * Inserts only the non-null fields; validation runs before any SQL is built.
	 */
	public void save(NgasDisk entry) throws DAOException
	{
		NgasDisk.validate(entry);
        String query = new StringBuilder()
			.append("insert into ")
			.append(d_dbTable)
			.append(" ")
			.append(formatForInsert(entry))
			.toString();
		executeQuery(query);
	}

	/**
	 * Looks up the disk_id first and inserts only if no row matches; the lookup and the insert run
	 * as separate statements, each through executeQuery.
	 */
	public void saveIfNotFound(NgasDisk entry) throws DAOException
	{
		NgasDisk.validate(entry);
		if ( findByDiskId(entry.getDiskId()).size() == 0 )
		{
			save(entry);
		}
		else
			throw new DAOException(new StringBuilder()
				.append("Record for disk_id=")
				.append(entry.getDiskId())
				.append(" is already in the database")
				.toString());
	}

	/**
	 * Rewrites the row matched by disk_id with the set clause from formatForUpdate, so null fields
	 * other than host_id keep their stored values.
	 */
	public void update(NgasDisk entry) throws DAOException
	{
		NgasDisk.validate(entry);
        String query = new StringBuilder()
			.append("update ")
			.append(d_dbTable)
			.append(" ")
			.append(formatForUpdate(entry))
			.append(" where disk_id='")
			.append(escapeSql(entry.getDiskId()))
			.append("'")
			.toString();
		executeQuery(query);
	}

	/**
	 * Removes every row whose disk_id matches the entry's; the other fields are not used in the
	 * statement.
	 */
	public void delete(NgasDisk entry) throws DAOException
	{
		NgasDisk.validate(entry);
		String query = new StringBuilder()
			.append("delete from ")
			.append(d_dbTable)
			.append(" where disk_id='")
			.append(escapeSql(entry.getDiskId()))
			.append("'")
			.toString();
		executeQuery(query);
	}

	/**
	 * Runs any statement, including insert, update and delete, and maps whatever result set comes
	 * back; connection errors are rethrown as DAOException with the same message.
	 */
	private List<NgasDisk> executeQuery(String query) throws DAOException
	{
		try
		{
			List<NgasDisk> res = null;
			if ( d_connection == null )
			{
				Connection conn = SybaseConnectionService.getConnection(d_dbUrl, d_dbUsername, d_dbPassword);
				try
				{
					res = toNgasDiskList(SybaseConnectionService.executeStatement(conn, query));
				}
				finally
				{
					SybaseConnectionService.closeConnection(conn);
				}
			}
			else
			{
				res = toNgasDiskList(SybaseConnectionService.executeStatement(d_connection, query));
			}
			return res;
		}
		catch (ConnectionServiceException e)
		{
			throw new DAOException(e.getMessage());
		}
	}

	// Doubles single quotes so a value can be placed inside a quoted SQL literal.
	private static String escapeSql(String value)
	{
		// Null passes through unchanged. For example, O'Neil becomes O''Neil, which the database
		// reads back as O'Neil inside quotes.
		if ( value == null )
			return null;
		return value.replace("'", "''");
	}



	/**
	 * Copies each row into a new NgasDisk by column name, in result order. With standard JDBC,
	 * getShort, getInt and getFloat return 0 for SQL NULL, so those fields can never be null after
	 * a read.
	 */
	public static List<NgasDisk> toNgasDiskList(ResultSet rs) throws DAOException
	{
		List<NgasDisk> res = new ArrayList<NgasDisk>();
		try
		{
			while ( rs.next() )
			{
				NgasDisk disk = new NgasDisk();
				disk.setDiskId(rs.getString("disk_id"));
				disk.setArchive(rs.getString("archive"));
				disk.setInstallationDate(rs.getDate("installation_date"));
				disk.setType(rs.getString("type"));
				disk.setManufacturer(rs.getString("manufacturer"));
				disk.setLogicalName(rs.getString("logical_name"));
				disk.setHostId(rs.getString("host_id"));
				disk.setSlotId(rs.getString("slot_id"));
				disk.setMounted(rs.getShort("mounted"));
				disk.setMountPoint(rs.getString("mount_point"));
				disk.setNumberOfFiles(rs.getInt("number_of_files"));
				disk.setAvailableMb(rs.getInt("available_mb"));
				disk.setBytesStored(rs.getBigDecimal("bytes_stored"));
				disk.setCompleted(rs.getShort("completed"));
				disk.setCompletionDate(rs.getDate("completion_date"));
				disk.setChecksum(rs.getString("checksum"));
				disk.setTotalDiskWriteTime(rs.getFloat("total_disk_write_time"));
				disk.setLastCheck(rs.getDate("last_check"));
				disk.setLastHostId(rs.getString("last_host_id"));
				res.add(disk);
			}
			return res;
		}
		catch (SQLException e)
		{
			throw new DAOException(e.getMessage());
		}
		catch (NullPointerException nullException)
		{}
		// A null result set throws NullPointerException at rs.next(), which is caught, so the
		// caller gets the rows read so far, an empty list in that case.
		return res;
	}

	/**
	 * Builds " set col=value, ..." from the non-null fields, with strings escaped and quoted,
	 * dates quoted in their toString form and numbers left bare. For example, disk_id d1 and
	 * mounted 1 with all else null give " set disk_id='d1', host_id=null, mounted=1".
	 */
	public static String formatForUpdate(NgasDisk disk) {
		String res = "";
		if ( disk.getDiskId() != null )
			res += " set disk_id='" + escapeSql(disk.getDiskId()) + "'";
		if ( disk.getArchive() != null )
			res += ", archive='" + escapeSql(disk.getArchive()) + "'";
		if ( disk.getInstallationDate() != null )
			res += ", installation_date='" + disk.getInstallationDate() + "'";
		if ( disk.getType() != null )
			res += ", type='" + escapeSql(disk.getType()) + "'";
		if ( disk.getManufacturer() != null )
			res += ", manufacturer='" + escapeSql(disk.getManufacturer()) + "'";
		if ( disk.getLogicalName() != null )
			res += ", logical_name='" + escapeSql(disk.getLogicalName()) + "'";
		// Unlike the other fields, a null host id is written as an explicit null, so an update
		// clears the stored host.
		if ( disk.getHostId() != null )
			res += ", host_id='" + escapeSql(disk.getHostId()) + "'";
		else
			res += ", host_id=null";
		if ( disk.getSlotId() != null )
			res += ", slot_id='" + escapeSql(disk.getSlotId()) + "'";
		if ( disk.getMounted() != null )
			res += ", mounted=" + disk.getMounted();
		if ( disk.getMountPoint() != null )
			res += ", mount_point='" + escapeSql(disk.getMountPoint()) + "'";
		if ( disk.getNumberOfFiles() != null )
			res += ", number_of_files=" + disk.getNumberOfFiles();
		if ( disk.getAvailableMb() != null )
			res += ", available_mb=" + disk.getAvailableMb();
		if ( disk.getBytesStored() != null )
			res += ", bytes_stored=" + disk.getBytesStored();
		if ( disk.getCompleted() != null )
			res += ", completed=" + disk.getCompleted();
		if ( disk.getCompletionDate() != null )
			res += ", completion_date='" + disk.getCompletionDate() + "'";
		if ( disk.getChecksum() != null )
			res += ", checksum='" + escapeSql(disk.getChecksum()) + "'";
		if ( disk.getTotalDiskWriteTime() != null )
			res += ", total_disk_write_time=" + disk.getTotalDiskWriteTime();
		if ( disk.getLastCheck() != null )
			res += ", last_check='" + disk.getLastCheck() + "'";
		if ( disk.getLastHostId() != null )
			res += ", last_host_id='" + escapeSql(disk.getLastHostId()) + "'";
		return res;
	}

	/**
	 * Builds parallel column and value lists, adding a column only when its value is non-null so
	 * both lists stay aligned. For example, disk_id d1 and available_mb 500 give "(disk_id,
	 * available_mb) values ('d1', 500)".
	 */
	public static String formatForInsert(NgasDisk disk) {
		String first = "(";
		String second = "(";
		if ( disk.getDiskId() != null )
		{
			first += "disk_id";
			second += "'" + escapeSql(disk.getDiskId()) + "'";
		}
		if ( disk.getArchive() != null )
		{
			first += ", archive";
			second += ", '" + escapeSql(disk.getArchive()) + "'";
		}
		if ( disk.getInstallationDate() != null )
		{
			first += ", installation_date";
			second += ", '" + disk.getInstallationDate() + "'";
		}
		if ( disk.getType() != null )
		{
			first += ", type";
			second += ", '" + escapeSql(disk.getType()) + "'";
		}
		if ( disk.getManufacturer() != null )
		{
			first += ", manufacturer";
			second += ", '" + escapeSql(disk.getManufacturer()) + "'";
		}
		if ( disk.getLogicalName() != null )
		{
			first += ", logical_name";
			second += ", '" + escapeSql(disk.getLogicalName()) + "'";
		}
		if ( disk.getHostId() != null )
		{
			first += ", host_id";
			second += ", '" + escapeSql(disk.getHostId()) + "'";
		}
		if ( disk.getSlotId() != null )
		{
			first += ", slot_id";
			second += ", '" + escapeSql(disk.getSlotId()) + "'";
		}
		if ( disk.getMounted() != null )
		{
			first += ", mounted";
			second += ", " + disk.getMounted();
		}
		if ( disk.getMountPoint() != null )
		{
			first += ", mount_point";
			second += ", '" + escapeSql(disk.getMountPoint()) + "'";
		}
		if ( disk.getNumberOfFiles() != null )
		{
			first += ", number_of_files";
			second += ", " + disk.getNumberOfFiles();
		}
		if ( disk.getAvailableMb() != null )
		{
			first += ", available_mb";
			second += ", " + disk.getAvailableMb();
		}
		if ( disk.getBytesStored() != null )
		{
			first += ", bytes_stored";
			second += ", " + disk.getBytesStored();
		}
		if ( disk.getCompleted() != null )
		{
			first += ", completed";
			second += ", " + disk.getCompleted();
		}
		if ( disk.getCompletionDate() != null )
		{
			first += ", completion_date";
			second += ", '" + disk.getCompletionDate() + "'";
		}
		if ( disk.getChecksum() != null )
		{
			first += ", checksum";
			second += ", '" + escapeSql(disk.getChecksum()) + "'";
		}
		if ( disk.getTotalDiskWriteTime() != null )
		{
			first += ", total_disk_write_time";
			second += ", " + disk.getTotalDiskWriteTime();
		}
		if ( disk.getLastCheck() != null )
		{
			first += ", last_check";
			second += ", '" + disk.getLastCheck() + "'";
		}
		if ( disk.getLastHostId() != null )
		{
			first += ", last_host_id";
			second += ", '" + escapeSql(disk.getLastHostId()) + "'";
		}
		// Both lists are closed together, so each column keeps the same position as its value.
		first += ")";
		second += ")";
		return first + " values " + second;
	}


	/**
	 * Demonstration run: looks up one disk, updates another by disk_id with a partly filled
	 * record, then reads it back by logical name, printing each record or the error message.
	 */
	public static void main(String args[])
	{
		BasicConfigurator.configure();
		NgasDiskDAO dao = new NgasDiskDAOSyb("dbhost.example:6789", "ngas", "<db-password>", "ngastst1..ngas_disks", null);
		try
		{
			List<NgasDisk> found = dao.findByDiskId("tmp-NGAS_ngasdev3-Volume3-Rep-6");
			for (NgasDisk d : found)
			{
				System.out.println(d.toString());
			}
			NgasDisk disk = new NgasDisk();
			disk.setDiskId("test-disk-01");
			disk.setArchive("TEST");
			// java.sql.Date prints as yyyy-mm-dd, which is the form the builders place inside
			// quotes.
			disk.setInstallationDate(Date.valueOf("2000-01-01"));
			disk.setType("");
			disk.setLogicalName("USB-000001");
			disk.setNumberOfFiles(10);
			disk.setAvailableMb(80000);
			disk.setBytesStored(BigDecimal.valueOf(2000000000));
			disk.setCompleted(Integer.valueOf(0).shortValue());
			// Uses update rather than save, so nothing is written unless a row with this disk_id
			// already exists.
			dao.update(disk);
			List<NgasDisk> disks = dao.findByLogicalName("USB-000001");
			for (NgasDisk d : disks)
			{
				System.out.println(d.toString());
			}
		}
		catch (DAOException e)
		{
			System.out.println(e.getMessage());
		}
	}



}
