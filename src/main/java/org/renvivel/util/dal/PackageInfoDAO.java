package org.renvivel.util.dal;

public interface PackageInfoDAO {
    /** Inserts the pkg the pkg info table without checking
     * if it is in there or not
     * @param pkg package to insert
     * @throws DAOException If insert fails
     */
    public void insert(PackageInfo pkg) throws DAOException;

    /** Inserts the pkg the pkg info table only if it is not in there already
     * @param pkg package to insert
     * @throws DAOException If insert fails
     */
    public void insertIfNotFound(PackageInfo pkg) throws DAOException;

    /** Delete the package
     * @param pkg package to be deleted
     * @throws DAOException  If the delete fails
     */
    public void delete(PackageInfo pkg) throws DAOException;

    /** Finds a package based on run id and instrument
     * @param runId run id
     * @param instrument instrument
     * @return package info record
     * @throws DAOException if search fails
     */
    public PackageInfo find(String runId, String instrument) throws DAOException;

    /** Gets the ID associated to a package, or a newly generated ID if the package is not in the table yet
     * @param runId runID
     * @param instrument instrument
     * @return package ID
     * @throws DAOException If any of the DB operations fails
     */
    public Integer getPackageId(String runId, String instrument) throws DAOException;
}
