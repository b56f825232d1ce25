/*
 * Drives the JDBC connector end to end through LassoHost. Settings rows are written with
 * LassoHost.store, driver jars from the drivers.dir directory are loaded into modules keyed by
 * driver package, and each test calls a module with a LassoCall and a numeric action, then checks
 * the status and the fields written back into the call. load runs once and creates a three-row
 * PEOPLE table in a named in-memory H2 database that later tests read. That database and the bound
 * hosts outlive each test, so tests that change rows or pool settings use their own table,
 * database or host id. Hosts are looked up in the JNDI context under "jdbc/" plus the host id.
 */
package com.welrero.jdbc;

import static org.junit.Assert.*;

import com.welrero.lassopro.LassoCall;
import com.welrero.lassopro.LassoHost;
import com.welrero.lassopro.LassoValue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The connector as the host stand-in loads and calls it. The loader keeps static state for the
 * life of the JVM, so the drivers are registered once, with the store rows in place.
 */
public class ConnectorTest {
	/**
	 * Must be set. load lists it for the first jar names starting with "mariadb" and "h2", and
	 * skipsDriverClassesAlreadyLoaded loads it a second time.
	 */
	static final String DRIVERS = System.getProperty("drivers.dir");
	/**
	 * DB_CLOSE_DELAY=-1 keeps the H2 in-memory database alive while the JVM runs, so the table
	 * made in load survives after its connections close. Tests that need pool limits append
	 * "&max-active=…" options to a copy of this string.
	 */
	static final String DB = "url=jdbc:h2:mem:connector;DB_CLOSE_DELAY=-1";
	static Map<String, LassoHost.Module> modules;
	static LassoHost.Module h2;

	@BeforeClass
	public static void load() throws Exception {
		// A non-null map means an earlier run in this JVM already loaded the drivers, so they are
		// not registered again.
		if (modules != null)
			return;
		LassoHost.load(new String[0]); // creates the settings tables
		// Clears rows left by an earlier load, so the inserts below neither duplicate nor mix with
		// old preferences.
		LassoHost.store("DELETE FROM jdbc_drivers; DELETE FROM global_prefs");
		// Pins the mariadb jar to its Driver class;
		// storedDriverRowOverridesDetectionAndBasicDataSourceIsRefused expects exactly this class.
		LassoHost.store("INSERT INTO jdbc_drivers (driver_name, file_name) VALUES (?, ?)",
				"org.mariadb.jdbc.Driver", new File(DRIVERS).list((d, n) -> n.startsWith("mariadb"))[0]);
		// The row names basic.jar before that file exists; the copy is made below and the load
		// that reads this row comes after it.
		LassoHost.store("INSERT INTO jdbc_drivers (driver_name, file_name) VALUES (?, ?)",
				"org.h2.jdbcx.JdbcConnectionPool", "basic.jar");
		// H2 reports no schema support: the stored row turns schemas on and catalogs off
		LassoHost.store("INSERT INTO jdbc_drivers (driver_name, catalogs_supported, schemas_supported) VALUES (?, ?, ?)",
				"org.h2.jdbcx.JdbcDataSource", "N", "Y");
		File basic = Files.createTempDirectory("basic").toFile();
		basic.deleteOnExit(); // after the jar, which is registered later
		File jar = new File(basic, "basic.jar");
		// A second file holding the same H2 classes, so the loader sees the H2 package in two
		// places, each with a different stored class.
		Files.copy(new File(DRIVERS).listFiles((d, n) -> n.startsWith("h2"))[0].toPath(), jar.toPath());
		jar.deleteOnExit();
		// This load registers the jars, unlike the empty load above, which only prepared the
		// settings tables.
		modules = LassoHost.load(new String[] {DRIVERS, basic.getPath()});
		h2 = modules.get("org.h2.jdbcx");
		// Status 0 means success throughout these tests. The table is created once and shared by
		// the tests below.
		assertEquals(0, run(h2, request(1), 10, "CREATE TABLE people (id INT PRIMARY KEY, name VARCHAR(20))"));
		// Exactly three rows; the search, statementOnly and retry tests count on that number.
		assertEquals(0, run(h2, request(1), 6, "INSERT INTO people VALUES (1, 'Ann'), (2, 'Bob'), (3, 'Cy')"));
	}

