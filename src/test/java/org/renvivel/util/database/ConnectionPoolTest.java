package org.renvivel.util.database;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import java.sql.Connection;
import java.sql.ResultSet;

import org.junit.After;
import org.junit.Test;

public class ConnectionPoolTest {

	@After
	public void shutdown() {
		ConnectionPool.shutdown();
	}

	@Test
	public void aReleasedConnectionIsAcquiredAgain() throws Exception {
		ConnectionPool pool = ConnectionPool.getPool();
		String url = "jdbc:sybase:Tds:localhost:4100/archive";
		Connection first = pool.acquireConnection(url, "pool", "pool-pw");
		try (ResultSet rs = first.createStatement().executeQuery("select 1")) {
			assertFalse(first.isClosed());
		}
		pool.releaseConnection(first);
		assertSame(first, pool.acquireConnection(url, "pool", "pool-pw"));
		pool.releaseAllConnections();
	}

	@Test(expected = IllegalArgumentException.class)
	public void releasingAnUnknownConnectionIsRefused() throws Exception {
		ConnectionPool.getPool().releaseConnection(
				java.sql.DriverManager.getConnection("jdbc:sybase:Tds:localhost:4101", "pool", "pool-pw"));
	}
}
