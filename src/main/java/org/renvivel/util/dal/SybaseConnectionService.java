package org.renvivel.util.dal;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Hashtable;
import java.util.List;

import org.apache.commons.dbcp.BasicDataSource;
import org.apache.log4j.Logger;

/**
 * Utility classes for I/O access to the Database server. Using the Apache
 * Commons we can have easily a pool of Database connections pools. Moreover,
 * the 'getConnection( )' methods introduced here only create connections with
 * auto committed transactions (no possibility to manage transactions).
 * 
 */

public class SybaseConnectionService {
	// Logger
	static final Logger logger = Logger.getLogger(SybaseConnectionService.class);
	// Formatter for the dates
	public final static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
	// List of connection pools
	private static Hashtable<String, BasicDataSource> dataSources = new Hashtable<String, BasicDataSource>();

	//
	// Constructor
	//

	// Utility class must have private constructor
	private SybaseConnectionService() {
	}

	//
	// Public static methods
	//
	/**
	 * Create a connection to a data base server for a given username. If a
	 * connection pool already exists for this pair connection/username then it
	 * is reused.
	 * 
	 * @param serverUrl
	 *            The data base server URL in format internet address (or IP
	 *            address):port:database.
	 * @param userName
	 *            The user's name
	 * @param userPassword
	 *            The user's password
	 * @return A connection to the data base server which is valid for the given
	 *         user.
	 * @throws IllegalArgumentException
	 *             If the parameters are null or empty.
	 * @throws ConnectionServiceException
	 *             If a connection could not be obtained
	 */
	public static Connection getConnection(String serverUrl, String userName, String userPassword)
			throws IllegalArgumentException, ConnectionServiceException {
		// Test arguments
		testStringArg(serverUrl, "The data base server URL cannot be null or empty.");
		testStringArg(userName, "The user name cannot be null or empty.");
		testStringArg(userPassword, "The password cannot be null or empty.");
		// Logger
		String logHead = "SybaseConnectionService::getInstance - ";

		// Build connection pool name = server + user name
		String connectionPoolName = serverUrl.concat(userName);

		// Check if a pool has already been created for that couple server/user.
		BasicDataSource dataSource = null;
		String debugMessage;
		// The existence check and the creation below must run under one lock on the map. Hashtable
		// guards only single calls, so without it two threads could both miss the key and each
		// build a pool, and the later put would replace the earlier one.
		synchronized (dataSources) {
			if (connectionPoolExists(connectionPoolName)) {
				// Use connection pool
				dataSource = getConnectionPool(connectionPoolName);
				debugMessage = new StringBuilder("Using existing connection pool for data base server [").append(serverUrl)
						.append("], user [").append(userName).append("].").toString();
			} else {
				// Create a connection pool and add it to the list
				// Set connection properties
				dataSource = new BasicDataSource();
				// The driver is named as a string, so it must be on the runtime classpath. A
				// missing class shows up only when the first connection is requested.
				dataSource.setDriverClassName("com.sybase.jdbc2.jdbc.SybDriver");
				// The caller's URL is appended as is, so "host:port:db" becomes
				// "jdbc:sybase:Tds:host:port:db".
				dataSource.setUrl("jdbc:sybase:Tds:" + serverUrl);
				dataSource.setUsername(userName);
				dataSource.setPassword(userPassword);

				// Evict connections which have been idle for more than an hour
				dataSource.setMinEvictableIdleTimeMillis(60L * 60L * 1000L);
				// Both values are in milliseconds. A connection idle for 60 * 60 * 1000 =
				// 3,600,000 ms (one hour) becomes evictable, and the evictor checks every 600 ms.
				dataSource.setTimeBetweenEvictionRunsMillis(600L);
				// Test connections before giving it to the client
				dataSource.setTestOnBorrow(true);
				// Test also idle connections (so that some are still there when
				// required)
				dataSource.setTestWhileIdle(true);

				// Make the pool size fixed constant
				dataSource.setMaxActive(4);
				// With maxIdle equal to maxActive, up to 4 connections per server and user are
				// lent out at once, and returned ones are kept for reuse instead of being closed
				// on return.
				dataSource.setMaxIdle(4);

				// Add new connection pool
				addConnectionPool(connectionPoolName, dataSource);
				debugMessage = new StringBuilder("New connection pool created for data base server [").append(serverUrl)
						.append("], user [").append(userName).append("].").toString();
			}
		}// end sync
		// Logged after the lock is released so that logging does not lengthen the wait of other
		// callers.
		logger.debug(logHead + debugMessage);

		// Get connection from pool
		Connection connection = null;
		try {
			// Borrowed outside the lock. When all 4 connections of this pool are in use the call
			// may wait for one to come back, and that wait must not block callers of other pools.
			connection = dataSource.getConnection();
			logger.debug(new StringBuilder(logHead).append("Connected to server [").append(serverUrl).append("], user [")
					.append(userName).append("].").toString());
		} catch (SQLException e) {
			// Only the message of the SQLException is passed on, so callers see the driver's
			// reason text but not its error code or SQL state.
			throw new ConnectionServiceException(new StringBuilder(logHead)
					.append("Cannot get connection to data base server [").append(serverUrl).append("], user [")
					.append(userName).append("]. Reason: ")
					.append(e.getMessage()).toString());
		}
		return connection;
	}// end getConnection

