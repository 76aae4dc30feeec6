/*
 * Tests the MySQL wrapper against a live database and reads its console output, which Bukkit's
 * console sender prints to System.out. connect swaps in a buffer before building the wrapper, so
 * the connect message is captured, and restoreConsole puts the real stream back after each test.
 */
package de.ralvenor.coinsystem.sql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.sql.ResultSet;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Runs against the MySQL database that .ci/run creates, with the console caught.
 */
class MySQLTest {

	/**
	 * Kept in a static field so the real stream is saved once, before any test replaces it.
	 */
	static final PrintStream OUT = System.out;
	final ByteArrayOutputStream console = new ByteArrayOutputStream();
	MySQL mysql;

	@BeforeEach
	void connect() {
		// Autoflush makes each printed line reach the buffer at once.
		System.setOut(new PrintStream(console, true, StandardCharsets.UTF_8));
		mysql = new MySQL("coinapi", "coinapi", "coinapi", "localhost");
	}

	@AfterEach
	void restoreConsole() {
		System.setOut(OUT);
	}

	String console() {
		return console.toString(StandardCharsets.UTF_8);
	}

	@Test
	void connectLogsSuccessOrFailure() {
		assertTrue(console().contains("§7[§ecoinapi§7] §aMySQL-Verbindung hergestellt."));
		// The buffer still holds the earlier success line, and the failure line is added to it.
		new MySQL("coinapi", "wrong", "coinapi", "localhost");
		assertTrue(console().contains("§7[§ecoinapi§7] §cMySQL-Verbindung fehlgeschlagen!"));
	}

	@Test
	void executeAndQueryBindArgumentsInOrder() throws Exception {
		// A temporary table lasts only for the session, so the test needs no cleanup.
		mysql.execute("CREATE TEMPORARY TABLE pairs(name VARCHAR(10), amount INT)");
		mysql.execute("INSERT INTO pairs(name, amount) VALUES (?, ?)", "a", 5);
		ResultSet rs = mysql.query("SELECT name, amount FROM pairs WHERE name=? AND amount=?", "a", 5);
		assertTrue(rs.next());
		assertEquals("a", rs.getString(1));
		assertEquals(5, rs.getInt(2));
		// Checked after the row is read: the result set must still be readable while its statement
		// is absent or closed.
		assertTrue(rs.getStatement() == null || rs.getStatement().isClosed());
	}

	@Test
	void failingStatementIsLoggedWithItsSql() {
		mysql.execute("DELETE FROM missing");
		assertTrue(console().contains("§cFehler im Statement: §7DELETE FROM missing"));
		// A failing query is expected to return null instead of throwing.
		assertNull(mysql.query("SELECT * FROM missing"));
		assertTrue(console().contains("§cFehler im Statement: §7SELECT * FROM missing"));
	}
}
