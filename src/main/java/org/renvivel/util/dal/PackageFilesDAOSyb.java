package org.renvivel.util.dal;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/** This class allows to access package file data model on sybase.
 * 
 */
public class PackageFilesDAOSyb implements PackageFilesDAO {
    static final Logger logger = Logger.getLogger(PackageFilesDAOSyb.class);

    private final static String classLogName = "PackageFilesDAOSyb";
    public static final String PACKAGEID_KW = "pkg_id";
    public static final String INGESTIONDATE_KW = "ingestion_date";
    public static final String ACQUISITIONDATE_KW = "acquisition_date";
    public static final String FILENAME_KW = "file_name";
    public static final String FILEID_KW = "file_id";
    public static final String FILEPATH_KW = "file_path";
    public static final String FILETYPE_KW = "file_type";
    public static final String LASTMODDATE_KW = "last_mod_date";
    public static final String QUALITYFLAG_KW = "quality_flag";
    public static final String DPID_KW = "dp_id";
    
    /**
     * The main connection and table serve every method except addHotflyData, which reads from the
     * dbcm pair. That pair stays null unless the four-argument constructor is used.
     */
    private Connection d_connection = null;
    private String d_dbTable = null;
    private Connection d_dbcmConnection = null;
    private String d_dbcmDbTable = null;
    
    
    public PackageFilesDAOSyb(Connection conn, String dbTable) throws DAOException {
        d_connection = conn;
        d_dbTable = dbTable;
    }
    
    public PackageFilesDAOSyb(Connection conn, String dbTable, Connection dbcmConn, String dbcmDbTable) 
        throws DAOException {
        // Delegates so the main connection and table are set the same way in both constructors.
        // Only the extra dbcm pair is added here.
        this(conn, dbTable);
        d_dbcmConnection = dbcmConn;
        d_dbcmDbTable = dbcmDbTable;
    }

    /** Doubles single quotes so the value can be embedded in a SQL string literal
     * @param value value to escape, may be null
     * @return escaped value, or null if value is null
     */
    private static String escape(String value) {
        return value == null ? null : value.replace("'", "''");
    }

    /** Quotes a value as a SQL string literal
     * @param value value to quote, may be null
     * @return the quoted value, or the SQL null if value is null
     */
    private static String literal(Object value) {
        // A null value becomes the bare word null, so the column receives SQL NULL rather than the
        // text "null". Other values are written through toString, so O'Hara becomes 'O''Hara'.
        return value == null ? "null" : "'" + escape(value.toString()) + "'";
    }

    /**{@inheritDoc}
     * @throws DAOException The delete operation fails on Sybase
     */
    @Override
    public void delete(List<PackageFile> files) throws DAOException {
        List<String> statements = new ArrayList<String>();
        for (PackageFile file : files) {
            String query = "DELETE FROM " + d_dbTable;
            // The package id is numeric and goes in unquoted. The path and name must both match
            // for a row to be deleted.
            query += " WHERE " + PACKAGEID_KW + "=" + file.getPackageId();
            query += " AND " + FILEPATH_KW + "='" + escape(file.getFilePath()) + "'";
            query += " AND " + FILENAME_KW + "='" + escape(file.getFileName()) + "'";
            statements.add(query);
        }
        try {
            // All deletes are sent together through one batched call rather than one statement at
            // a time.
            SybaseConnectionService.executeBatchedStatement(d_connection, statements);
        } catch(ConnectionServiceException e) {
            throw new DAOException(e.getMessage());
        }
    }

