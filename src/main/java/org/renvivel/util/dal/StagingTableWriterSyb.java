package org.renvivel.util.dal;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.log4j.Logger;

/**
 * Stage Table writer implementation for Sybase servers.
 * The name of the active staging table is read from the given table and passed to the
 * StagingTableProcess, whose post-process operation runs inside a transaction.
 * 
 *
 */
public class StagingTableWriterSyb implements StagingTableWriter {
    
    private final static Logger logger = Logger.getLogger(StagingTableWriterSyb.class);
    
    private final String dbUrl;
    private final String dbUsername;
    private final String dbPassword;
    private final String dbTable;
	private String stageTableField = "stagefeed_table";
	private String odsTableField = "odsfeed_table";
	private String procIdField = "ods_table";
	private StagingTableProcess stp;

	/**
	 * Creates a new StagingTableWriterSyb object.
	 * 
	 * @param dbUrl connection URL to the database.
	 * @param dbUsername username to the database.
	 * @param dbPassword password to the database.
	 * @param dbTable table holding the active staging table name per process.
	 * @param stp not null object that performs the post-process operation on the active staging table.
	 */
	public StagingTableWriterSyb(String dbUrl, String dbUsername, String dbPassword, String dbTable, 
			StagingTableProcess stp) {
		this.dbUrl = dbUrl;
		this.dbUsername = dbUsername;
		this.dbPassword = dbPassword;
		this.dbTable = dbTable;
		this.stp = stp;
	}

	

	@Override
	public boolean process() throws DAOException, SQLException {

		final String methodLogName = getClass().getName() + "::process() - ";
		
		Connection conn = null;
		try {
			logger.debug(methodLogName+"getting connection");
			conn = SybaseConnectionService.getConnection(dbUrl, dbUsername, dbPassword);
		} catch (IllegalArgumentException e) {
			throw new DAOException(e.getMessage());
		} catch (ConnectionServiceException e) {
			throw new DAOException(e.getMessage());
		}
		
		String procId = stp.getProcessId();
		boolean res = false;
			
		try {
			
			logger.debug(methodLogName+"start transaction");
			conn.setAutoCommit(false);
			
			// look up the active staging table for this process
			String query = "SELECT "+stageTableField+" FROM "+dbTable+" HOLDLOCK WHERE "+procIdField+" = '"
					+String.valueOf(procId).replace("'", "''")+"'";
			ResultSet rs = SybaseConnectionService.executeStatement(conn, query);
			if(!rs.next()) {
				logger.debug(methodLogName+"rollback transaction");
				conn.rollback();
				throw new DAOException("No table information found for process "+procId);
			}
			
			// set name of active table in stp class before operation 
			String activeTable = rs.getString(stageTableField); 
			stp.setActiveTable(activeTable);
			
			logger.debug(methodLogName+"start procsessing");
			res = stp.process(); // here is done the post-process operation
			
			logger.debug(methodLogName+"commit transaction");
			conn.commit();
			
		} catch (ConnectionServiceException e) {
			
			logger.debug(methodLogName+"rollback transaction");
			conn.rollback();
			throw new DAOException(e.getMessage());
		
		} catch (SQLException e) {
			
			logger.debug(methodLogName+"rollback transaction");
			conn.rollback();
			throw new DAOException(e.getMessage());
			
		} finally {
			
			conn.close();
		}
		
		return res;
	}



	public String getStageTableField() {
		return stageTableField;
	}



	public void setStageTableField(String stageTableField) {
		this.stageTableField = stageTableField;
	}



	public String getOdsTableField() {
		return odsTableField;
	}



	public void setOdsTableField(String odsTableField) {
		this.odsTableField = odsTableField;
	}



	public String getProcIdField() {
		return procIdField;
	}



	public void setProcIdField(String procIdField) {
		this.procIdField = procIdField;
	}
	
	public static void main(String[] args) {
		
		StagingTableProcess btp = null;
		StagingTableWriter btw = new StagingTableWriterSyb("url", "username", "password", "table", btp);
		try {
			btw.process();
		} catch (DAOException e) {
			e.printStackTrace();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
	}

}
