/*
 * Stores report blobs for packages in a Sybase table, keyed by package ID and file URL. Lookups
 * and deletes build SQL text with the URL escaped into a quoted literal and run it through
 * SybaseConnectionService. Insert and update bind the report bytes as a stream parameter of a
 * prepared statement, so only the blob travels as a parameter. insertOrUpdate picks between them
 * by first calling find for the same key, and both find methods turn the binary column back into a
 * byte array with readAll.
 */
package org.renvivel.util.dal;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/** This class allows to access package reports on sybase.
 * 
 */
public class PackageReportsDAOSyb implements PackageReportsDAO {
    static final Logger logger = Logger.getLogger(PackageReportsDAOSyb.class);

    private final static String classLogName = "PackageReportsDAOSyb";
    public static final String PACKAGEID_KW = "pkg_id";
    public static final String FILEURL_KW = "file_url";
    /**
     * Binary column holding the report content; it is the only value bound as a statement
     * parameter rather than written into the SQL text.
     */
    public static final String REPORT_KW = "report";

    private Connection d_connection = null;
    private String d_dbTable = null;
    
    
    public PackageReportsDAOSyb(Connection conn, String dbTable) throws DAOException {
        d_connection = conn;
        d_dbTable = dbTable;
    }

    /** Doubles single quotes so the value can be embedded in a SQL string literal
     * @param value value to escape, may be null
     * @return escaped value, or null if value is null
     */
    private static String escape(String value) {
        // For example a URL containing it's becomes it''s, which Sybase reads back as one quote
        // inside the quoted literal.
        return value == null ? null : value.replace("'", "''");
    }
    
    /**{@inheritDoc}
     * @throws DAOException The delete operation fails on Sybase
     */
    @Override
    public void delete(PackageReport report) throws DAOException {
        String query = "DELETE FROM " + d_dbTable;
        // The package ID is written unquoted as a number; together with the URL it identifies the
        // single report to remove.
        query += " WHERE " + PACKAGEID_KW + "=" + report.getPackageId();
        query += " AND " + FILEURL_KW + "='" + escape(report.getFileUrl()) + "'";
        try {
            SybaseConnectionService.executeStatement(d_connection, query);
        } catch(ConnectionServiceException e) {
            throw new DAOException(e.getMessage());
        }        
    }

    /**{@inheritDoc}
     * @throws DAOException The delete operation fails on Sybase
     */
    @Override
    public void delete(List<PackageReport> reports) throws DAOException {
        // Each report is deleted in its own statement; the first failure stops the loop, and
        // reports before it have already been sent.
        for (PackageReport report : reports) {
            delete(report);
        }
    }

     /**{@inheritDoc}
     * @throws DAOException The find operation fails on Sybase
     */
    @Override
    public PackageReport find(Integer pkgId, String url) throws DAOException {
        String query = "SELECT * FROM " + d_dbTable;
        query += " WHERE " + PACKAGEID_KW + "=" + pkgId;
        query += " AND " + FILEURL_KW + "='" + escape(url) + "'";
        ResultSet rs = null;
        try {
            rs = SybaseConnectionService.executeStatement(d_connection, query);
            PackageReport report = null;
            // Only the first matching row is read, and null is returned when none matches, which
            // insertOrUpdate relies on.
            if(rs.next()) {
                report = new PackageReport();
                report.setPackageId(rs.getInt(PACKAGEID_KW));
                report.setFileUrl(rs.getString(FILEURL_KW));
                // The whole blob is read into memory by readAll before the row is returned.
                report.setReport(readAll(rs.getBinaryStream(REPORT_KW)));
            }
            return report;            
        } catch(ConnectionServiceException e) {
            throw new DAOException(e.getMessage());
        } catch(SQLException e) {
            throw new DAOException(e.getMessage());
        }  catch (IOException e) {
            throw new DAOException(e.getMessage());
        } finally {
            // Closes the result set on every exit, including after a failed read.
            SybaseConnectionService.closeResultSet(rs);
        }
    }  