    /**{@inheritDoc}
     * @throws DAOException The find operation fails on Sybase
     */
    @Override
    public List<PackageFile> find(Integer pkg_id, Timestamp start, Timestamp stop) 
        throws DAOException {
        String query = "SELECT * FROM " + d_dbTable;
        query += " WHERE " + PACKAGEID_KW + " = " + pkg_id;
        // Dates are given as seconds since the epoch
        query += " AND " + ACQUISITIONDATE_KW + " BETWEEN dateadd(ss, "; 
        // getTime is in milliseconds. Multiplying by 0.001 and casting to long drops the fraction,
        // so 1500 ms becomes 1 second. The seconds are then added to the epoch date. BETWEEN
        // includes both bounds. start and stop must not be null.
        query += ((long)(start.getTime() * 0.001)) + ", '01 Jan 1970') "; 
        query += " AND dateadd(ss, "; 
        query += ((long)(stop.getTime() * 0.001)) + ", '01 Jan 1970') ";
        
        try {
            ResultSet rs = SybaseConnectionService.executeStatement(d_connection, query);
            List<PackageFile> files = new ArrayList<PackageFile>();
            while(rs.next()) {
                PackageFile file = new PackageFile();
                file.setPackageId(rs.getInt(PACKAGEID_KW));
                file.setIngestionDate(rs.getTimestamp(INGESTIONDATE_KW));
                file.setAcquisitionDate(rs.getTimestamp(ACQUISITIONDATE_KW));
                file.setFileName(rs.getString(FILENAME_KW));
                file.setFileId(rs.getString(FILEID_KW));
                file.setFilePath(rs.getString(FILEPATH_KW));
                file.setFileType(PackageFile.Type.get(rs.getString(FILETYPE_KW)));
                files.add(file);
            }
            SybaseConnectionService.closeResultSet(rs);
            return files;
        } catch(SQLException e) {
            throw new DAOException(e.getMessage());
        } catch(ConnectionServiceException e) {
            throw new DAOException(e.getMessage());
        }
    }

    /**{@inheritDoc}
     * @throws DAOException The find operation fails on Sybase
     */
    @Override
    public List<PackageFile> find(List<PackageFile> files) throws DAOException {
        // Files are searched in chunks of 100
        List<PackageFile> res = new ArrayList<PackageFile>();
        // Runs size/100 + 1 times. For 250 files the ranges are 0-100, 100-200 and 200-250. For
        // 200 files the third pass has start == stop and is skipped. An empty list sends no query
        // and returns an empty list.
        for(int i=0; i <= (files.size()/100); i++) {
            int start = i * 100;
            int stop = Math.min((i+1)*100, files.size());
            if(start == stop)
                continue;
            res.addAll(find(files, start, stop));
        }
        return res;
    }
    
    /** Searches file records in the range startIdx - stopIdx, performing an OR query on the full path
     *  Assumes startIdx < stopIdx and no out of bound access
     * @param files Files to search
     * @param startIdx start index of the first file
     * @param stopIdx stop index of the last file: all files between startIdx and stopIdx are searched
     * @return List of PackageFile found, can be empty if no files are found
     * @throws DAOException The find operation fails on Sybase
     */
    private List<PackageFile> find(List<PackageFile> files, int startIdx, int stopIdx) 
        throws DAOException {
        String query = "SELECT * FROM " + d_dbTable + " WHERE ";
        for (int i=startIdx; i < stopIdx; i++) {
                    PackageFile file = files.get(i);
                    query += " ( " +  PACKAGEID_KW + " =  " + file.getPackageId();
                    // Matches the path and name columns joined together against path + name joined
                    // together, with no separator. A path of "/a/" and a name of "b" therefore
                    // match "/a/b".
                    query += " AND " + FILEPATH_KW + " + " + FILENAME_KW + " = '"; 
                    query += escape(file.getFilePath()) + "' + '";
                    query += escape(file.getFileName()) + "') OR ";
        }
        // Drops the trailing " OR " (4 characters) left by the last loop pass. The range must hold
        // at least one file, or this would cut into the "WHERE " text.
        query = query.substring(0, query.length() -4);
        try {
            ResultSet rs = SybaseConnectionService.executeStatement(d_connection, query);
            List<PackageFile> res = new ArrayList<PackageFile>();
            while(rs.next()) {
                PackageFile file = new PackageFile();
                file.setPackageId(rs.getInt(PACKAGEID_KW));
                file.setIngestionDate(rs.getTimestamp(INGESTIONDATE_KW));
                file.setAcquisitionDate(rs.getTimestamp(ACQUISITIONDATE_KW));
                file.setFileName(rs.getString(FILENAME_KW));
                file.setFileId(rs.getString(FILEID_KW));
                file.setFilePath(rs.getString(FILEPATH_KW));
                file.setFileType(PackageFile.Type.get(rs.getString(FILETYPE_KW)));
                res.add(file);
            }
            SybaseConnectionService.closeResultSet(rs);
            return res;
        } catch(SQLException e) {
            throw new DAOException(e.getMessage());
        } catch(ConnectionServiceException e) {
            throw new DAOException(e.getMessage());
        }
        
    }
    
