package org.renvivel.util.dal;

import java.util.List;

public interface PackageReportsDAO {

    /** Inserts the report into table,assuming it' not into it already
     *
     * @param report package report to ingest
     * @throws DAOException if ingestion fails
     */
    public void insert(PackageReport report) throws DAOException;

    /** This methid insert or updates the report, depending on the status in the DB
     * @param report package report to inset
     * @throws DAOException  If any of the DB operations fails
     */
    public void insertOrUpdate(PackageReport report) throws DAOException;

    /** Updates the record
     *
     * @param report  package report to update
     * @throws DAOException  If update fails
     */
    public void update(PackageReport report) throws DAOException;

    /** Delete the report record
     * @param report report to be deleted
     * @throws DAOException  If the delete fails
     */
    public void delete(PackageReport report) throws DAOException;

    /** Delete reports
     * @param report reports to be deleted
     * @throws DAOException  If the delete fails
     */
    public void delete(List<PackageReport> report) throws DAOException;

    /** Finds a package record based on the full URL and the package ID
     *
     * @param pkgId package id
     * @param url file URL
     * @return package report record
     * @throws DAOException if search fails
     */
    public PackageReport find(Integer pkgId, String url) throws DAOException;

    /** Finds all reports records based on the the package ID
     *
     * @param pkgId package id
     * @return list of package report record
     * @throws DAOException if search fails
     */
    public List<PackageReport> find(Integer pkgId) throws DAOException;
}