    /**{@inheritDoc}
     * @throws DAOException The insert operation fails on Sybase
     */
    @Override
    public void insert(PackageReport report) throws DAOException {
        String columns = "(" + PACKAGEID_KW + "," + FILEURL_KW + "," + REPORT_KW + ")";
        // The URL is embedded as an escaped literal and the report takes the only placeholder, so
        // parameter index 1 below is the blob.
        String values = "(" + report.getPackageId() + ",'" + escape(report.getFileUrl()) + "', ? )";
        String query = "INSERT INTO " + d_dbTable + " " + columns + " VALUES " + values;
        try (PreparedStatement stmt = d_connection.prepareStatement(query)) {
            InputStream binaryStream = new ByteArrayInputStream(report.getReport());
            // The report must be non-null; its length tells the driver how many bytes to send, for
            // example 2048 for a 2048-byte report.
            stmt.setBinaryStream(1, binaryStream, report.getReport().length);
            
            stmt.execute();
            binaryStream.close();
        } catch(SQLException e) {
            throw new DAOException(e.getMessage());
        } catch (FileNotFoundException e) {
            throw new DAOException(e.getMessage());
        } catch (IOException e) {
            throw new DAOException(e.getMessage());
        }        
    }
    
    /** {@inheritDoc}
     * @throws DAOException The insert or update operation fails on Sybase
     */
    @Override
    public void insertOrUpdate(PackageReport report) throws DAOException {
        // Existence is decided by find on the same package ID and URL; a non-null result means a
        // row exists and update rewrites its blob.
        if(find(report.getPackageId(), report.getFileUrl()) == null) {
            // Must insert
            insert(report);
        } else {
            // Must update
            update(report);
        }            
    }

    /**{@inheritDoc}
     * @throws DAOException The update operation fails on Sybase
     */
    @Override
    public void update(PackageReport report) throws DAOException {
        // Only the report column changes; package ID and URL stay as the key in the WHERE clause,
        // and if no row matches the update changes nothing without raising an error.
        String query = "UPDATE " + d_dbTable + " SET " + REPORT_KW;
        query += " = ? WHERE ";
        query += PACKAGEID_KW + "=" + report.getPackageId() + " AND ";
        query += FILEURL_KW + "='" +  escape(report.getFileUrl()) + "'";
        
        try (PreparedStatement stmt = d_connection.prepareStatement(query)) {
            InputStream binaryStream = new ByteArrayInputStream(report.getReport());
            stmt.setBinaryStream(1, binaryStream, report.getReport().length);
           
            stmt.execute();
            binaryStream.close();
            
        } catch(SQLException e) {
            throw new DAOException(e.getMessage());
        } catch (FileNotFoundException e) {
            throw new DAOException(e.getMessage());
        } catch (IOException e) {
            throw new DAOException(e.getMessage());
        }                
    }

    /** {@inheritDoc}
     * @throws DAOException The find operation fails on Sybase
     */
    @Override
    public List<PackageReport> find(Integer pkgId) throws DAOException {
        String query = "SELECT * FROM " + d_dbTable;
        query += " WHERE " + PACKAGEID_KW + "=" + pkgId;        
        List<PackageReport> result = new  ArrayList<PackageReport> ();
        try {
            ResultSet rs = SybaseConnectionService.executeStatement(d_connection, query);
            // An empty list is returned when the package has no reports.
            while(rs.next()) {
                PackageReport report = new PackageReport();
                report.setPackageId(rs.getInt(PACKAGEID_KW));
                report.setFileUrl(rs.getString(FILEURL_KW));
                report.setReport(readAll(rs.getBinaryStream(REPORT_KW)));
                result.add(report);
            }
            return result;            
        } catch(ConnectionServiceException e) {
            throw new DAOException(e.getMessage());
        } catch(SQLException e) {
            throw new DAOException(e.getMessage());
        }  catch (IOException e) {
            throw new DAOException(e.getMessage());
        }        
    }

    /**
     * Copies a stream into a byte array in 1024-byte chunks until read returns -1; a 2500-byte
     * stream is read as 1024, 1024 and 452 bytes, giving a 2500-byte array. The stream is left
     * open for the caller, and a null stream, as JDBC returns for an SQL NULL column, makes the
     * first read throw NullPointerException.
     */
    public static byte[] readAll(InputStream inputStream) throws IOException {
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int len;
        while ((len=inputStream.read(buffer)) >= 0) {
            bout.write(buffer, 0, len);
        }
        return bout.toByteArray();
    }

}
