package org.renvivel.util.dal;

import java.util.List;

public interface NgasFileSafeDAO {
    
    /**
     * It updates the database entry identified by the filed_id and file_version of the given file object.
     * 
     * @param ngasFile  ngas file object that represents the file to be updated.
     * @throws DAOException
     */
    public void update(NgasFileSafe ngasFile) throws DAOException;

    /**
     * It deletes the data in database corresponding to the file_id and file_version of the given NgasFile.
     * 
     * @param ngasFile  ngas file object that represents the file to be removed.
     * @throws DAOException
     */
    public void delete(NgasFileSafe ngasFile) throws DAOException;

    /**
     * It saves the given object into the database.
     * 
     * @param ngasFile  the file to be saved to the database.
     * @throws DAOException
     */
    public void save(NgasFileSafe ngasFile) throws DAOException;

    /**
     * It saves the given file object into the database only if there is not already an entry for the
     * disk_id and file_id reported in the given NGAS file object. File version is NOT considered in
     * this case.
     * 
     * @param ngasFile  the file to be saved.
     * @return true if already present in the database, false if a new entry has been created.
     * @throws DAOException
     */
    public boolean saveIfNotFound(NgasFileSafe ngasFile) throws DAOException;

    /**
     * It returns a list containing ALL the files stored in the database.
     * 
     * @return the files stored in the NGAS database. It might be empty if no files are stored. 
     * @throws DAOException
     */
    public List<NgasFileSafe> findAll() throws DAOException;


    /**
     * It returns a list of NGAS files that match the given file_id and file_version.
     * 
     * @param fileId   identifier of the file.
     * @param fileVersion  version of the file.
     * @return the list of files found in the NGAS database.
     * @throws DAOException
     */
    public List<NgasFileSafe> findByFileIdAndVersion(String fileId, Integer fileVersion) throws DAOException;
    
    /**
     * It find the list of files that match the given file_id. If no file verison was given, it
     * will try to find a match for file version 1.
     * 
     * @param fileId   identifier of the file.
     * @return the list of files found in the NGAS database.
     * @throws DAOException
     */
    public List<NgasFileSafe> findByFileId(String fileId) throws DAOException;
    
    /**
     * It find the list of files that match the given file_id. Information regarding the file
     * version will not be considered.
     * 
     * @param fileId   identifier of the file.
     * @return the list of files found in the NGAS database.
     * @throws DAOException
     */
    public List<NgasFileSafe> findByFileIdIgnoreVersion(String fileId) throws DAOException;

}
