package de.ralvenor.coinsystem.coinapi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.UUID;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import server.StandInServer;

/**
 * Runs CoinAPI as the stand-in server does, in the working directory target/.
 */
class CoinAPITest {

	final UUID id = UUID.randomUUID();
	final Player player = () -> id;
	final String uuid = id.toString();

	/**
	 * A first start: plugins/CoinAPI/ holds no file but the given config.yml, if any.
	 */
	static void firstStart(String config) throws Exception {
		File folder = CoinAPI.config.getParentFile();
		folder.mkdirs();
		for(File file : folder.listFiles()) {
			file.delete();
		}
		folder.delete();
		if(config != null) {
			folder.mkdirs();
			Files.writeString(CoinAPI.config.toPath(), config);
		}
		restart();
	}

	/**
	 * Loads the files again, as the class initialization of a new server run does, then enables.
	 */
	static void restart() throws Exception {
		CoinAPI.configcfg = YamlConfiguration.loadConfiguration(CoinAPI.config);
		CoinAPI.datacfg = YamlConfiguration.loadConfiguration(CoinAPI.data);
		CoinAPI.ismysql = false;
		StandInServer.start();
	}

	int stored() {
		return YamlConfiguration.loadConfiguration(CoinAPI.data).getInt(uuid);
	}

	int entries() throws Exception {
		return Files.readAllLines(CoinAPI.data.toPath()).size();
	}

	@BeforeEach
	void start() throws Exception {
		firstStart(null);
	}

	@Test
	void firstEnableCreatesDataFileAndDefaultConfig() {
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
	void registerCreatesOneZeroEntryAndKeepsBalance() throws Exception {
		CoinAPI.addInDB(player);
		CoinAPI.addInDBUUID(uuid);
		assertEquals(0, stored());
		assertEquals(1, entries());
		CoinAPI.setCoinsUUID(uuid, 5);
		CoinAPI.addInDB(player);
		CoinAPI.addInDBUUID(uuid);
		assertEquals(5, stored());
	}

	@Test
	void setAddAndReadLastAcrossRestart() throws Exception {
		CoinAPI.setCoins(player, 50);
		CoinAPI.addCoins(player, -20);
		assertEquals(30, CoinAPI.getCoins(player));
		assertEquals(30, CoinAPI.getCoinsUUID(uuid));
		CoinAPI.setCoinsUUID(uuid, 7);
		CoinAPI.addCoinsUUID(uuid, 3);
		assertEquals(10, stored());
		restart();
		assertEquals(10, CoinAPI.getCoins(player));
		assertEquals(1, entries());
	}

	@Test
	void unknownPlayerReadsZeroAndGetsEntry() throws Exception {
		assertEquals(0, CoinAPI.getCoins(player));
		assertEquals(1, entries());
		assertEquals(0, CoinAPI.getCoinsUUID(UUID.randomUUID().toString()));
		assertEquals(2, entries());
	}
}