	static LassoCall request(int id) {
		// Host id 1 on the shared database, which is the host most tests use.
		return request(id, "localhost", DB);
	}

	/**
	 * A call carries host id, address and properties, with user sa and an empty password unless a
	 * test sets others, as hostIsRebuiltWhenItsUserChanges does.
	 */
	static LassoCall request(int id, String address, String props) {
		LassoCall call = new LassoCall();
		call.hostID = id;
		call.hostAddress = address;
		call.hostProperties = props;
		call.user = "sa";
		call.password = "";
		return call;
	}

	static int run(LassoHost.Module module, LassoCall call, int action, String data) throws Exception {
		// The statement goes in as the second value of a LassoValue whose first value is empty.
		// The module's int status is returned as is.
		return module.call(call, action, new LassoValue("", data));
	}

	@Test
	public void loadsOneModulePerDriverFile() {
		// Sorted so the check does not rest on the map's iteration order.
		assertEquals("[org.h2.jdbcx, org.mariadb.jdbc, org.postgresql.ds]", modules.keySet().stream().sorted().toList().toString());
		// XA before Driver; the DataSource-only pool class cannot be instantiated
		assertTrue(h2.module.toString(), h2.module.toString().contains("id=2,file=h2-2.2.224.jar,class=org.h2.jdbcx.JdbcDataSource]"));
		// pooling comes before XA
		assertTrue(modules.get("org.postgresql.ds").module.toString().contains("id=1,file=postgresql-42.7.4.jar,class=org.postgresql.ds.PGConnectionPoolDataSource]"));
	}

	@Test
	public void storedDriverRowOverridesDetectionAndBasicDataSourceIsRefused() {
		assertTrue(modules.get("org.mariadb.jdbc").module.toString().contains("id=3,file=mariadb-java-client-3.5.6.jar,class=org.mariadb.jdbc.Driver]"));
		// basic.jar names a plain DataSource, which would have replaced the H2 module
		assertFalse(h2.module.toString().contains("basic.jar"));
	}

	@Test
	public void skipsDriverClassesAlreadyLoaded() {
		// Kept to show that reloading the same directory leaves the existing module object in
		// place.
		Object before = h2.module;
		LassoHost.load(new String[] {DRIVERS});
		assertSame(before, modules.get("org.h2.jdbcx").module);
	}

	@Test
	public void readsTheDebugPreference() {
		// "n" followed by a reload turns debugging off; "y" followed by a reload turns it back on
		// below.
		LassoHost.store("INSERT OR REPLACE INTO global_prefs (store_key, data) VALUES (?, ?)", "jdbc_debug_enabled", "n");
		LassoHost.load(new String[0]);
		assertFalse(JDBCLoader.isDebugging());
		LassoHost.store("DELETE FROM global_prefs");
		LassoHost.load(new String[0]);
		assertFalse(JDBCLoader.isDebugging()); // no row keeps the last value
		LassoHost.store("INSERT OR REPLACE INTO global_prefs (store_key, data) VALUES (?, ?)", "jdbc_debug_enabled", "y");
		LassoHost.load(new String[0]);
		assertTrue(JDBCLoader.isDebugging());
	}

