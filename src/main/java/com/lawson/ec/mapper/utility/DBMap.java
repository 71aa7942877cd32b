package com.lawson.ec.mapper.utility;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

import com.galtarel.ec.db.ConnectionManager;
import com.galtarel.ec.utility.MecException;

/**
 * Persistent key/value map in a database table. The connection is described by dbmap.properties
 * and the table by dbmap.sql, both on the class path.
 */
public class DBMap {

	private static ConnectionManager.ConnectionProperties properties;

	private static synchronized Connection open() throws MecException {
		try {
			if (properties == null) {
				Properties settings = new Properties();
				String schema;
				try (InputStream in = resource("/dbmap.properties"); InputStream sql = resource("/dbmap.sql")) {
					settings.load(in);
					schema = new String(sql.readAllBytes(), StandardCharsets.UTF_8);
				}
				ConnectionManager.ConnectionProperties cp = ConnectionManager.ConnectionProperties.newBuilder()
						.setDriver(settings.getProperty("Driver"))
						.setUri(settings.getProperty("URL"))
						.setUser(settings.getProperty("User"))
						.setPassword(settings.getProperty("Password"))
						.build();
				try (Connection conn = ConnectionManager.getInstance().getConnection(cp); Statement st = conn.createStatement()) {
					st.execute(schema);
				}
				properties = cp;
			}
			return ConnectionManager.getInstance().getConnection(properties);
		} catch (IOException | SQLException e) {
			throw new MecException("DB map is not available: " + e.getMessage(), e);
		}
	}

	private static InputStream resource(String name) throws IOException {
		InputStream in = DBMap.class.getResourceAsStream(name);
		if (in == null) {
			throw new IOException(name + " not found");
		}
		return in;
	}

	/**
	 * Runs the statement with the given parameters; returns the first column of the first row
	 * for a query, else the update count as a String.
	 */
	private static String execute(String sql, String... params) throws MecException {
		try (Connection conn = open(); PreparedStatement ps = conn.prepareStatement(sql)) {
			for (int i = 0; i < params.length; i++) {
				ps.setString(i + 1, params[i]);
			}
			if (!ps.execute()) {
				return String.valueOf(ps.getUpdateCount());
			}
			try (ResultSet rs = ps.getResultSet()) {
				return rs.next() ? rs.getString(1) : null;
			}
		} catch (SQLException e) {
			throw new MecException("DB map failed: " + e.getMessage(), e);
		}
	}

	public static boolean containsKey(String key) throws MecException {
		return execute("SELECT 1 FROM DBMAP WHERE MAPKEY = ?", key) != null;
	}

	/**
	 * Stores or replaces the value of the key.
	 */
	public static synchronized boolean put(String key, String value) throws MecException {
		if (execute("UPDATE DBMAP SET MAPVALUE = ? WHERE MAPKEY = ?", value, key).equals("0")) {
			execute("INSERT INTO DBMAP (MAPKEY, MAPVALUE) VALUES (?, ?)", key, value);
		}
		return true;
	}

	public static String get(String key) throws MecException {
		return execute("SELECT MAPVALUE FROM DBMAP WHERE MAPKEY = ?", key);
	}

	/**
	 * Returns false when there was no such key.
	 */
	public static boolean remove(String key) throws MecException {
		return !execute("DELETE FROM DBMAP WHERE MAPKEY = ?", key).equals("0");
	}
}
