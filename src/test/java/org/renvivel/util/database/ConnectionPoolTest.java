package org.renvivel.util.database;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;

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
		assertSame(first, pool.acquireConnection(url, "pool", "pool-pw"));
		pool.releaseAllConnections();

		try (Connection unknown = DriverManager.getConnection(url, "pool", "pool-pw")) {
			pool.releaseConnection(unknown);
			fail("unknown connection released");
		} catch (IllegalArgumentException e) {
			// expected
		}
	}
}