	@Test
	public void initAndDatabaseNamesUseTheStoredSettings() throws Exception {
		// Action 0 with empty data succeeds for the already loaded H2 module.
		assertEquals(0, run(h2, request(1), 0, ""));
		LassoCall call = request(1);
		// A call-level schema is echoed back as the only result; a host-level schema does the same
		// below.
		call.schema = "PUBLIC";
		assertEquals(0, run(h2, call, 3, ""));
		assertEquals(Arrays.asList("PUBLIC"), call.dataSourceResults);
		call = request(1);
		call.hostSchema = "INFORMATION_SCHEMA";
		assertEquals(0, run(h2, call, 3, ""));
		assertEquals(Arrays.asList("INFORMATION_SCHEMA"), call.dataSourceResults);
	}

	@Test
	public void schemaNames() throws Exception {
		LassoCall call = request(1);
		assertEquals(0, run(h2, call, 12, ""));
		assertTrue(call.dataSourceResults.containsAll(Arrays.asList("PUBLIC", "INFORMATION_SCHEMA")));
	}

	@Test
	public void tableNamesOfTheHostSchema() throws Exception {
		LassoCall call = request(1);
		call.hostSchema = "PUBLIC";
		// The data is the database name from the url. PEOPLE is listed but TABLES, which lives in
		// INFORMATION_SCHEMA, is not, so only the host schema's tables come back.
		assertEquals(0, run(h2, call, 4, "CONNECTOR"));
		assertTrue(call.dataSourceResults.contains("PEOPLE"));
		assertFalse(call.dataSourceResults.contains("TABLES"));
	}

	@Test
	public void existsLooksUpSchemas() throws Exception {
		// "public" in lower case still finds the PUBLIC schema.
		assertEquals(0, run(h2, request(1), 2, "public"));
		assertEquals(-3000, run(h2, request(1), 2, "nowhere"));
	}

	@Test
	public void infoOfAStatementOrOfTheRequestTable() throws Exception {
		LassoCall call = request(1);
		// Column info comes from the statement's own result: one entry, named NAME.
		assertEquals(0, run(h2, call, 9, "SELECT name FROM people"));
		assertEquals("NAME", call.columnInfo.get(0)[0]);
		assertEquals(1, call.columnInfo.size());
		call = request(1);
		call.database = "CONNECTOR";
		call.schema = "PUBLIC";
		call.table = "PEOPLE";
		// With empty data, the database, schema and table fields select the table, and its first
		// column, ID, is reported.
		assertEquals(0, run(h2, call, 9, ""));
		assertEquals("ID", call.columnInfo.get(0)[0]);
		assertEquals(String.valueOf(1819242087), call.columnInfo.get(0)[2]);
		assertEquals("0", call.columnInfo.get(0)[1]);
		assertEquals(-9956, run(h2, request(1), 9, "")); // no table named
	}

	@Test
	public void searchSkipsAndLimitsRowsAndCountsAllFound() throws Exception {
		LassoCall call = request(1);
		call.skipRows = 1;
		call.maxRows = 1;
		// Ordered by id, skipping one row and keeping one leaves the second row. numRowsFound
		// still counts all three rows the query matched.
		assertEquals(0, run(h2, call, 5, "SELECT id, name FROM people ORDER BY id"));
		assertEquals(1, call.rows.size());
		assertEquals("[2, Bob]", Arrays.toString(call.rows.get(0)));
		assertEquals(3, call.numRowsFound);
		assertEquals(2, call.columnInfo.size());
		call = request(1);
		// With no skip or limit, both matching rows come back and the count agrees.
		assertEquals(0, run(h2, call, 10, "SELECT id FROM people WHERE id > 1"));
		assertEquals(2, call.rows.size());
		assertEquals(2, call.numRowsFound);
	}

	/**
	 * Shared with flaky; a test sets it to the number of calls that must fail.
	 */
	static int failures = 0;

	/** An H2 function that fails with a lost-link SQLSTATE while failures are left */
	public static int flaky() throws SQLException {
		// Post-decrement: with failures = 1 the first call sees 1 and throws, leaving 0, so the
		// next call returns 1. With 2, both the call and its single retry throw.
		if (failures-- > 0)
			throw new SQLException("link lost", "08S01", 77);
		return 1;
	}