    /** {@inheritDoc}
     * 
     * @throws DAOException The insert operation fails on Sybase
     */
    @Override
    public void insert(List<PackageFile> files) throws DAOException {
        List<String> statements = new ArrayList<String>();
        for (PackageFile file : files) {
            String columns = "(" + PACKAGEID_KW + "," + INGESTIONDATE_KW + "," + 
            ACQUISITIONDATE_KW + "," + FILENAME_KW + "," + FILEID_KW + "," + 
            FILETYPE_KW + "," + FILEPATH_KW + ")";
                        
            String values = "(" + file.getPackageId() + "," + literal(file.getIngestionDate()) + "," +
                literal(file.getAcquisitionDate()) + "," + literal(file.getFileName()) + "," + literal(file.getFileId()) + "," +
                literal(file.getFileType()) + "," + literal(file.getFilePath()) + ")";
            String query = "INSERT INTO " + d_dbTable + " " + columns + " VALUES " + values;
            statements.add(query);
        }
        
        try {
            SybaseConnectionService.executeBatchedStatement(d_connection, statements);
        } catch(ConnectionServiceException e) {
            throw new DAOException(e.getMessage());
        }
    }
    
    /**This method inserts records only if they do not exist in the database
     * 
     * @throws DAOException The insert if not found operation fails on Sybase
     */
    @Override
    public void insertIfNotFound(List<PackageFile> files) throws DAOException {
        // The records returned are new objects built from rows. Exclusion below therefore depends
        // on PackageFile.equals matching them against the caller's objects.
        List<PackageFile> notToInsert = find(files);
        List<PackageFile> toInsert = new ArrayList<PackageFile>();
        for(PackageFile f : files) {
            if(!notToInsert.contains(f)) {
                // The platform file separator is used only to build this log message.
                logger.info("Inserting [" + f.getFilePath() + System.getProperty("file.separator")  +
                    f.getFileName() + "]");
                toInsert.add(f);
            }
        } 
        insert(toInsert);
    }

    /** {@inheritDoc}
     * 
     * @throws DAOException The find by QC filename operation fails on Sybase
     */
    @Override
    public boolean findByQCFilename(Integer pkgId, String filePath, String qcFilename)
            throws DAOException {
        String query = "SELECT * FROM " + d_dbTable + " WHERE ";
        query += PACKAGEID_KW + " =  " + pkgId;
        query += " AND " + FILEPATH_KW + " = " + " '" + escape(filePath) + "'";
        query += " AND " + FILENAME_KW + " =  '" + escape(qcFilename) + "'";

        try {
            ResultSet rs = SybaseConnectionService.executeStatement(d_connection, query);
            try {
                // Only existence matters. Any matching row gives true, however many there are.
                if (!rs.next()) {
                    return false;
                }else{
                    return true;
                }
            } finally {
                SybaseConnectionService.closeResultSet(rs);
            }
        } catch(SQLException e) {
            throw new DAOException(e.getMessage());
        } catch(ConnectionServiceException e) {
            throw new DAOException(e.getMessage());
        }        
        
    }        

    /**  {@inheritDoc}
     * @throws DAOException The addHotflyData operation fails on Sybase
     */        
    @Override
    public int addHotflyData(PackageFile file) throws DAOException {        
        // Returns -1 when no row has this dp_id and 0 when at least one does. If several rows
        // match, the values of the last row read stay on file.
        int retStatus = -1;
        
        String query = "select " + DPID_KW + "," + INGESTIONDATE_KW + "," + LASTMODDATE_KW + "," + QUALITYFLAG_KW + " from " + d_dbcmDbTable + " where " +
                        DPID_KW + "=\'" + escape(file.getFileId())+ "\'";
        try {
            ResultSet rs = SybaseConnectionService.executeStatement(d_dbcmConnection, query);
            while(rs.next()) {                              
                // These dates are read with getDate, unlike the package file dates, which use
                // getTimestamp.
                file.setKeyRepIngestionDate(rs.getDate(INGESTIONDATE_KW));
                file.setKeyRepLastModificationDate(rs.getDate(LASTMODDATE_KW));
                file.setKeyRepQualityFlag(rs.getInt(QUALITYFLAG_KW));
                retStatus = 0;
            }                
            SybaseConnectionService.closeResultSet(rs);
        } catch(ConnectionServiceException e) {
            throw new DAOException(e.getMessage());
        } catch(SQLException e) {
            throw new DAOException(e.getMessage());
        }
       return retStatus;
    }

}
