/*
 * Tests the singleton ConnectionPool: a released connection is handed out again, a connection the
 * pool never issued is refused, and a failed open for another URL does not use up the only slot.
 * shutdown runs after each test so the next getPool starts afresh, with the properties set for
 * that test.
 */
package org.renvivel.util.database;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;

import org.junit.After;
import org.junit.Test;

public class ConnectionPoolTest {

	@After
	public void shutdown() {
		ConnectionPool.shutdown();
	}

	@Test
	public void aReleasedConnectionIsAcquiredAgainAndAnUnknownOneIsRefused() throws Exception {
		ConnectionPool pool = ConnectionPool.getPool();
		String url = "jdbc:sybase:Tds:localhost:4100/archive";
		Connection first = pool.acquireConnection(url, "pool", "pool-pw");
		try (ResultSet rs = first.createStatement().executeQuery("select 1")) {
			assertFalse(first.isClosed());
		}
		pool.releaseConnection(first);
		// The very same object comes back, not just an equal connection.
		assertSame(first, pool.acquireConnection(url, "pool", "pool-pw"));
		pool.releaseAllConnections();

		// Opened straight through DriverManager, so the pool has never seen it.
		try (Connection unknown = DriverManager.getConnection(url, "pool", "pool-pw")) {
			pool.releaseConnection(unknown);
			fail("unknown connection released");
		} catch (IllegalArgumentException e) {
			// expected
		}
	}

	@Test(timeout = 20000)
	public void aFailedReopenForAnotherDatabaseFreesItsSlot() throws Exception {
		Properties props = new Properties();
		// Set before getPool so that the pool has a single slot.
		props.setProperty(ConnectionPool.PoolSize, "1");
		ConnectionPool.setInitProperties(props);
		ConnectionPool pool = ConnectionPool.getPool();
		String url = "jdbc:sybase:Tds:localhost:4100/archive";
		pool.releaseConnection(pool.acquireConnection(url, "pool", "pool-pw"));
		try {
			pool.acquireConnection("jdbc:nosuchdriver:/other", "pool", "pool-pw");
			fail("opened a connection without a driver");
		} catch (SQLException e) {
			// expected
		}
		// With one slot, this can succeed within the timeout only if the failed open gave its slot
		// back.
		Connection again = pool.acquireConnection(url, "pool", "pool-pw");
		assertFalse(again.isClosed());
		pool.releaseAllConnections();
	}
}
