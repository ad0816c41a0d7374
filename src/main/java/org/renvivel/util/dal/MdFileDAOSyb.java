package org.renvivel.util.dal;

import java.sql.Connection;

import org.apache.log4j.Logger;

/**
 * Implementation for a Sybase database of the MdFileDAO interface.
 */
public class MdFileDAOSyb implements MdFileDAO {  
	static final Logger logger = Logger.getLogger(MdFileDAOSyb.class);
    
    private String d_dbUrl = null;
    private String d_dbUsername = null;
    private String d_dbPassword = null;
    private String d_dbTable = null;
    /**
     * When set, every query runs on this shared connection, which this class never closes.
     */
    private Connection d_connection = null;

    
    /**
     * Constructor opening its own connection for each query
     * @param dbUrl
     * @param dbUsername
     * @param dbPassword
     * @param dbTable
     */
    public MdFileDAOSyb(
    		String dbUrl,
    		String dbUsername,
    		String dbPassword, 
    		String dbTable)
    {
		d_dbUrl = dbUrl;
		d_dbUsername = dbUsername;
		d_dbPassword = dbPassword;
		d_dbTable = dbTable;
    }

    /**
     * Constructor to be used when the connection has to be shared between objects
     * @param connection The connection that will be used
     * @param dbTable  The name of the mdFiles table
     * @param dbFilesTable not used
     */
    public MdFileDAOSyb(
    		Connection connection,
    		String dbTable,
    		String dbFilesTable)
    {
		// Only the connection and table are kept; the URL and credentials stay null.
		d_connection = connection;
		d_dbTable = dbTable;
    }

    public int deleteByDiskNameAndFileId(String name, String fileId) throws DAOException {
    	String query = 
    		"delete from " + d_dbTable +
    		" where " + "diskname='" + quote(name) + "'"+
    		" and file_id = '" + quote(fileId) + "'";
		// Returns the number of rows deleted, zero when nothing matches.
		return executeQuery(query);
	}

    /**
     * Escape single quotes so the value can be used inside a quoted SQL literal.
     * A null value is kept as null.
     */
    private static String quote(String value) {
    	// Doubling each quote keeps it inside the literal: a'b becomes a''b.
    	return value == null ? null : value.replace("'", "''");
    }
    
    private int executeQuery(String query) 
    throws DAOException
    {
	    try {
	    	int res;
	    	// Without a shared connection, a fresh one is opened and closed for this single
	    	// statement.
	    	if (d_connection == null) {
	    		Connection conn = 
	    			SybaseConnectionService.getConnection(
	    				d_dbUrl, d_dbUsername, d_dbPassword
	    			);
	    		try {
	    			res = SybaseConnectionService.executeUpdateStatement(
	    					conn, query
	    			);
	    		} finally {
	    			SybaseConnectionService.closeConnection(conn);
	    		}
	    	} else {
	    		// The shared connection is left open and its commit mode untouched, so the caller
	    		// decides when the delete is committed.
	    		res = SybaseConnectionService.executeUpdateStatement(
	    				d_connection, query
	    		);
	    	}
	    	return res;
	    } 
		catch (ConnectionServiceException e) 
		{
        	throw new DAOException(e.getMessage());
		}
    }


  /**
   * Module test of deleteByDiskNameAndFileId
   *
   * @param args
   */
  public static void main(String[] args) {
	  MdFileDAO dao = 
		  new MdFileDAOSyb(
			"dbhost.example:6789",		  
			"frameingest",
			"<password>",
			"tempdb..mdfiles"
	      );
	  try {
		  dao.deleteByDiskNameAndFileId("diskname","file_id");
	  } catch (DAOException e) {
		  System.out.println(e.getMessage());
	  }
  }
}