	/**
	 * Execute a sql query
	 * 
	 * @param connection
	 *            An active connection to the data base. Must not be null.
	 * @param sqlStatement
	 *            The SQL statement to execute. Must not be null or empty.
	 * @return The result of the execution as a result set.
	 * @throws IllegalArgumentException
	 *             If one of the argument is null or empty
	 * @throws ConnectionServiceException
	 *             If the statement failed.
	 * @see ResultSet
	 */

	public static ResultSet executeStatement(Connection connection, String sqlStatement)
			throws IllegalArgumentException, ConnectionServiceException {
		// Test arguments
		testArg(connection, "The connection cannot be null.");
		testStringArg(sqlStatement, "The sql statement cannot be null or empty.");

		// Logger
		String logHead = "SybaseConnectionService::executeStatement - ";

		// Execute statement
		ResultSet resultSet = null;
		try {

			// The statement is left open because closing it would also close the returned result
			// set. Callers release both with closeResultSet.
			Statement statement = connection.createStatement();
			statement.execute(sqlStatement);
			// This is null when the statement produced an update count or nothing instead of rows,
			// so callers must allow a null result.
			resultSet = statement.getResultSet();

			logger.debug(logHead + "SQL statement [" + sqlStatement + "] successfully executed.");
		} catch (SQLException e) {
			String errorMessage = "Error while executing SQL statement [" + sqlStatement + "]. Reason: " + e.getMessage();
			logger.error(logHead + errorMessage);
			throw new ConnectionServiceException(errorMessage);
		} catch (Exception e) {
			String errorMessage = "Unexpected error while executing SQL statement [" + sqlStatement + "]. Reason: " + e.getMessage();
			logger.error(logHead + errorMessage);
			throw new ConnectionServiceException(errorMessage);
		}
		
		return resultSet;
	}// end executeStatement

	/**
	 * Execute a sql update statement
	 * 
	 * @param connection
	 *            An active connection to the data base. Must not be null.
	 * @param sqlStatement
	 *            The SQL statement to execute. Must not be null or empty.
	 * @return The number of updated rows.
	 * @throws IllegalArgumentException
	 *             If one of the argument is null or empty
	 * @throws ConnectionServiceException
	 *             If the statement failed.
	 */

