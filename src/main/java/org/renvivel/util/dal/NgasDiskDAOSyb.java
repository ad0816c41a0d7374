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
	private Connection d_connection = null;

	public NgasDiskDAOSyb(String dbUrl, String dbUsername, String dbPassword, String dbTable, String dbFilesTable)
	{
		d_dbUrl = dbUrl;
		d_dbUsername = dbUsername;
		d_dbPassword = dbPassword;
		d_dbTable = dbTable;
		d_dbFilesTable = dbFilesTable;
	}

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

	public NgasDisk findLastEntry() throws DAOException
	{
		String query = new StringBuilder()
			.append("select * from ")
			.append(d_dbTable)
			.append(" having installation_date=max(installation_date)")
			.toString();
		List<NgasDisk> disks = executeQuery(query);
		return disks.isEmpty() ? null : disks.get(disks.size()-1);
	}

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
		if ( value == null )
			return null;
		return value.replace("'", "''");
	}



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
		return res;
	}

	public static String formatForUpdate(NgasDisk disk) {
		String res = "";
		if ( disk.getDiskId() != null )
			res += new StringBuilder().append(" set disk_id='").append(escapeSql(disk.getDiskId())).append("'").toString();
		if ( disk.getArchive() != null )
			res += new StringBuilder().append(", archive='").append(escapeSql(disk.getArchive())).append("'").toString();
		if ( disk.getInstallationDate() != null )
			res += new StringBuilder().append(", installation_date='").append(disk.getInstallationDate()).append("'").toString();
		if ( disk.getType() != null )
			res += new StringBuilder().append(", type='").append(escapeSql(disk.getType())).append("'").toString();
		if ( disk.getManufacturer() != null )
			res += new StringBuilder().append(", manufacturer='").append(escapeSql(disk.getManufacturer())).append("'").toString();
		if ( disk.getLogicalName() != null )
			res += new StringBuilder().append(", logical_name='").append(escapeSql(disk.getLogicalName())).append("'").toString();
		if ( disk.getHostId() != null )
			res += new StringBuilder().append(", host_id='").append(escapeSql(disk.getHostId())).append("'").toString();
		else
			res += new StringBuilder().append(", host_id=null").toString();
		if ( disk.getSlotId() != null )
			res += new StringBuilder().append(", slot_id='").append(escapeSql(disk.getSlotId())).append("'").toString();
		if ( disk.getMounted() != null )
			res += new StringBuilder().append(", mounted=").append(disk.getMounted()).toString();
		if ( disk.getMountPoint() != null )
			res += new StringBuilder().append(", mount_point='").append(escapeSql(disk.getMountPoint())).append("'").toString();
		if ( disk.getNumberOfFiles() != null )
			res += new StringBuilder().append(", number_of_files=").append(disk.getNumberOfFiles()).toString();
		if ( disk.getAvailableMb() != null )
			res += new StringBuilder().append(", available_mb=").append(disk.getAvailableMb()).toString();
		if ( disk.getBytesStored() != null )
			res += new StringBuilder().append(", bytes_stored=").append(disk.getBytesStored()).toString();
		if ( disk.getCompleted() != null )
			res += new StringBuilder().append(", completed=").append(disk.getCompleted()).toString();
		if ( disk.getCompletionDate() != null )
			res += new StringBuilder().append(", completion_date='").append(disk.getCompletionDate()).append("'").toString();
		if ( disk.getChecksum() != null )
			res += new StringBuilder().append(", checksum='").append(escapeSql(disk.getChecksum())).append("'").toString();
		if ( disk.getTotalDiskWriteTime() != null )
			res += new StringBuilder().append(", total_disk_write_time=").append(disk.getTotalDiskWriteTime()).toString();
		if ( disk.getLastCheck() != null )
			res += new StringBuilder().append(", last_check='").append(disk.getLastCheck()).append("'").toString();
		if ( disk.getLastHostId() != null )
			res += new StringBuilder().append(", last_host_id='").append(escapeSql(disk.getLastHostId())).append("'").toString();
		return res;
	}

	public static String formatForInsert(NgasDisk disk) {
		String first = "(";
		String second = "(";
		if ( disk.getDiskId() != null )
		{
			first += new StringBuilder().append("disk_id").toString();
			second += new StringBuilder().append("'").append(escapeSql(disk.getDiskId())).append("'").toString();
		}
		if ( disk.getArchive() != null )
		{
			first += new StringBuilder().append(", archive").toString();
			second += new StringBuilder().append(", '").append(escapeSql(disk.getArchive())).append("'").toString();
		}
		if ( disk.getInstallationDate() != null )
		{
			first += new StringBuilder().append(", installation_date").toString();
			second += new StringBuilder().append(", '").append(disk.getInstallationDate()).append("'").toString();
		}
		if ( disk.getType() != null )
		{
			first += new StringBuilder().append(", type").toString();
			second += new StringBuilder().append(", '").append(escapeSql(disk.getType())).append("'").toString();
		}
		if ( disk.getManufacturer() != null )
		{
			first += new StringBuilder().append(", manufacturer").toString();
			second += new StringBuilder().append(", '").append(escapeSql(disk.getManufacturer())).append("'").toString();
		}
		if ( disk.getLogicalName() != null )
		{
			first += new StringBuilder().append(", logical_name").toString();
			second += new StringBuilder().append(", '").append(escapeSql(disk.getLogicalName())).append("'").toString();
		}
		if ( disk.getHostId() != null )
		{
			first += new StringBuilder().append(", host_id").toString();
			second += new StringBuilder().append(", '").append(escapeSql(disk.getHostId())).append("'").toString();
		}
		if ( disk.getSlotId() != null )
		{
			first += new StringBuilder().append(", slot_id").toString();
			second += new StringBuilder().append(", '").append(escapeSql(disk.getSlotId())).append("'").toString();
		}
		if ( disk.getMounted() != null )
		{
			first += new StringBuilder().append(", mounted").toString();
			second += new StringBuilder().append(", ").append(disk.getMounted()).toString();
		}
		if ( disk.getMountPoint() != null )
		{
			first += new StringBuilder().append(", mount_point").toString();
			second += new StringBuilder().append(", '").append(escapeSql(disk.getMountPoint())).append("'").toString();
		}
		if ( disk.getNumberOfFiles() != null )
		{
			first += new StringBuilder().append(", number_of_files").toString();
			second += new StringBuilder().append(", ").append(disk.getNumberOfFiles()).toString();
		}
		if ( disk.getAvailableMb() != null )
		{
			first += new StringBuilder().append(", available_mb").toString();
			second += new StringBuilder().append(", ").append(disk.getAvailableMb()).toString();
		}
		if ( disk.getBytesStored() != null )
		{
			first += new StringBuilder().append(", bytes_stored").toString();
			second += new StringBuilder().append(", ").append(disk.getBytesStored()).toString();
		}
		if ( disk.getCompleted() != null )
		{
			first += new StringBuilder().append(", completed").toString();
			second += new StringBuilder().append(", ").append(disk.getCompleted()).toString();
		}
		if ( disk.getCompletionDate() != null )
		{
			first += new StringBuilder().append(", completion_date").toString();
			second += new StringBuilder().append(", '").append(disk.getCompletionDate()).append("'").toString();
		}
		if ( disk.getChecksum() != null )
		{
			first += new StringBuilder().append(", checksum").toString();
			second += new StringBuilder().append(", '").append(escapeSql(disk.getChecksum())).append("'").toString();
		}
		if ( disk.getTotalDiskWriteTime() != null )
		{
			first += new StringBuilder().append(", total_disk_write_time").toString();
			second += new StringBuilder().append(", ").append(disk.getTotalDiskWriteTime()).toString();
		}
		if ( disk.getLastCheck() != null )
		{
			first += new StringBuilder().append(", last_check").toString();
			second += new StringBuilder().append(", '").append(disk.getLastCheck()).append("'").toString();
		}
		if ( disk.getLastHostId() != null )
		{
			first += new StringBuilder().append(", last_host_id").toString();
			second += new StringBuilder().append(", '").append(escapeSql(disk.getLastHostId())).append("'").toString();
		}
		first += new StringBuilder().append(")").toString();
		second += new StringBuilder().append(")").toString();
		return new StringBuilder().append(first).append(" values ").append(second).toString();
	}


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
			disk.setInstallationDate(Date.valueOf("2000-01-01"));
			disk.setType("");
			disk.setLogicalName("USB-000001");
			disk.setNumberOfFiles(10);
			disk.setAvailableMb(80000);
			disk.setBytesStored(BigDecimal.valueOf(2000000000));
			disk.setCompleted(Integer.valueOf(0).shortValue());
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
