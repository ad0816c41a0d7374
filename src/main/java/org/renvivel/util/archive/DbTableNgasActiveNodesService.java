/*
 * Reads the archive nodes from a database table and turns each row's host and port columns into an
 * NgasHost. An optional filter keeps only the rows whose host name begins with the filter text.
 * Database errors are rethrown as ArchiveException.
 */
package org.renvivel.util.archive;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;

public class DbTableNgasActiveNodesService implements NgasActiveNodesService {
	private static final String HOST_COLUMN = "ngas_host";
	private static final String PORT_COLUMN = "ngas_port";
	private final String table;
	private final String filter;
	private JdbcTemplate jdbcTemplate;

	public DbTableNgasActiveNodesService(JdbcTemplate jdbcTemplate, String table) {
		this.jdbcTemplate = jdbcTemplate;
		this.table = table;
		// A null filter is how getActiveNodes knows to leave out the WHERE clause and the bound
		// parameter.
		filter = null;
	}
	
	public DbTableNgasActiveNodesService(JdbcTemplate jdbcTemplate, String table, String filter) {
		this.jdbcTemplate = jdbcTemplate;
		this.table = table;
		this.filter = filter;
	}	

	public List<NgasHost> getActiveNodes() throws ArchiveException {
		String query = "SELECT " + HOST_COLUMN + "," + PORT_COLUMN + " FROM " + table;
		if (filter != null)
			query += " WHERE " + HOST_COLUMN + " LIKE ?";
		try {
		// the host filter is bound as a prefix pattern
		List<Map<String, Object>> res = filter != null ? jdbcTemplate.queryForList(query, filter + "%") : jdbcTemplate.queryForList(query);
		List<NgasHost> retValue = new ArrayList<NgasHost>();

		for (Map<String, Object> map : res) {
			// The port is parsed from the column's string form. A non-numeric port throws
			// NumberFormatException and a null host or port throws NullPointerException, and
			// neither is caught here.
			NgasHost ngasHost = new NgasHost(map.get(HOST_COLUMN).toString(),Integer.valueOf(map.get(PORT_COLUMN).toString()));
			retValue.add(ngasHost);
		}
		return retValue;
		} catch (DataAccessException e) { throw new ArchiveException(e); }
	}

}
