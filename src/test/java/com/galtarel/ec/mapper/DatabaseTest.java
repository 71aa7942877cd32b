/*
 * Runs mappings against in-memory H2 databases. The first test checks how the mapping hands out,
 * names and releases connections. The second test checks the DB map through a put, replace and
 * remove sequence.
 */
package com.galtarel.ec.mapper;

import static com.galtarel.ec.mapper.TestSupport.*;
import static org.junit.Assert.*;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.UUID;

import org.junit.Test;

public class DatabaseTest {

	@Test
	public void mappingConnectionIsUncommittedUntilCommitted() throws Exception {
		// DB_CLOSE_DELAY=-1 keeps the in-memory database alive between connections, so the table
		// survives the mapping's own connections.
		String url = "jdbc:h2:mem:mapping;DB_CLOSE_DELAY=-1";
		try (Connection setup = DriverManager.getConnection(url)) {
			setup.createStatement().execute("CREATE TABLE ORDERS (ID INT)");
			// The connection comes from the dbRef properties: isolation "4" is expected to give
			// REPEATABLE_READ, and auto-commit is off.
			run(new TestMapping(m -> {
				Connection conn = m.getConnection("default");
				assertFalse(conn.getAutoCommit());
				assertEquals(Connection.TRANSACTION_REPEATABLE_READ, conn.getTransactionIsolation());
				assertSame(conn, m.getConnection("default"));
				assertNull(m.getConnection("other"));
				// The schema comes back with a trailing dot, ready to prefix table names.
				assertEquals("PUBLIC.", m.getSchema("default"));
				conn.createStatement().execute("INSERT INTO ORDERS VALUES (1)");
				// Releasing without a commit discards row 1. The final query therefore expects
				// only ID 2.
				m.releaseAllConnections();
				assertTrue(conn.isClosed());
				m.getConnection("default").createStatement().execute("INSERT INTO ORDERS VALUES (2)");
				m.getConnection("default").commit();
				m.releaseConnection("default");
				((XMLMapperStAX) m.mapper).createRootElement("done");
			}), manifest(), true, "<a/>", props("Driver", "org.h2.Driver", "URL", url, "Transaction Isolation", "4", "Schema", "PUBLIC"));
			ResultSet rs = setup.createStatement().executeQuery("SELECT ID FROM ORDERS");
			assertTrue(rs.next());
			assertEquals(2, rs.getInt(1));
			assertFalse(rs.next());
		}
	}

	@Test
	public void dbMapStoresReplacesAndRemoves() throws Exception {
		// A random key keeps reruns against a persistent DBMAP table from finding old values.
		String key = "order:" + UUID.randomUUID();
		runMBM(manifest(), m -> {
			assertFalse(m.containsKey(key));
			assertNull(m.get(key));
			assertTrue(m.put(key, "1"));
			assertTrue(m.put(key, "2"));
			assertTrue(m.containsKey(key));
			assertEquals("2", m.get(key));
			assertTrue(m.remove(key));
			// A second remove finds nothing, so the delete count is "0" and the result is false.
			assertFalse(m.remove(key));
			assertFalse(m.containsKey(key));
		});
	}
}
