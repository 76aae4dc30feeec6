/*
 * Holds one JDBC connection to a MySQL database, opened in the constructor from the host, port
 * 3306, database name and credentials. Connect, close and statement failures are printed and sent
 * to the server console instead of being thrown. execute and query both go through prepare, which
 * binds the varargs to the placeholders. query copies the rows into a CachedRowSet, so the caller
 * can read them after the statement is closed. The connection field is static, so each new
 * instance replaces the connection seen by all instances.
 */
package de.ralvenor.coinsystem.sql;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.sql.rowset.CachedRowSet;
import javax.sql.rowset.RowSetProvider;

import org.bukkit.Bukkit;

public final class MySQL {

	private String host = "";
	private String user = "";
	private String password = "";
	private String database = "";
	private int port = 3306;

	/**
	 * Stays null if connecting fails; prepare turns that into an SQLException, which execute and
	 * query log.
	 */
	private static Connection connection;

	public MySQL(String user, String password, String database, String host) {
		this.user = user;
		this.password = password;
		this.database = database;
		this.host = host;
		this.connect();
	}

	private void connect() {
		try {
			connection = DriverManager.getConnection(
					"jdbc:mysql://" + this.host + ":" + this.port + "/"
							+ this.database + "?autoReconnect=true", this.user,
					this.password);
			Bukkit.getConsoleSender().sendMessage(
					"§7[§cMySQLAPI§7]" + "§7[§e" + this.database
							+ "§7] §aMySQL-Verbindung hergestellt.");

		} catch (SQLException ex) {
			ex.printStackTrace();
			Bukkit.getConsoleSender().sendMessage(
					"§7[§cMySQLAPI§7]" + "§7[§e" + this.database
							+ "§7] §cMySQL-Verbindung fehlgeschlagen!");
		}
	}

	/**
	 * Closes the connection but leaves the field set; when no connection exists it only logs a
	 * message.
	 */
	public void close() {
		if (connection != null) {
			try {
				connection.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}

			Bukkit.getConsoleSender().sendMessage(
					"§7[§cMySQLAPI§7]" + "§7[§e" + this.database
							+ "§7] §cMySQL-Verbindung geschlossen!");
		} else {
			Bukkit.getConsoleSender()
					.sendMessage(
							"§7[§cMySQLAPI§7]"
									+ "§7[§e"
									+ this.database
									+ "§7] §cVerbindung konnte nicht geschlossen werden, da keine exisitert!");
		}
	}

	// Binds the given values to the '?' placeholders of the statement in order
	private PreparedStatement prepare(String sql, Object... params) throws SQLException {
		if (connection == null) {
			throw new SQLException("Keine MySQL-Verbindung");
		}
		PreparedStatement statement = connection.prepareStatement(sql);
		// JDBC parameter indices start at 1, so params[0] fills the first '?', params[1] the
		// second, and so on.
		for (int i = 0; i < params.length; i++) {
			statement.setObject(i + 1, params[i]);
		}
		return statement;
	}

	/**
	 * try-with-resources closes the statement even when it fails; the caller gets no sign of
	 * failure beyond the console log.
	 */
	public final void execute(String sql, Object... params) {
		try (PreparedStatement statement = prepare(sql, params)) {
			statement.executeUpdate();
		} catch (SQLException ex) {
			ex.printStackTrace();
			Bukkit.getConsoleSender().sendMessage(
					"§7[§cMySQLAPI§7]" + "§7[§e" + this.database
							+ "§7] §cFehler im Statement: §7" + sql);
		}
	}

	/**
	 * Returns null if the statement fails; failures are logged with the SQL text, not thrown. The rows
	 * are copied, so the statement is closed before they are returned.
	 */
	public final ResultSet query(String sql, Object... params) {
		ResultSet rs = null;
		try (PreparedStatement statement = prepare(sql, params)) {
			// The copy holds every row in memory, which lets the statement and its live result
			// close at the end of the try block.
			CachedRowSet rows = RowSetProvider.newFactory().createCachedRowSet();
			rows.populate(statement.executeQuery());
			rs = rows;
		} catch (SQLException ex) {
			ex.printStackTrace();
			Bukkit.getConsoleSender().sendMessage(
					"§7[§cMySQLAPI§7]" + "§7[§e" + this.database
							+ "§7] §cFehler im Statement: §7" + sql);
		}
		return rs;
	}
}
