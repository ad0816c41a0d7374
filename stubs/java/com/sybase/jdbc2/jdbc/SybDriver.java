/*
 * STAND-IN for the Sybase ASE server and its JDBC driver (jConnect's
 * com.sybase.jdbc2.jdbc.SybDriver, and the jTDS Sybase URL that c3p0 is given).
 * No Sybase server can be had here: this driver hands every connection on to an
 * in-memory H2 database, one per server host:port, and turns the Sybase dialect
 * that the library's DAOs send into H2's. Test classpath only; never in the jar.
 */
package com.sybase.jdbc2.jdbc;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.sql.Types;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.h2.tools.SimpleResultSet;

public class SybDriver implements Driver {

	private static final Pattern URL = Pattern.compile("jdbc:(?:sybase:Tds:|jtds:sybase://)([^/;?]+).*");
	private static final Pattern DB_TABLE = Pattern.compile("\\b(\\w+)\\.\\.(\\w+)");
	private static final Pattern CREATE_TABLE = Pattern.compile("(?i)\\bcreate\\s+table\\s+(\\w+)\\.\\w+");
	private static final Pattern CALL = Pattern.compile("(?i)\\{\\s*call\\s+(\\w+\\.\\w+)\\s*\\(");
	private static final Pattern EQUALS_NULL = Pattern.compile("(?i)\\b(where|and|or)(\\s+[\\w.]+)\\s*=\\s*null\\b");
	private static final Pattern TEXTSIZE = Pattern.compile("(?i)^\\s*set\\s+textsize\\s+(\\d+)\\s*$");
	private static final Pattern HAVING_MAX = Pattern.compile("(?i)select\\s+\\*\\s+from\\s+(\\S+)\\s+having\\s+(\\w+)\\s*=\\s*max\\s*\\(\\s*(\\w+)\\s*\\)");
	private static final Pattern DAY_MONTH_YEAR = Pattern.compile("'(\\d{1,2} [A-Z][a-z]{2} \\d{4})'");
	private static final Pattern MONTH_DAY_YEAR = Pattern.compile("'(\\d{1,2}-\\d{1,2}-\\d{4})'");
	private static final Pattern DATETIME_PARAMETER = Pattern.compile("[A-Z][a-z]{2} \\d{1,2} \\d{4} \\d{1,2}:\\d{2}:\\d{2}\\.\\d{3}");

	/** Schemas and aliases already created, as "database/name" */
	private static final Set<String> created = ConcurrentHashMap.newKeySet();

