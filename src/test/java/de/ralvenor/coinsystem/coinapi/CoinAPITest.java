/*
 * Tests CoinAPI end to end: each test calls firstStart to empty plugins/CoinAPI/ and drop the
 * coins table, then starts the plug-in through StandInServer.start, and checks the outcome through
 * CoinAPI's static API. stored() and entries() read the backing store directly, either data.db or
 * the MySQL table, depending on CoinAPI.ismysql. Parameterized tests run once with the YAML data
 * file and once with MySQL. All tests share CoinAPI's static fields, so restart must reset them
 * before every start.
 */
package de.ralvenor.coinsystem.coinapi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.UUID;

import de.ralvenor.coinsystem.sql.MySQL;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import server.StandInServer;

/**
 * Runs CoinAPI as the stand-in server does, in the working directory target/, with storage in data.db
 * or in the MySQL database that .ci/run creates.
 */
class CoinAPITest {

	/**
	 * The keys are flat dotted paths, which FileConfiguration reads as whole keys; the credentials
	 * match the JDBC connection that firstStart opens.
	 */
	static final String MYSQL = "MySQL: true\nMySQL.user: coinapi\nMySQL.password: coinapi\n"
			+ "MySQL.host: localhost\nMySQL.database: coinapi\n";

	final UUID id = UUID.randomUUID();
	/**
	 * Player has a single method, so a lambda returning the fixed id serves as a player.
	 */
	final Player player = () -> id;
	final String uuid = id.toString();

	/**
	 * A first start: plugins/CoinAPI/ holds no file but the given config.yml, if any, and the
	 * database has no table coins.
	 */
	static void firstStart(String config) throws Exception {
		File folder = CoinAPI.config.getParentFile();
		// mkdirs comes first because listFiles returns null for a folder that does not exist, and
		// the loop would then throw.
		folder.mkdirs();
		for(File file : folder.listFiles()) {
			file.delete();
		}
		// The folder is deleted after being emptied, so a null config leaves no plug-in folder at
		// all.
		folder.delete();
		if(config != null) {
			folder.mkdirs();
			Files.writeString(CoinAPI.config.toPath(), config);
		}
		// The table is dropped in the YAML runs too, so every test needs the coinapi database to
		// be reachable.
		try(Connection connection = DriverManager.getConnection("jdbc:mysql://localhost:3306/coinapi", "coinapi", "coinapi")) {
			connection.createStatement().execute("DROP TABLE IF EXISTS coins");
		}
		restart();
	}

	/**
	 * Loads the files again, as the class initialization of a new server run does, then enables.
	 */
	static void restart() throws Exception {
		CoinAPI.configcfg = YamlConfiguration.loadConfiguration(CoinAPI.config);
		CoinAPI.datacfg = YamlConfiguration.loadConfiguration(CoinAPI.data);
		// Resetting ismysql keeps a MySQL flag from an earlier test from carrying over, so the
		// flag reflects only this start.
		CoinAPI.ismysql = false;
		StandInServer.start();
	}

	int stored() throws Exception {
		if(!CoinAPI.ismysql) {
			// Reloading from disk shows only what was saved; a uuid with no entry reads as 0.
			return YamlConfiguration.loadConfiguration(CoinAPI.data).getInt(uuid);
		}
		ResultSet rs = CoinAPI.mysql.query("SELECT coins FROM coins WHERE uuid=?", uuid);
		rs.next();
		return rs.getInt(1);
	}

	int entries() throws Exception {
		if(!CoinAPI.ismysql) {
			// Each uuid is one top-level line in the block-style YAML, so the line count equals
			// the entry count.
			return Files.readAllLines(CoinAPI.data.toPath()).size();
		}
		ResultSet rs = CoinAPI.mysql.query("SELECT COUNT(*) FROM coins");
		rs.next();
		return rs.getInt(1);
	}

	@Test
	void firstEnableCreatesDataFileAndDefaultConfig() throws Exception {
		firstStart(null);
		assertTrue(new File("plugins/CoinAPI/data.db").isFile());
		YamlConfiguration config = YamlConfiguration.loadConfiguration(new File("plugins/CoinAPI/config.yml"));
		assertTrue(config.contains("MySQL"));
		assertFalse(config.getBoolean("MySQL"));
		assertEquals("user", config.getString("MySQL.user"));
		assertEquals("password", config.getString("MySQL.password"));
		assertEquals("host", config.getString("MySQL.host"));
		assertEquals("database", config.getString("MySQL.database"));
		assertFalse(CoinAPI.ismysql);
	}

	@Test
	void enableLeavesExistingConfigAsItWas() throws Exception {
		firstStart("MySQL.user: owner\n");
		assertEquals("MySQL.user: owner\n", Files.readString(CoinAPI.config.toPath()));
	}

	@Test
	void mysqlEnableCreatesTable() throws Exception {
		firstStart(MYSQL);
		assertTrue(CoinAPI.ismysql);
		assertEquals(0, entries());
	}

	@Test
	void failedFirstConnectIsLoggedAndStartGoesOn() throws Exception {
		// Clears MySQL's private static connection so that the wrong-password start cannot fall
		// back on a connection left by an earlier test.
		Field connection = MySQL.class.getDeclaredField("connection");
		connection.setAccessible(true);
		connection.set(null, null);
		firstStart(MYSQL.replace("password: coinapi", "password: wrong"));
		// The test passes only if startup continued far enough after the failed connect to create
		// data.db.
		assertTrue(CoinAPI.data.isFile());
	}

	@ParameterizedTest
	@ValueSource(booleans = {false, true})
	void registerCreatesOneZeroEntryAndKeepsBalance(boolean mysql) throws Exception {
		firstStart(mysql ? MYSQL : null);
		CoinAPI.addInDB(player);
		CoinAPI.addInDBUUID(uuid);
		assertEquals(0, stored());
		assertEquals(1, entries());
		CoinAPI.setCoinsUUID(uuid, 5);
		// Registering again after setting 5 must not reset the balance, and the earlier double
		// registration must leave one entry.
		CoinAPI.addInDB(player);
		CoinAPI.addInDBUUID(uuid);
		assertEquals(5, stored());
	}

	@ParameterizedTest
	@ValueSource(booleans = {false, true})
	void setAddAndReadLastAcrossRestart(boolean mysql) throws Exception {
		firstStart(mysql ? MYSQL : null);
		CoinAPI.setCoins(player, 50);
		// 50 plus -20 gives 30; later 7 plus 3 gives 10.
		CoinAPI.addCoins(player, -20);
		assertEquals(30, CoinAPI.getCoins(player));
		assertEquals(30, CoinAPI.getCoinsUUID(uuid));
		CoinAPI.setCoinsUUID(uuid, 7);
		CoinAPI.addCoinsUUID(uuid, 3);
		assertEquals(10, stored());
		// restart reloads datacfg from disk, so reading 10 afterwards shows the value was saved.
		restart();
		assertEquals(10, CoinAPI.getCoins(player));
		assertEquals(1, entries());
	}

	@ParameterizedTest
	@ValueSource(booleans = {false, true})
	void unknownPlayerReadsZeroAndGetsEntry(boolean mysql) throws Exception {
		firstStart(mysql ? MYSQL : null);
		assertEquals(0, CoinAPI.getCoins(player));
		assertEquals(1, entries());
		// A new random uuid reads as 0 and gets its own entry, so the count goes from 1 to 2.
		assertEquals(0, CoinAPI.getCoinsUUID(UUID.randomUUID().toString()));
		assertEquals(2, entries());
	}
}
