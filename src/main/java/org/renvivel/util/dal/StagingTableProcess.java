package org.renvivel.util.dal;

/**
 * Interface that wraps the generic logic for operations on {@link java.sql.ResultSet} objects, so that 
 * the same logic can be reused across different tables of the same database. 
 * 
 *
 */
public interface StagingTableProcess {
	
	/**
	 * Returns the symbolic process identifier used to look up the active staging table.
	 * 
	 * @return The process Id.
	 */
	public String getProcessId();
	
	/**
	 * Sets the active staging table. it is up to the developer to actually set the associated 
	 * {@link java.sql.ResultSet} of this table into the class, in the process() method. 
	 * 
	 * @param table The fully qualified name of the currently active STAGE table.
	 */
	public void setActiveTable(String table);		

	/**
	 * Post-process evaluation of the underlying staging table. 
	 * 
	 * @return boolean flag indicating whether the operation was successful or not.
	 */
	public boolean process() throws DAOException;
	
}
