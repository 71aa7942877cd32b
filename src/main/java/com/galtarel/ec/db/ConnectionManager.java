/*
 * Opens JDBC connections from a ConnectionProperties value built through its Builder.
 * getConnection loads the named driver class, connects with the URI, user and password, and then
 * applies auto-commit, isolation and catalog. If one of these settings fails, it closes the new
 * connection before rethrowing. The shared instance holds no state, so concurrent callers only
 * share the properties objects they pass in.
 */
package com.galtarel.ec.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * Opens the JDBC connections used by mappings.
 */
public class ConnectionManager {

	/**
	 * Stateless, so one shared instance serves every caller.
	 */
	private static final ConnectionManager instance = new ConnectionManager();

	public static ConnectionManager getInstance() {
		return instance;
	}

	/**
	 * Opens a connection as the properties describe it.
	 */
	public Connection getConnection(ConnectionProperties cp) throws SQLException {
		// With no driver name, only drivers DriverManager can already find are used.
		if (cp.driver != null) {
			try {
				Class.forName(cp.driver);
			} catch (ClassNotFoundException e) {
				throw new SQLException("JDBC driver " + cp.driver + " not found", e);
			}
		}
		// The connection is opened before any setting is applied. A rejected setting therefore
		// needs the close below.
		Connection conn = DriverManager.getConnection(cp.uri, cp.user, cp.password);
		try {
			conn.setAutoCommit(cp.autoCommit);
			if (cp.transactionIsolation != null) {
				conn.setTransactionIsolation(cp.transactionIsolation);
			}
			if (cp.databaseName != null) {
				conn.setCatalog(cp.databaseName);
			}
		} catch (SQLException e) {
			// Closing here keeps a half-configured connection from leaking; the original
			// SQLException is rethrown unchanged.
			conn.close();
			throw e;
		}
		return conn;
	}

	public static class ConnectionProperties {

		private String driver;
		private String uri;
		private String databaseName;
		private String user;
		private String password;
		/**
		 * Connections auto-commit unless the builder turns it off.
		 */
		private boolean autoCommit = true;
		/**
		 * Boxed, so null means keep the driver's default isolation.
		 */
		private Integer transactionIsolation;

		public static Builder newBuilder() {
			return new Builder();
		}

		public static class Builder {

			/**
			 * One instance is filled in place; build returns this same object, so setters called
			 * after build still change it.
			 */
			private ConnectionProperties cp = new ConnectionProperties();

			public Builder setDriver(String driver) {
				cp.driver = driver;
				return this;
			}

			public Builder setUri(String uri) {
				cp.uri = uri;
				return this;
			}

			public Builder setDatabaseName(String databaseName) {
				cp.databaseName = databaseName;
				return this;
			}

			public Builder setUser(String user) {
				cp.user = user;
				return this;
			}

			public Builder setPassword(String password) {
				cp.password = password;
				return this;
			}

			public Builder setAutoCommit(boolean autoCommit) {
				cp.autoCommit = autoCommit;
				return this;
			}

			public Builder setTransactionIsolation(Integer transactionIsolation) {
				cp.transactionIsolation = transactionIsolation;
				return this;
			}

			public ConnectionProperties build() {
				return cp;
			}
		}
	}
}
