package org.renvivel.util.dal;

import java.sql.SQLException;

/**
 * Interface for running a post-process operation on the active staging table.
 * 
 *
 */
public interface StagingTableWriter {

	/**
	 * Runs the post-process operation on the active staging table.
	 * If it completes correctly, it returns "true", otherwise "false". In case of a disconnection
	 * or connection timeout, it throws exception. 
	 * 
	 */
	public boolean process() throws DAOException, SQLException;
}
