/*
 * Reads rows of a file table into NgasFileSafe objects that carry only file_id, ingestion_date and
 * file_version. The finders build a select statement with the file id's single quotes doubled and
 * pass it to executeQuery. executeQuery runs it on a fresh connection made from the stored url and
 * credentials and closed afterwards, or on the connection given to the constructor, which it
 * leaves open. findAll and every write method throw DAOException.
 */
package org.renvivel.util.dal;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class NgasFileSafeDAOSyb implements NgasFileSafeDAO{

    static final Logger logger = Logger.getLogger(NgasFileSafeDAOSyb.class);
    
    private String d_dbUrl = null;
    private String d_dbUsername = null;
    private String d_dbPassword = null;
    private String d_dbTable = null;
    /**
     * When null, each query opens and closes its own connection; when set, it is used as given and
     * never closed by this class.
     */
    private Connection d_connection = null;
    
    public NgasFileSafeDAOSyb(String dbUrl, String dbUsername, String dbPassword, String dbTable){
        d_dbUrl = dbUrl;
        d_dbUsername = dbUsername;
        d_dbPassword = dbPassword;
        d_dbTable = dbTable;
    }
    
    public NgasFileSafeDAOSyb(Connection connection, String dbTable){
        d_connection = connection;
        d_dbTable = dbTable;
    }
    
    @Override
    public void delete(NgasFileSafe ngasFile) throws DAOException {
        throw new DAOException("Method not implemented yet");
    }

    @Override
    public List<NgasFileSafe> findAll() throws DAOException {
        throw new DAOException("Method not implemented yet");
    }

    @Override
    public List<NgasFileSafe> findByFileIdAndVersion(String fileId, Integer version)
            throws DAOException {
        String query = new StringBuilder("select * from ")
        .append(d_dbTable)
        .append(" where ")
        .append("file_id='")
        .append(escapeSql(fileId))
        .append("' and ")
        .append("file_version=")
        .append(version)
        .toString();

        return executeQuery(query);
    }

    @Override
    public List<NgasFileSafe> findByFileId(String fileId) throws DAOException{
        // Version 1 is fixed here, so a file stored only as version 2 is not returned;
        // findByFileIdIgnoreVersion returns all versions.
        return findByFileIdAndVersion(fileId, 1);
    }

    @Override
    public List<NgasFileSafe> findByFileIdIgnoreVersion(String fileId) throws DAOException {
        String query = new StringBuilder("select * from ")
        .append(d_dbTable)
        .append(" where ")
        .append("file_id='")
        .append(escapeSql(fileId))
        .append("'")
        .toString();

        return executeQuery(query);
    }

    @Override
    public void save(NgasFileSafe ngasFile) throws DAOException {
        throw new DAOException("Method not implemented yet");
    }

    @Override
    public boolean saveIfNotFound(NgasFileSafe ngasFile) throws DAOException {
        throw new DAOException("Method not implemented yet");
    }

    @Override
    public void update(NgasFileSafe ngasFile) throws DAOException {
        throw new DAOException("Method not implemented yet");
    }

    /*
     * Private methods
     * 
     */

    /*
     * Doubles single quotes so that the value can be embedded in a quoted SQL literal.
     */
    private static String escapeSql(String value){
        // Example: O'Brien becomes O''Brien, so the quote stays inside the literal; null stays
        // null, and StringBuilder appends it as the text null.
        return value == null ? null : value.replace("'", "''");
    }

    private List<NgasFileSafe> executeQuery(String query) throws DAOException {
        
        try{
        
            List<NgasFileSafe> res = null;

            // The rows are copied into a list before the finally block closes the connection, so
            // the returned list does not depend on the closed result set.
            if (d_connection == null){
                Connection conn =  SybaseConnectionService.getConnection(d_dbUrl, d_dbUsername, d_dbPassword);
                try{
                    res = toNgasFileSafeList(SybaseConnectionService.executeStatement(conn, query));
                }finally{
                    SybaseConnectionService.closeConnection(conn);
                }
            }else{
             
                res = toNgasFileSafeList(SybaseConnectionService.executeStatement(d_connection, query));
            }

            return res;            
            
        }catch(ConnectionServiceException e){
            throw new DAOException(e.getMessage());
        }
        
    }

    public static List<NgasFileSafe> toNgasFileSafeList(ResultSet rs) throws DAOException{

        List<NgasFileSafe> res = new ArrayList<NgasFileSafe>();

        try{
        
            // Only three columns are copied from each row; the other columns are ignored.
            while(rs.next()){
                
                NgasFileSafe file = new NgasFileSafe();
                file.setFileId(rs.getString("file_id"));
                file.setIngestionDate(rs.getDate("ingestion_date"));
                file.setFileVersion(rs.getInt("file_version"));
                
                res.add(file);
            }
            
        }catch(SQLException e){
            throw new DAOException(e.getMessage());
        }catch(NullPointerException e){
            return res;
        }
        
        return res;
    }
    
    /*
     * DEBUG!
     */
    public static void main(String[] args) {
        
        // Runs both finders against a fixed host and table and prints each result, or the
        // DAOException message if a query fails.
        NgasFileSafeDAO dao = new NgasFileSafeDAOSyb("db.example:6789", "ngas", "<password>", "ngastst1..ngas_files_safe");
        
        try {
            for (NgasFileSafe f : dao.findByFileIdAndVersion("prova", 2)){
                System.out.println(f.toString());
            }
            for (NgasFileSafe f : dao.findByFileId("prova")){
                System.out.println(f.toString());
            }
        } catch (DAOException e) {
            System.out.println(e.getMessage());
        }
    }
}
