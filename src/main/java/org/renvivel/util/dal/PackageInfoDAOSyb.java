/*
 * Maps package records (run id, instrument, association data, status) to one Sybase table and
 * draws new package IDs from a stored procedure. Each query is built as SQL text, with string
 * values passed through escape and placed between single quotes, and run through
 * SybaseConnectionService on the connection given at construction. find is the lookup the other
 * methods build on: getPackageId returns the stored ID when find matches and only otherwise calls
 * the procedure, and insertIfNotFound inserts only when find returns null.
 */
package org.renvivel.util.dal;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import org.apache.log4j.Logger;

/** This class allows to access the package info data model on sybase.
 */
public class PackageInfoDAOSyb implements PackageInfoDAO {
    static final Logger logger = Logger.getLogger(PackageInfoDAOSyb.class);

    private final static String classLogName = "PackageInfoDAOSyb";
    public static final String PACKAGEID_KW = "pkg_id";
    public static final String RUNID_KW = "run_id";
    /**
     * Column name used exactly as given, both in the WHERE clause of find and in the column list
     * of insert, so all three must agree with the table.
     */
    public static final String INSTRUMENT_KW = "instrume";
    public static final String ASSOCIATIONDATA_KW = "assoc_data";
    public static final String STATUS_KW = "pkg_status";

    private Connection d_connection = null;
    private String d_dbTable = null;
    /**
     * Name of the stored procedure that getPackageId calls with one fixed string argument and one
     * integer output parameter to obtain a new package ID.
     */
    private String d_idGenProcedure = null;


    public PackageInfoDAOSyb(Connection conn, String dbTable, String idGenProcedure) {
        d_connection = conn;
        d_dbTable = dbTable;
        d_idGenProcedure = idGenProcedure;
    }

    /** Doubles single quotes so the value can be embedded in a SQL string literal
     * @param value value to escape, may be null
     * @return escaped value, or null if value is null
     */
    private static String escape(String value) {
        // For example O'Neil becomes O''Neil, which Sybase reads back as a single quote inside the
        // quoted literal.
        return value == null ? null : value.replace("'", "''");
    }
    

    /** {@inheritDoc}
     * @throws DAOException The getID operation fails on Sybase
     */
    @Override
    public Integer getPackageId(String runId, String instrument) 
        throws DAOException {
        PackageInfo info;
        // An existing package keeps its stored ID; nothing is inserted on either path, so a caller
        // that receives a new ID must insert the package itself.
        if((info = find(runId, instrument)) != null)
            return info.getPackageId();
        // The new ID is returned through the output parameter of the procedure
        try {
            // Auto-commit makes the procedure call take effect as soon as it runs; the setting
            // stays on the shared connection for every later statement.
            d_connection.setAutoCommit(true);
            // try-with-resources closes the callable statement even when execute throws.
            try (CallableStatement cstmt = d_connection.prepareCall("{ call " + d_idGenProcedure + "(?,?)}")) {
                cstmt.setString(1, "PI_PACK");
                cstmt.registerOutParameter(2, Types.INTEGER);
                cstmt.execute();
                // The output value can only be read after execute, and only because index 2 was
                // registered as an INTEGER output parameter beforehand.
                return cstmt.getInt(2);
            }
        } catch (SQLException e) {
            throw new DAOException(e.getMessage());
        }
    }

    /** {@inheritDoc}
     * @throws DAOException The delete operation fails on Sybase
     */
    @Override
    public void delete(PackageInfo pkg) throws DAOException {
        String query = "DELETE FROM " + d_dbTable;
        // Matches on the package ID alone, so every row with that ID is removed regardless of run
        // id or instrument.
        query += " WHERE " + PACKAGEID_KW + " = " + pkg.getPackageId();
        try {
            SybaseConnectionService.executeStatement(d_connection, query);
        } catch(ConnectionServiceException e) {
            throw new DAOException(e.getMessage());
        }
    }

    /** {@inheritDoc}
     * @throws DAOException The find operation fails on Sybase
     */
    @Override
    public PackageInfo find(String run_id, String instrument) throws DAOException {
        String query = "SELECT * FROM " + d_dbTable;
        query += " WHERE " + RUNID_KW + " = '" + escape(run_id) + "'";
        query += " AND " + INSTRUMENT_KW + " = '" + escape(instrument) +"'";
        ResultSet rs = null;
        try {
            rs = SybaseConnectionService.executeStatement(d_connection, query);
            // Only the first matching row is read; any further rows with the same run id and
            // instrument are ignored.
            if(!rs.next())
                return null;
            else {
                PackageInfo result = new PackageInfo();
                result.setPackageId(rs.getInt(PACKAGEID_KW));
                result.setRunId(rs.getString(RUNID_KW));
                result.setInstrument(rs.getString(INSTRUMENT_KW));
                result.setAssocData(rs.getString(ASSOCIATIONDATA_KW));
                // valueOf accepts only the exact text OPEN or CLOSE, the form insert writes; any
                // other stored value throws IllegalArgumentException, which is not caught here and
                // escapes as an unchecked exception rather than a DAOException.
                result.setStatus(PackageInfo.Status.valueOf(rs.getString(STATUS_KW)));
                return result;
            }
        } catch(SQLException e) {
            throw new DAOException(e.getMessage());
        } catch(ConnectionServiceException e) {
            throw new DAOException(e.getMessage());
        } finally {
            // Runs on every exit, including the early return of null when no row matches.
            SybaseConnectionService.closeResultSet(rs);
        }
    }

    /** {@inheritDoc}
     * @throws DAOException The insert operation fails on Sybase
     */
    @Override
    public void insert(PackageInfo pkg) throws DAOException {
        String columns = "(", values = "(";
        columns += PACKAGEID_KW + "," + RUNID_KW + "," + INSTRUMENT_KW + "," + STATUS_KW;
        // The association column is listed only when a value exists, so a null value leaves it out
        // of the statement entirely; the values part below mirrors this check to keep columns and
        // values aligned.
        if(pkg.getAssocData() != null)
            columns += "," + ASSOCIATIONDATA_KW;
        columns += ")";
        values += pkg.getPackageId() + ",'" + escape(pkg.getRunId()) + "','" + escape(pkg.getInstrument()) + "',";
        // Status must be set, since toString on null throws; the stored enum name is what find
        // later parses with valueOf.
        values +=  "'" + pkg.getStatus().toString() + "'";
        if(pkg.getAssocData() != null)
            values += ",'" + escape(pkg.getAssocData()) + "'";
        values += ")";

        String query = "INSERT INTO " + d_dbTable + " " + columns + " VALUES " + values;

        try {
            SybaseConnectionService.executeStatement(d_connection, query);
        } catch(ConnectionServiceException e) {
            throw new DAOException(e.getMessage());
        }

    }

    /** {@inheritDoc}
     * @throws DAOException The insert-if-not-found operation fails on Sybase
     */
    @Override
    public void insertIfNotFound(PackageInfo pkg) throws DAOException {
        // Presence is judged by run id and instrument, not by package ID, matching how find looks
        // a package up.
        if(find(pkg.getRunId(), pkg.getInstrument()) != null) {
            logger.info("Package information already in the database");
        } else {
            logger.info("Ingesting package information");
            insert(pkg);
        }
        
    }


}