	public static int executeUpdateStatement(Connection connection, String sqlStatement)
			throws IllegalArgumentException, ConnectionServiceException {
		// Test arguments
		testArg(connection, "The connection cannot be null.");
		testStringArg(sqlStatement, "The sql statement cannot be null or empty.");

		// Logger
		int updatedRowNb =0;
		String logHead = "SybaseConnectionService::executeStatement - ";

		// Execute statement
		try (Statement statement = connection.createStatement()) {
			
			// The statement is closed automatically when the block exits, including on failure.
			statement.execute(sqlStatement);
			
			// Per JDBC this is -1 when the first result is a result set rather than a count. A
			// query passed here therefore yields -1 without an exception.
			updatedRowNb = statement.getUpdateCount();

			logger.debug(logHead + "SQL statement [" + sqlStatement + "] successfully executed " + updatedRowNb + " rows updated ");
		} catch (SQLException e) {
			String errorMessage = "Error while executing SQL statement [" + sqlStatement + "]. Reason: " + e.getMessage();
			logger.error(logHead + errorMessage);

			updatedRowNb =-1;
			throw new ConnectionServiceException(errorMessage);
		} catch (Exception e) {
			String errorMessage = "Unexpected error while executing SQL statement [" + sqlStatement + "]. Reason: " + e.getMessage();
			logger.error(logHead + errorMessage);

			updatedRowNb =-1;
			throw new ConnectionServiceException(errorMessage);
		}
		return updatedRowNb;
	}// end executeUpdateStatement
	
	/**
	 * Execute a batch of sql queries
	 * 
	 * @param connection
	 *            An active connection to the data base. Must not be null.
	 * @param sqlStatements
	 *            The SQL statements to execute. Must not be null nor contain null or empty statements.
	 * @return The result of the execution as a result set.
	 * @throws IllegalArgumentException
	 *             If one of the argument is null or empty
	 * @throws ConnectionServiceException
	 *             If the batch failed.
	 * @see ResultSet
	 */

	public static ResultSet executeBatchedStatement(Connection connection, List<String> sqlStatements)
			throws IllegalArgumentException, ConnectionServiceException {
		// Test arguments
		testArg(connection, "The connection cannot be null.");
		// Only a null list and null or empty entries are refused. An empty list passes and runs an
		// empty batch.
		testStringListArg(sqlStatements, "The sql statements cannot be null or empty.");

		// Logger
		String logHead = "SybaseConnectionService::executeStatement - ";

		// Execute statement
		ResultSet resultSet = null;
		try {

			Statement statement = connection.createStatement();
		
			for (String query : sqlStatements) {
				// Statements are queued here and later run in list order.
				statement.addBatch(query);
			}
 
			// The per-statement counts returned here are not kept.
			statement.executeBatch();
			
			resultSet = statement.getResultSet();

			logger.debug(logHead + "SQL statement [" + sqlStatements + "] successfully executed.");
		} catch (SQLException e) {
			String errorMessage = "Error while executing SQL statement [" + sqlStatements + "]. Reason: " + e.getMessage();
			logger.error(logHead + errorMessage);
			throw new ConnectionServiceException(errorMessage);
		} catch (Exception e) {
			String errorMessage = "Unexpected error while executing SQL statement [" + sqlStatements + "]. Reason: " + e.getMessage();
			logger.error(logHead + errorMessage);
			throw new ConnectionServiceException(errorMessage);
		}
		
		return resultSet;
	}// end  executeBatchedStatement

	/**
	 * Close a result set got from one of the execute methods, with the statement that made it.
	 * 
	 * @param resultSet
	 *            The result set to close; may be null.
	 */
	public static void closeResultSet(ResultSet resultSet) {
		// Logger
		String logHead = "SybaseConnectionService::closeResultSet() - ";

		try {
			if (resultSet != null) {
				// Closing the statement also closes the result set it produced, and it frees the
				// statement that executeStatement left open. Failures are logged and not rethrown,
				// so this can be called from cleanup code.
				resultSet.getStatement().close();
			}
		} catch (SQLException e) {
			logger.error(logHead + "Cannot close the result set. Reason: " + e.getMessage());
		}
	}// end closeResultSet

