/*
 * Stores and reads ReplicationRequest rows in a Sybase table by building SQL text from the
 * request's fields and running it through SybaseConnectionService. Each public operation builds
 * one statement and passes it to executeQuery, which also turns any returned rows back into
 * ReplicationRequest objects via toReplicationRequestList. Insert, update and delete call
 * ReplicationRequest.validate first, so file_id and submitter_id are non-null before any SQL is
 * built. Text values go through escape before being embedded; dates use the service's shared
 * dateFormat.
 */
package org.renvivel.util.dal;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class ReplicationRequestDAOSyb implements ReplicationRequestDAO {

    static final Logger logger = Logger.getLogger(ReplicationRequestDAOSyb.class);
    
    /**
     * These names serve both as SQL column names in the built statements and as labels when
     * reading the ResultSet, so renaming one changes both.
     */
    private static String FILEID_KW         = "file_id";
    private static String FILEVERSION_KW    = "file_version";	  
    private static String DISKID_KW         = "disk_id";		  
    private static String SUBMITTERID_KW    = "submitter_id";		  
    private static String SUBMISSIONTIME_KW = "submission_time";      
    private static String PRIORITY_KW       = "priority";
    private static String STATUSID_KW       = "status_id";	
    private static String MESSAGE_KW        = "message";    
    private static String LASTUPDATETIME_KW = "last_update_time";        
    
    private String d_dbUrl = null;
    private String d_dbUsername = null;
    private String d_dbPassword = null;
    private String d_dbTable = null;
    /**
     * While null, executeQuery opens a new connection for each statement and closes it afterwards.
     */
    private Connection d_connection = null;

    public ReplicationRequestDAOSyb(String dbUrl, String dbUsername, String dbPassword, String dbTable) {
        d_dbUrl = dbUrl;
        d_dbUsername = dbUsername;
        d_dbPassword = dbPassword;
        d_dbTable = dbTable;        
    }        

    @Override
    public void delete(ReplicationRequest disk) throws DAOException {
        // Rows are matched on file_id alone, so every row sharing that file id is deleted.
        ReplicationRequest.validate(disk);
        String query = "delete from "+d_dbTable+" where "+FILEID_KW+"='"+escape(disk.getFileId())+"'";
        executeQuery(query);
    }
    
    @Override
	public List<ReplicationRequest> findByStatus(ReplicationRequest.Status status) throws DAOException {
        // The enum code is written as a number, e.g. READY gives "status_id= 3"; newest
        // submissions come first.
        String query = "SELECT * from "+d_dbTable+" WHERE "+ STATUSID_KW + "= "+ status.getCode()
        		+ " ORDER BY " + SUBMISSIONTIME_KW + " DESC";
        return executeQuery(query);
    }

    @Override
    public void insert(ReplicationRequest disk) throws DAOException {
        ReplicationRequest.validate(disk);
        // formatForInsert returns "(columns) values (values)", so this becomes "insert into table
        // (…) values (…)".
        String query = "insert into "+d_dbTable +" "+formatForInsert(disk);
        executeQuery(query);
    }

    @Override
    public void update(ReplicationRequest disk) throws DAOException  {
        ReplicationRequest.validate(disk);
        // formatForUpdate starts with " set file_id=…", which is present because validate passed;
        // as with delete, all rows with that file_id receive the new values.
        String query = "update "+d_dbTable+" "+formatForUpdate(disk)+" where "+FILEID_KW+"='"+escape(disk.getFileId())+"'";
        executeQuery(query);
    }

    /**
     * Builds one ReplicationRequest per row, reading each column by its label.
     */
    public static List<ReplicationRequest> toReplicationRequestList(ResultSet rs) throws DAOException {
        List<ReplicationRequest> res = new ArrayList<ReplicationRequest>();        
        
        try {
            while (rs.next()) {
           	
            	ReplicationRequest rr = new  ReplicationRequest();
            	rr.setFileId(rs.getString(FILEID_KW));     
            	// ResultSet.getInt returns 0 for SQL NULL, so a missing file_version (and likewise
            	// priority) arrives as 0, not null.
            	rr.setFileVersion(rs.getInt(FILEVERSION_KW));
            	rr.setDiskId(rs.getString(DISKID_KW));
            	rr.setSubmitterId(rs.getString(SUBMITTERID_KW));     
            	rr.setSubmissionTime(toDate(rs.getTimestamp(SUBMISSIONTIME_KW)));
            	rr.setPriority(rs.getInt(PRIORITY_KW));
            	rr.setStatusId(ReplicationRequest.Status.get(rs.getInt(STATUSID_KW)));        
            	rr.setLastUpdateTime(toDate(rs.getTimestamp(LASTUPDATETIME_KW)));  
            	rr.setMessage(rs.getString(MESSAGE_KW));
            	
                res.add(rr);
            } 
            
        } catch (SQLException e) {
            // Only the message of the SQLException is kept in the DAOException.
            throw new DAOException(e.getMessage());
        } catch (NullPointerException e) {
            // Returns the rows collected before the exception, which is an empty list when there
            // is no ResultSet at all.
            return res; // null return events have no result set
        }
        
        return res;
    }

    /**
     * All DAO operations funnel here; writes ignore the returned list. Every failure, of any type,
     * is rethrown as a DAOException carrying only the original message.
     */
    private List<ReplicationRequest> executeQuery(String query) throws DAOException {
        try {
            List<ReplicationRequest> res = null;
            if (d_connection == null) {
                Connection conn = org.renvivel.util.dal.SybaseConnectionService.getConnection(d_dbUrl, d_dbUsername, d_dbPassword);
                try {
                    res = toReplicationRequestList(org.renvivel.util.dal.SybaseConnectionService.executeStatement(conn, query));
                } finally {
                    // Closing in finally frees the connection even when mapping fails; the list is
                    // fully built before this runs.
                    org.renvivel.util.dal.SybaseConnectionService.closeConnection(conn);
                }
            } else {
                res = toReplicationRequestList(org.renvivel.util.dal.SybaseConnectionService.executeStatement(d_connection, query));                
            }
            return res;
        } catch (ConnectionServiceException e) {
            throw new DAOException(e.getMessage());
        } catch (IllegalArgumentException e) { 
            throw new DAOException(e.getMessage());
        } catch (Throwable e) {
            logger.warn("ReplicationRequestDAOSyb::executeQuery - unexpected exception");
            throw new DAOException(e.getMessage());
        }
    }

    // keeps the time of day, which ResultSet.getDate drops
    private static java.sql.Date toDate(Timestamp time) {
        // Copies the milliseconds, so 14:30:05 on a given day stays 14:30:05.
        return time == null ? null : new java.sql.Date(time.getTime());
    }

    // doubles single quotes so the value can be embedded in an SQL string literal
    private static String escape(String value) {
        // "O'Brien" becomes "O''Brien". Callers pass only values already checked for null.
        return value.replace("'", "''");
    }

    /**
     * Each clause after file_id begins with ", ", so the result is valid SQL only when file_id is
     * set. Example: fileId "a", priority 2, status READY gives " set file_id='a', priority =2,
     * status_id=3". Null fields are left unchanged in the row.
     */
    public static String formatForUpdate(ReplicationRequest rr) {
        String res="";
        if (rr.getFileId() != null) {
            res += " set file_id='"+escape(rr.getFileId())+"'";
        }
        if (rr.getFileVersion() != null) {
            res += ", file_version="+rr.getFileVersion();
        }        
        if (rr.getDiskId() != null) {
            res += ", disk_id ='"+escape(rr.getDiskId())+"'";
        }
        if (rr.getSubmitterId() != null) {
            res += ", submitter_id ='"+escape(rr.getSubmitterId())+"'";
        }
        if (rr.getSubmissionTime() != null) {
            // Dates become quoted string literals in the service's shared format.
            res += ", submission_time ='"+SybaseConnectionService.dateFormat.format(rr.getSubmissionTime())+"'";
        }
        if (rr.getPriority() != null) {
            res += ", priority ="+rr.getPriority();
        }
        if (rr.getStatusId() != null) {
            // The numeric code is stored, e.g. ERROR is written as -1.
            res += ", status_id="+rr.getStatusId().getCode();
        }
        if (rr.getLastUpdateTime() != null) {
            res += ", last_update_time ='"+SybaseConnectionService.dateFormat.format(rr.getLastUpdateTime())+"'";
        }
        if (rr.getMessage() != null) {
            res += ", message ='"+escape(rr.getMessage())+"'";
        }

        return res;
    }
    
   /**
    * Null fields are left out of both the column and value lists, which stay aligned. Example:
    * fileId "a", submitterId "u" gives "(file_id, submitter_id) values ('a', 'u')".
    */
   public static String formatForInsert(ReplicationRequest rr) {
       String first="(";
       String second="(";
       if (rr.getFileId() != null) {
           first += "file_id";
           second += "'"+escape(rr.getFileId())+"'";
       }
       if (rr.getFileVersion() != null) {
           first += ", file_version";
           second += ", "+rr.getFileVersion();
       }
       if (rr.getDiskId() != null) {
           first += ", disk_id";
           second += ", '"+escape(rr.getDiskId())+"'";
       }
       if (rr.getSubmitterId() != null) {
           first += ", submitter_id";
           second += ", '"+escape(rr.getSubmitterId())+"'";
       }
       if (rr.getSubmissionTime() != null) {
           first += ", submission_time";
           second += ", '"+SybaseConnectionService.dateFormat.format(rr.getSubmissionTime())+"'";
       }
       if (rr.getPriority() != null) {
           first += ", priority";
           second += ", "+rr.getPriority();
       }
       if (rr.getStatusId() != null) {
           first += ", status_id";
           second += ", "+rr.getStatusId().getCode();
       }
       if (rr.getLastUpdateTime() != null) {
           first += ", last_update_time";
           second += ", '"+SybaseConnectionService.dateFormat.format(rr.getLastUpdateTime())+"'";
       }       
       if (rr.getMessage() != null) {
           first += ", message";
           second += ", '" + escape(rr.getMessage()) + "'";
       }       
       first += ")";
       second += ")";
       return first+" values "+second;
   }
}
