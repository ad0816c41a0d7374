/*
 * Declares the persistence operations on NgasFile records: saving, updating, deleting one record
 * or those matched by disk and file identifiers, finding records by those identifiers, and summing
 * size over disks, each able to throw DAOException.
 */
package org.renvivel.util.dal;

import java.util.List;

/**
 * The interface for NgasFile DAOs.
 */
public interface NgasFileDAO {
    int update(NgasFile file) throws DAOException;
    
    int delete(NgasFile file) throws DAOException;
    
    int deleteByDiskId(String diskId) throws DAOException;

    int deleteByDiskIdAndFileId(String diskId, String fileId) throws DAOException;
    
    void save(NgasFile file) throws DAOException;
    
    boolean saveIfNotFound(NgasFile file) throws DAOException;

    List<NgasFile> findAll() throws DAOException;
    
    /**
     * fileVersion is a boxed Integer, so callers can pass null.
     */
    List<NgasFile> find(String diskId, String fileId, Integer fileVersion) throws DAOException;

    List<NgasFile> findByFileId(String fileId) throws DAOException;
    
    NgasFile findMostRecentByFileId(String fileId) throws DAOException;
    
    /**
     * Takes several disk identifiers at once and returns a boxed Long.
     */
    Long getSize(List<String> disks) throws DAOException;
}
