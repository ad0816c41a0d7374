package org.renvivel.util.dal;

import java.sql.Connection;
import java.sql.SQLException;

import org.apache.log4j.Logger;

/**
 * This class implements the required services to ingest data into the database.
 * So far this encompasses only ingestion into the ngas_files table,
 * carried out in a transaction.
 * 
 */
public class FileIngestionService {
    static final Logger logger = Logger.getLogger(FileIngestionService.class);

    private static final String thisClass = "FileIngestionService";

    private String d_dbUrl = null;
    private String d_dbUsername = null;
    private String d_dbPassword = null;
    private String d_dbDiskTable = null;
    private String d_dbFileTable = null;

    /**
     * Constructor
     * 
     * @param dbUrl
     * @param dbUsername
     * @param dbPassword
     * @param dbDiskTable
     * @param dbFileTable
     */
    public FileIngestionService(String dbUrl, String dbUsername,
        String dbPassword, String dbDiskTable, String dbFileTable) {
        d_dbUrl = dbUrl;
        d_dbUsername = dbUsername;
        d_dbPassword = dbPassword;
        d_dbDiskTable = dbDiskTable;
        d_dbFileTable = dbFileTable;
    }
    /**
     * This method ingests the given file into the files table.
     * The ingestion is performed as a transaction, rolled back on failure.
     * 
     * @param file
     * @param disk
     * @throws DAOException
     */
    public void ingestIntoDb(NgasFile file, NgasDisk disk)
        throws DAOException {
        logger.trace("FileIngestionService::ingestionIntoDb()");
        Connection conn = null;
        try {
            // Create connection and start transaction
            conn = SybaseConnectionService.getConnection(
                    d_dbUrl, d_dbUsername, d_dbPassword
                );
            logger.debug("Creating file dao syb");
            // The DAO uses this same connection, so its statements fall inside the transaction
            // controlled here.
            NgasFileDAOSyb fileDAO = new NgasFileDAOSyb(conn, d_dbFileTable);
            // Auto-commit is switched off before the save so nothing is kept until the commit
            // below.
            conn.setAutoCommit(false);
            logger.debug("ingesting file " + file.getFileName());
            fileDAO.save(file);
            conn.commit();
            logger.debug("Transaction committed");
        } catch (ConnectionServiceException e) {
            throw new DAOException(e.getMessage());
        } catch (SQLException e) {
            try {
                // A failed rollback is only logged, so the caller still gets the original SQL
                // error.
                conn.rollback();
            } catch (SQLException ex) {
                logger.error("FileIngestionService::ingestIntoDb() - cannot roll back: " + ex.getMessage());
            }
            throw new DAOException(e.getMessage());
        } catch (DAOException e) {
            try {
                // Roll back first, then rethrow with the file and disk ids added. If the rollback
                // fails, its error is thrown instead.
                conn.rollback();
                String message = 
                    "Error while ingesting file " + file.getFileId() + " on disk " + 
                    disk.getDiskId() + ": " + e.getMessage(); 
                throw new DAOException (message);
            } catch (SQLException ex) {
                throw new DAOException(ex.getMessage());
            }
        }
        finally {
            if (conn != null) {

                try {
                    try {
                        // Auto-commit is restored before closing, and the inner finally closes the
                        // connection even if that restore fails.
                        conn.setAutoCommit(true);
                    } finally {
                        SybaseConnectionService.closeConnection(conn);
                    }
                } catch (ConnectionServiceException ex) {
                    // An exception thrown here replaces any exception already leaving the method.
                    throw new DAOException(ex.getMessage());
                } catch (SQLException ex) {
                    throw new DAOException(ex.getMessage());
                }
            }
        }
    }
}