	static {
		try {
			DriverManager.registerDriver(new SybDriver());
		} catch (SQLException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	@Override
	public boolean acceptsURL(String url) {
		return url != null && URL.matcher(url).matches();
	}

	@Override
	public Connection connect(String url, Properties info) throws SQLException {
		if (!acceptsURL(url)) {
			return null;
		}
		Matcher m = URL.matcher(url);
		m.matches();
		String database = m.group(1).replaceAll("\\W", "_");
		Properties h2Info = new Properties();
		h2Info.setProperty("user", info.getProperty("user", ""));
		h2Info.setProperty("password", info.getProperty("password", ""));
		Connection h2 = new org.h2.Driver().connect("jdbc:h2:mem:" + database
				+ ";MODE=MSSQLServer;DATABASE_TO_LOWER=TRUE;DB_CLOSE_DELAY=-1", h2Info);
		return (Connection) Proxy.newProxyInstance(SybDriver.class.getClassLoader(),
				new Class<?>[] {Connection.class}, new Handler(h2, database, h2));
	}

	/**
	 * Turns the Sybase dialect of a statement into H2's, creating the schemas it names.
	 */
	static String translate(Connection h2, String database, String sql) throws SQLException {
		Matcher m = DB_TABLE.matcher(sql);
		while (m.find()) {
			createSchema(h2, database, m.group(1));
		}
		// A Sybase server resolves db..table itself; here it becomes schema.table, with the schema
		// created first.
		sql = m.replaceAll("$1.$2");
		m = CREATE_TABLE.matcher(sql);
		if (m.find()) {
			createSchema(h2, database, m.group(1));
		}
		m = CALL.matcher(sql);
		if (m.find() && created.add(database + "/" + m.group(1))) {
			try (Statement s = h2.createStatement()) {
				s.execute("create alias if not exists " + m.group(1) + " for '" + SybDriver.class.getName() + ".nextKey'");
			}
		}
		sql = TEXTSIZE.matcher(sql).replaceAll("set @textsize = $1");
		sql = HAVING_MAX.matcher(sql).replaceAll("select * from $1 where $2 = (select max($3) from $1)");
		sql = sql.replaceAll("(?i)\\bgetUTCdate\\(\\)", "cast(current_timestamp at time zone 'UTC' as timestamp)");
		sql = sql.replaceAll("(?i)\\s+holdlock\\b", "");
		// Rewrites "column = null" after where, and or into "column is null", so such tests still
		// match null rows under H2.
		sql = EQUALS_NULL.matcher(sql).replaceAll("$1$2 is null");
		sql = replaceDates(sql, DAY_MONTH_YEAR, "d MMM yyyy", "yyyy-MM-dd");
		return replaceDates(sql, MONTH_DAY_YEAR, "M-d-yyyy", "yyyy-MM-dd");
	}

	private static void createSchema(Connection h2, String database, String schema) throws SQLException {
		if (created.add(database + "/" + schema)) {
			try (Statement s = h2.createStatement()) {
				s.execute("create schema if not exists " + schema);
			}
		}
	}

	private static String replaceDates(String sql, Pattern pattern, String from, String to) {
		Matcher m = pattern.matcher(sql);
		StringBuilder out = new StringBuilder();
		while (m.find()) {
			m.appendReplacement(out, "'" + convertDate(m.group(1), from, to) + "'");
		}
		return m.appendTail(out).toString();
	}

	private static String convertDate(String value, String from, String to) {
		try {
			SimpleDateFormat in = new SimpleDateFormat(from, Locale.ENGLISH);
			in.setLenient(false);
			return new SimpleDateFormat(to, Locale.ENGLISH).format(in.parse(value));
		} catch (ParseException e) {
			return value;
		}
	}

	/** A String parameter in Sybase's datetime form is handed on in ISO form. */
	static Object translateParameter(Object value) {
		if (value instanceof String && DATETIME_PARAMETER.matcher((String) value).matches()) {
			return convertDate((String) value, "MMM d yyyy HH:mm:ss.SSS", "yyyy-MM-dd HH:mm:ss.SSS");
		}
		return value;
	}

	/**
	 * The key generator procedure: the next integer of the counter named by
	 * the first parameter, returned as the second (OUT) parameter.
	 */
	public static ResultSet nextKey(Connection conn, String counter, Integer out) throws SQLException {
		SimpleResultSet result = new SimpleResultSet();
		result.addColumn("counter", Types.VARCHAR, 64, 0);
		result.addColumn("key", Types.INTEGER, 10, 0);
		if (conn.getMetaData().getURL().startsWith("jdbc:columnlist:")) {
			return result;
		}
		try (Statement s = conn.createStatement()) {
			s.execute("create table if not exists public.stand_in_keys (counter varchar(64) primary key, last_key int)");
		}
		try (PreparedStatement update = conn.prepareStatement("update public.stand_in_keys set last_key = last_key + 1 where counter = ?")) {
			update.setString(1, counter);
			if (update.executeUpdate() == 0) {
				try (PreparedStatement insert = conn.prepareStatement("insert into public.stand_in_keys values (?, 1)")) {
					insert.setString(1, counter);
					insert.executeUpdate();
				}
			}
		}
		try (PreparedStatement select = conn.prepareStatement("select last_key from public.stand_in_keys where counter = ?")) {
			select.setString(1, counter);
			try (ResultSet rs = select.executeQuery()) {
				rs.next();
				result.addRow(counter, rs.getInt(1));
			}
		}
		return result;
	}

	/** Hands calls on to H2's objects, translating SQL text and String parameters. */
	private static class Handler implements InvocationHandler {
		private final Object target;
		private final String database;
		private final Connection h2;

		Handler(Object target, String database, Connection h2) {
			this.target = target;
			this.database = database;
			this.h2 = h2;
		}

		@Override
		public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
			String name = method.getName();
			if (args != null && args.length > 0 && args[0] instanceof String
					&& (name.startsWith("prepare") || name.startsWith("execute") || name.equals("addBatch"))) {
				args[0] = translate(h2, database, (String) args[0]);
			} else if (args != null && args.length > 1 && (name.equals("setString") || name.equals("setObject"))) {
				args[1] = translateParameter(args[1]);
			}
			Object result;
			try {
				result = method.invoke(target, args);
			} catch (InvocationTargetException e) {
				throw e.getCause();
			}
			Class<?> type = method.getReturnType();
			if (type == Statement.class || type == PreparedStatement.class || type == CallableStatement.class) {
				return Proxy.newProxyInstance(SybDriver.class.getClassLoader(), new Class<?>[] {type},
						new Handler(result, database, h2));
			}
			return result;
		}
	}

	@Override
	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
		return new DriverPropertyInfo[0];
	}

	@Override
	public int getMajorVersion() {
		return 1;
	}

	@Override
	public int getMinorVersion() {
		return 0;
	}

	@Override
	public boolean jdbcCompliant() {
		return false;
	}

	@Override
	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException();
	}
}