	/**
	 * Close a connection.
	 * 
	 * @param connection
	 *            The connection to close.
	 * @throws ConnectionServiceException
	 *             If a failure is encountered while closing the connection.
	 */
	public static void closeConnection(Connection connection) throws ConnectionServiceException {
		// Logger
		String logHead = "SybaseConnectionService::closeConnection() - ";

		try {
			if (connection != null) {
				// For a connection from a BasicDataSource pool, close returns it to its pool
				// rather than ending the session with the server.
				connection.close();
				logger.debug(logHead + "Released connection to the database.");
			}
		} catch (Exception e) {
			String errorMessage = "Cannot release connection to the database. Reason: " + e.getMessage();
			logger.error(logHead + errorMessage);
			throw new ConnectionServiceException(errorMessage);
		}
	}// end closeConnection

	//
	// Private methods
	//

	/**
	 * Test whether a connection pool already exits for a given connection
	 * string. Pool names are compared case-insensitively.
	 * 
	 * @param connectionName
	 *            The connection name to test.
	 * @return True if it exists.
	 */
	private static boolean connectionPoolExists(String connectionName) {
		// Keys are stored and looked up in lower case, so "Srv:1:dbUSER" and "srv:1:dbuser" name
		// the same pool. The three helpers must lowercase alike or lookups will miss.
		return (dataSources.containsKey(connectionName.toLowerCase()));
	}// end connectionPoolExists

	/**
	 * Add a new connection pool.
	 * 
	 * @param connectionName
	 *            The connection name.
	 * @param dataSource
	 *            Connection pool instance.
	 */
	private static void addConnectionPool(String connectionName, BasicDataSource dataSource) {
		dataSources.put(connectionName.toLowerCase(), dataSource);
	}// end addConnectionPool

	/**
	 * Get a connection pool from its name.
	 * 
	 * @param connectionName
	 *            The connection name to test.
	 * @return The connection pool of the name already exists, null otherwise.
	 */
	private static BasicDataSource getConnectionPool(String connectionName) {
		return (dataSources.get(connectionName.toLowerCase()));
	}// end getConnectionPool

	/**
	 * Test the existence of an argument which is a string. Required for
	 * instance to execute sql statements.
	 * 
	 * @param arg
	 *            The argument.
	 * @param errorMessage
	 *            The error message if not valid argument
	 * @throws IllegalArgumentException
	 *             If the argument is not valid
	 */
	private static void testStringArg(String arg, String errorMessage) throws IllegalArgumentException {
		String logHead = "SybaseConnectionService::testStringArg - ";
		// Only null and the zero-length string are refused; a string of blanks passes.
		if ((arg == null) || (arg.length() == 0)) {
			logger.error(logHead + errorMessage);
			throw new IllegalArgumentException(errorMessage);
		}
	}// end testStringArg

	/**
	 * Test the existence of an argument which is a list of string. Required for
	 * instance to execute sql statements.
	 * 
	 * @param arg
	 *            The argument.
	 * @param errorMessage
	 *            The error message if not valid argument
	 * @throws IllegalArgumentException
	 *             If the argument is not valid
	 */
	private static void testStringListArg(List<String> arg, String errorMessage) throws IllegalArgumentException {
		String logHead = "SybaseConnectionService::testStringArg - ";

		if (arg == null) {
			logger.error(logHead + errorMessage);
			throw new IllegalArgumentException(errorMessage);
		}

		// The first bad entry stops the check, with the same message as for a null list.
		for (String str : arg) {
			if ((str == null) || (str.length() == 0)) {
				logger.error(logHead + errorMessage);
				throw new IllegalArgumentException(errorMessage);
			}
		}
	}// end testStringListArg

	/**
	 * Test the existence of an argument
	 * 
	 * @param arg
	 *            The argument.
	 * @param errorMessage
	 *            The error message if not valid argument
	 * @throws IllegalArgumentException
	 *             If the argument is not valid
	 */
	private static void testArg(Object arg, String errorMessage) throws IllegalArgumentException {
		String logHead = "SybaseConnectionService::testArg - ";
		if (arg == null) {
			logger.error(logHead + errorMessage);
			throw new IllegalArgumentException(errorMessage);
		}
	}// end testArg
}