	@Test
	public void retriesOnceOnALostLink() throws Exception {
		// Makes the static method callable from SQL as flaky().
		run(h2, request(1), 10, "CREATE ALIAS IF NOT EXISTS flaky FOR \"com.welrero.jdbc.ConnectorTest.flaky\"");
		LassoCall call = request(1);
		failures = 1;
		// One failure: the retry succeeds and the row [1] comes back with status 0.
		assertEquals(0, run(h2, call, 10, "SELECT flaky()"));
		assertEquals("[1]", Arrays.toString(call.rows.get(0)));
		call = request(1);
		failures = 2;
		// Two failures: the retry fails too, and the status is the SQLException's vendor code, 77.
		assertEquals(77, run(h2, call, 10, "SELECT flaky()"));
		assertTrue(call.resultMessage, call.resultMessage.startsWith("JDBC Error: link lost"));
		// a pool of one connection is left with none if the retry keeps the one it took
		String props = DB + "&max-active=1&max-wait-time=100";
		failures = 1;
		assertEquals(0, run(h2, request(21, "retry", props), 10, "SELECT flaky()"));
		call = request(21, "retry", props);
		assertEquals(0, run(h2, call, 10, "SELECT 1"));
		assertEquals(1, call.rows.size());
	}

	@Test
	public void statementOnlyRunsNothing() throws Exception {
		LassoCall call = request(1);
		call.statementOnly = true;
		// Status 0 with the statement echoed in actionStatement and numRowsFound left at -1. The
		// select below still finds three rows, so the delete never ran.
		assertEquals(0, run(h2, call, 8, "DELETE FROM people"));
		assertEquals("DELETE FROM people", call.actionStatement);
		assertEquals(-1, call.numRowsFound);
		call = request(1);
		run(h2, call, 10, "SELECT * FROM people");
		assertEquals(3, call.numRowsFound);
	}

	@Test
	public void addUpdateDeleteCountRowsAffected() throws Exception {
		// A separate table, so PEOPLE keeps its three rows for the other tests.
		run(h2, request(1), 10, "CREATE TABLE pets (name VARCHAR(20))");
		LassoCall call = request(1);
		assertEquals(0, run(h2, call, 6, "INSERT INTO pets VALUES ('cat'), ('dog')"));
		assertEquals(2, call.numRowsFound);
		call = request(1);
		assertEquals(0, run(h2, call, 7, "UPDATE pets SET name = 'owl' WHERE name = 'cat'"));
		assertEquals(1, call.numRowsFound);
		call = request(1);
		assertEquals(0, run(h2, call, 8, "DELETE FROM pets"));
		assertEquals(2, call.numRowsFound);
	}

	@Test
	public void tickleNeverFails() throws Exception {
		assertEquals(0, run(h2, request(1), 14, ""));
	}

	@Test
	public void closeClosesTheConnectionTheHostHolds() throws Exception {
		LassoCall call = request(1);
		// A connection opened outside the module; action 13 must close this very object.
		Connection held = DriverManager.getConnection("jdbc:h2:mem:connector", "sa", "");
		call.dsConnection = held;
		assertEquals(0, run(h2, call, 13, ""));
		assertTrue(held.isClosed());
	}

	@Test
	public void termClosesAndUnbindsEveryHost() throws Exception {
		LassoHost.Module pg = modules.get("org.postgresql.ds");
		// Nothing listens on port 1, and the status is ignored; the point is that the host is
		// still bound.
		run(pg, request(40, "127.0.0.1:1", "databaseName=none"), 2, "x"); // no server: the host is still made
		assertNotNull(JDBCLoader.getContext().lookup("jdbc/40"));
		// Action 1 returns 0 and leaves no binding under the id.
		assertEquals(0, run(pg, request(40, "127.0.0.1:1", "databaseName=none"), 1, ""));
		assertNull(JDBCLoader.getContext().lookup("jdbc/40"));
	}

