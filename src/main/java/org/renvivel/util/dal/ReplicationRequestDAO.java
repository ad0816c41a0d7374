package org.renvivel.util.dal;

import java.util.List;

/**
 * Interface for managing generic data access object implementations for ReplicationRequest objects.
 * 
 */
public interface ReplicationRequestDAO {
    
    /**
     * Finds all ReplicationRequest objects with given status.
     * 
     * @param status to search for.
     * @return List of ReplicationRequest objects with given status.
     * @throws DAOException 
     */
    public List<ReplicationRequest> findByStatus(ReplicationRequest.Status status) throws DAOException;
    
    /**
     * Updates the given ReplicationRequest, requiring at least fileId and submitterId values to be not null.
     * 
     * @param disk ReplicationRequest to update.
     * @throws DAOException 
     */
    public void update(ReplicationRequest disk) throws DAOException;

    /**
     * Inserts the given ReplicationRequest. Request must have fileId and submitterId values to be not null.
     * 
     * @param disk ReplicationRequest to insert.
     * @throws DAOException 
     */
    public void insert(ReplicationRequest disk) throws DAOException;    

    /**
     * Deletes the given ReplicationRequest. Request must have fileId and submitterId values to be not null.
     * 
     * @param disk ReplicationRequest to delete.
     * @throws DAOException 
     */
    public void delete(ReplicationRequest disk) throws DAOException;        
}
