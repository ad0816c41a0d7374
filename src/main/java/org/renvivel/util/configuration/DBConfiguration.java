package org.renvivel.util.configuration;

import com.mchange.v2.c3p0.ComboPooledDataSource;

import java.beans.PropertyVetoException;

import org.apache.log4j.Logger;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * DBConfiguration reads the database section of a property file and creates a JdbcTemplate which provides
 * a jdbc connection defined therein to be used by other code.
 * The database connection defined in the property file must use the following property names, e.g.:
 *
 *   database.url      = dbhost.example
 *   database.username = dbuser
 *   database.password = ********
 *   database.timeout  = 30
 *
 * This class will configure a JdbcTemplate with c3p0 connection pool.
 */
public abstract class DBConfiguration extends Configuration {

	
	final static Logger logger = Logger.getLogger( DBConfiguration.class );
	private String dbUrl;
	private String dbUser;
	private String dbPassword;
	private int dbTimeout;
	private JdbcTemplate jdbcTemplate;

	protected DBConfiguration(String metaConfigurationFilePath) throws NullPointerException, MetaConfigurationError {
		super(metaConfigurationFilePath);
	}

	/**
	 * boolean configureDB() has to be called just after the metaconfig has been read correctly. Otherwise
	 * all DB-accessing methods would fail.
	 * 
	 * @return true on success, false if the JDBC driver class could not be set
	 */

	protected boolean configureDB() {
		dbUrl      = this.getString("database.url");
		dbUser     = this.getString("database.username");
		dbPassword = this.getString("database.password");
		// Taken as seconds: it is the JdbcTemplate query timeout and, multiplied by 1000, the pool
		// checkout timeout in milliseconds, e.g. 30 gives 30000 ms.
		dbTimeout  = this.getInteger("database.timeout");

		ComboPooledDataSource ds = new ComboPooledDataSource();
		try {
			ds.setDriverClass("net.sourceforge.jtds.jdbc.Driver");
		} catch (PropertyVetoException e) {
			// jdbcTemplate is not assigned on this path, so callers must check the result.
			return false;
		}
		ds.setJdbcUrl("jdbc:jtds:sybase://" + dbUrl);
		ds.setUser(dbUser);
		ds.setPassword(dbPassword);
		// One connection at start, shrinking to none when idle, at most ten at once.
		ds.setInitialPoolSize(1);
		ds.setMinPoolSize(0);
		ds.setMaxPoolSize(10);
		ds.setMaxIdleTime(6600);  // 110 minutes
		ds.setMaxConnectionAge(39600); // 11 hours
		ds.setCheckoutTimeout(1000 * dbTimeout);

		jdbcTemplate = new JdbcTemplate(ds);
		jdbcTemplate.setQueryTimeout(dbTimeout);
		return true;
	}

	/**
	 * Null until configureDB has returned true.
	 */
	public JdbcTemplate getJdbcTemplate() {
		return jdbcTemplate;
	}

	public String getDbUrl() {
		return dbUrl;
	}

	public String getDbUsername() {
		return dbUser;
	}
	public String getDbPassword() {
		return dbPassword;
	}
	public int getDbTimeout() {
		return dbTimeout;
	}

}
