package org.renvivel.util.dal;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A new database on the Sybase stand-in, with the library's schema loaded.
 */
public class SybaseTestDatabase {
	public static final String USER = "archive";
	public static final String PASSWORD = "archive-pw";
	/**
	 * Each call takes the next port from 5000 upward, so every database in the JVM gets its own
	 * server name.
	 */
	private static final AtomicInteger nextPort = new AtomicInteger(5000);

	/** @return the server name (host:port) of a new database holding every table of the schema */
	public static String create() throws Exception {
		String server = "localhost:" + nextPort.getAndIncrement();
		String schema;
		try (InputStream in = SybaseTestDatabase.class.getResourceAsStream("schema.sql")) {
			// Comment lines are removed before splitting on ';', so a semicolon inside a comment
			// does not cut a statement in two.
			schema = new String(in.readAllBytes(), StandardCharsets.UTF_8).replaceAll("(?m)^--.*$", "");
		}
		Connection conn = SybaseConnectionService.getConnection(server, USER, PASSWORD);
		try {
			for (String statement : schema.split(";")) {
				// Pieces left blank by the split, such as the one after the final ';', are
				// skipped.
				if (!statement.isBlank()) {
					SybaseConnectionService.executeStatement(conn, statement);
				}
			}
		} finally {
			SybaseConnectionService.closeConnection(conn);
		}
		return server;
	}

	/** Runs one statement on the database of the given server. */
	public static void execute(String server, String sql) throws Exception {
		Connection conn = SybaseConnectionService.getConnection(server, USER, PASSWORD);
		try {
			SybaseConnectionService.executeStatement(conn, sql);
		} finally {
			SybaseConnectionService.closeConnection(conn);
		}
	}
}
