package org.renvivel.util.datatransfer;

import java.sql.Connection;
import java.sql.ResultSet;

import org.apache.log4j.Logger;
import org.renvivel.util.dal.ConnectionServiceException;

/**
 * Runs statements on one data base server for one user, through the
 * connection pools of {@link org.renvivel.util.dal.SybaseConnectionService}.
 */
public class SybaseConnectionService {

	static final Logger logger = Logger.getLogger(SybaseConnectionService.class);

	private String serverUrl;
	private String userName;
	private String userPassword;

	public SybaseConnectionService(String serverUrl, String userName, String userPassword) {
		this.serverUrl = serverUrl;
		this.userName = userName;
		this.userPassword = userPassword;
	}

	/**
	 * Executes a statement.
	 * 
	 * @param query
	 *            The SQL statement to execute.
	 * @param resultSet
	 *            Receives in its first element the result set of the statement, if any.
	 * @return true if the statement was executed, false if it failed.
	 */
	public boolean executeQuery(String query, ResultSet[] resultSet) {
		String logHead = "SybaseConnectionService::executeQuery() - ";
		Connection connection = null;
		try {
			connection = org.renvivel.util.dal.SybaseConnectionService.getConnection(serverUrl, userName, userPassword);
			resultSet[0] = org.renvivel.util.dal.SybaseConnectionService.executeStatement(connection, query);
			return true;
		} catch (ConnectionServiceException e) {
			logger.error(logHead + e.getMessage());
			return false;
		} finally {
			try {
				org.renvivel.util.dal.SybaseConnectionService.closeConnection(connection);
			} catch (ConnectionServiceException e) {
				logger.error(logHead + e.getMessage());
			}
		}
	}
}
