package org.renvivel.util.dal;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.log4j.Logger;

/**
* A DAO (Data Access Object) class to deal with the dataproducts table.
* It implements a few queries on this table 
*/
public class DataProductsDAOSyb implements DataProductsDAO {  
	static final Logger logger = Logger.getLogger(DataProductsDAOSyb.class);
    
	private static final String classLogName = "DataProductsDAOSyb";

	// Fields in the dataproducts table of interest here
	public static final String CDBFILE_KW = "cdbfile";	
	public static final String DPID_KW = "dp_id";

    private String d_dbUrl = null;
    private String d_dbUsername = null;
    private String d_dbPassword = null;
    private String d_dbTable = null;

    
    /**
     * Constructor
     * @param dbUrl
     * @param dbUsername
     * @param dbPassword
     * @param dbTable
     */
    public DataProductsDAOSyb(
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
	 * Retrieve the fitsfile corresponding to this dp_id from the dp table
	 * 
	 * @param dpId
	 * @return the corresponding cdbfile
	 * @throws DAOException
	 */
	public String getCdbFile(String dpId) throws DAOException {
			// The dp_id is embedded as a quoted literal, so it goes through quote first; the table
			// name is used as given.
			String query = 
				"SELECT "+ CDBFILE_KW + 
				" FROM " + d_dbTable +
				" WHERE " + DPID_KW + "='" + quote(dpId) + "'";
			// Yields null when no row has this dp_id.
			return executeQuery(query,CDBFILE_KW);
	}
	
	/**
	 * Retrieve the dpid corresponding to this cdbfile from the dp table
	 * 
	 * @param cdbfile
	 * @return the corresponding dp_id
	 * @throws DAOException
	 */
	public String getDpId(String cdbfile) throws DAOException {
		String query = 
		"SELECT " + DPID_KW + 
		" FROM " + d_dbTable +
		" WHERE " + CDBFILE_KW + "='" + quote(cdbfile) + "'";
		return executeQuery(query,DPID_KW);
	}

	/**
	 * Check whether the given dp_id is present in the dp table.
	 * @param dpId
	 * @return true if the dp_id is found, false otherwise
	 * @throws DAOException
	 */
	public boolean findDpId(String dpId) throws DAOException {
		String query = 
			"SELECT " + DPID_KW + 
			" FROM " + d_dbTable +
			" WHERE " + DPID_KW + "='" + quote(dpId) + "'";
		// Null here means no row matched.
		String dpIdF = executeQuery(query,DPID_KW);
		if (dpIdF != null)
			return true;
		return false;
	}

	/**
	 * Escape single quotes so the value can be used inside a quoted SQL literal.
	 * A null value is kept as null.
	 */
	private static String quote(String value) {
		// Doubling each quote keeps it inside the literal: a'b becomes a''b.
		return value == null ? null : value.replace("'", "''");
	}
	
	  /**
	   * Execute query and return the value associated to the specified field
	   * 
	   * @param query
	   * @param field
	   * @return
	   * @throws DAOException
	   */
	  private String executeQuery(String query, String field) 
	      throws DAOException
	  {
	    try {
	      Connection conn =
	        SybaseConnectionService.getConnection(
	            d_dbUrl, d_dbUsername, d_dbPassword);
	      try {
	        ResultSet rs =
	          SybaseConnectionService.executeStatement(conn, query);
	        String result = null;
	        // Only the first row is read. Further matches are ignored, and no match leaves result
	        // null.
	        if (rs.next()) { // Move to the first row
	          result = rs.getString(field);
	        }
	        // The value is read before the result set and connection are closed, and the finally
	        // block closes the connection even when the query fails.
	        SybaseConnectionService.closeResultSet(rs);
	        return result;
	      } finally {
	        SybaseConnectionService.closeConnection(conn);
	      }
	    } catch (ConnectionServiceException e) {
	        // Only the message is kept; both failure kinds reach callers as DAOException.
	        throw new DAOException(e.getMessage());
	    } catch (SQLException e) {
	        throw new DAOException(e.getMessage());
	    }
	  }	


  public static void main(String[] args) {
  }
}
