/*
 * Checks that DBConfiguration, given url, user name, password and timeout in a property file,
 * gives a JdbcTemplate that writes and reads the NGAS host table of a test Sybase database.
 * DbTableNgasActiveNodesService then lists every row, or only the rows matching a filter.
 */
package org.renvivel.util.configuration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.renvivel.util.archive.DbTableNgasActiveNodesService;
import org.renvivel.util.archive.NgasHost;
import org.renvivel.util.dal.SybaseTestDatabase;

public class DBConfigurationTest {

	static class NodeListerConfiguration extends DBConfiguration {
		NodeListerConfiguration() {
			super("org/renvivel/util/configuration/db-meta.properties");
		}
	}

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void theJdbcTemplateReadsTheNgasNodeTable() throws Exception {
		String server = SybaseTestDatabase.create();
		File props = tmp.newFile("db.properties");
		Files.write(props.toPath(), ("database.url=" + server + "\ndatabase.username=" + SybaseTestDatabase.USER
				+ "\ndatabase.password=" + SybaseTestDatabase.PASSWORD + "\ndatabase.timeout=5\n").getBytes());
		NodeListerConfiguration conf = new NodeListerConfiguration();
		assertTrue(conf.loadApplicationProperties(props));
		// The connection settings are loaded from the file before configureDB, which returns true
		// on success.
		assertTrue(conf.configureDB());
		conf.getJdbcTemplate().update("insert into ngas..ngas_hosts values ('ngas1.example', 7777)");
		conf.getJdbcTemplate().update("insert into ngas..ngas_hosts values ('ngas2.example', 7778)");

		List<NgasHost> all = new DbTableNgasActiveNodesService(conf.getJdbcTemplate(), "ngas..ngas_hosts").getActiveNodes();
		assertEquals(2, all.size());
		// The third argument ngas2 keeps only ngas2.example, which prints as host:port.
		List<NgasHost> filtered = new DbTableNgasActiveNodesService(conf.getJdbcTemplate(), "ngas..ngas_hosts", "ngas2").getActiveNodes();
		assertEquals(1, filtered.size());
		assertEquals("ngas2.example:7778", filtered.get(0).toString());
	}
}