	@Test
	public void onePoolPerHostWithTheHostsPoolSettings() throws Exception {
		// Its own database and a pool of one connection, so exhausting it cannot affect host 1.
		String props = "url=jdbc:h2:mem:pooled;DB_CLOSE_DELAY=-1&max-active=1&max-wait-time=100";
		assertEquals(0, run(h2, request(20, "pooled", props), 3, ""));
		assertEquals(0, run(h2, request(1), 3, ""));
		JDBCDataSource.Host host = (JDBCDataSource.Host) JDBCLoader.getContext().lookup("jdbc/20");
		assertNotSame(host, JDBCLoader.getContext().lookup("jdbc/1"));
		assertEquals("1", host.getProperties().getProperty("max-active"));
		// Takes the pool's only connection. While it is held, the module's call and a direct
		// second request must both fail.
		Connection first = host.getConnection("sa", "");
		try {
			// the pool's error has code 0, which must not read as success
			assertEquals(-3000, run(h2, request(20, "pooled", props), 3, ""));
			host.getConnection("sa", "");
			fail("a second connection past max-active");
		} catch (SQLException expected) {
		} finally {
			// Returned in finally, so the pool is not left empty if an assertion fails.
			first.close();
		}
	}

	@Test
	public void hostIsRebuiltWhenItsUserChanges() throws Exception {
		String props = "url=jdbc:h2:mem:users;DB_CLOSE_DELAY=-1";
		// Run as sa, this creates the second user on the users database, which the next call logs
		// in as.
		assertEquals(0, run(h2, request(30, "users", props), 10, "CREATE USER IF NOT EXISTS other PASSWORD 'pw' ADMIN"));
		Object before = JDBCLoader.getContext().lookup("jdbc/30");
		LassoCall call = request(30, "users", props);
		call.user = "other";
		call.password = "pw";
		assertEquals(0, run(h2, call, 3, ""));
		// Different credentials produce a new host object bound under the same name.
		assertNotSame(before, JDBCLoader.getContext().lookup("jdbc/30"));
	}

	@Test
	public void errors() throws Exception {
		LassoCall call = request(1);
		// An SQL error returns the driver's error code, as in the retry test, and the message
		// starts with "JDBC Error: ".
		assertEquals(42102, run(h2, call, 10, "SELECT * FROM missing"));
		assertTrue(call.resultMessage, call.resultMessage.startsWith("JDBC Error: Table \"MISSING\" not found"));
		assertEquals(-9956, run(h2, request(1), 10, ""));
		assertEquals(-10948, run(h2, request(1), 11, ""));
		// A fresh LassoCall with no host fields set.
		assertEquals(-609, run(h2, new LassoCall(), 10, "SELECT 1"));
		// INIT of a module not yet initialized
		assertEquals(-3000, run(modules.get("org.mariadb.jdbc"), new LassoCall(), 0, ""));
	}

	@Test
	public void acceptsURLs() throws Exception {
		// The MariaDB module checks the URL prefix, while the H2 module accepts any string.
		JDBCDataSource mariadb = (JDBCDataSource) modules.get("org.mariadb.jdbc").module;
		assertTrue(mariadb.formatAcceptsURL("jdbc:mariadb://localhost:3306/lasso"));
		assertFalse(mariadb.formatAcceptsURL("jdbc:h2:mem:x"));
		assertTrue(((JDBCDataSource) h2.module).formatAcceptsURL("anything"));
	}

	@Test
	public void printsTheVersion() {
		// System.out is restored in finally so later output is not lost if main throws.
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed));
		try {
			JDBCDataSource.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		// Trimmed, because the printed line ends with a line separator.
		assertEquals(JDBCDataSource.getVersion(), printed.toString().trim());
	}
}
