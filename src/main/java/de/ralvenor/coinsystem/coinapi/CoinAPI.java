/*
 * Keeps an integer coin balance for each player, keyed by the UUID string, in either a MySQL table
 * named coins or the YAML file data.db. The backend is chosen in onEnable from the config flag;
 * until then, or when the flag is false, the file is used. Every read and write first calls
 * addInDB or addInDBUUID, so an unknown player gets a balance of 0 before the real operation. The
 * Player and UUID-string variants do the same work, and the file backend saves the whole file
 * after each change.
 */
package de.ralvenor.coinsystem.coinapi;

import de.ralvenor.coinsystem.sql.MySQL;

import java.io.File;
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public class CoinAPI extends JavaPlugin {

	
	public static File config = new File("plugins/CoinAPI/", "config.yml");
	/**
	 * Loaded once when the class initialises; createConfig writes its defaults into this same
	 * object, so onEnable can read them without reloading.
	 */
	public static FileConfiguration configcfg = YamlConfiguration.loadConfiguration(config);
	
	public static File data = new File("plugins/CoinAPI/", "data.db");
	/**
	 * Top-level keys are UUID strings and values are balances; a file missing at class load gives
	 * an empty configuration.
	 */
	public static FileConfiguration datacfg = YamlConfiguration.loadConfiguration(data);
	
	/**
	 * Selects the backend for every static method; it stays false unless onEnable finds the flag
	 * set, and mysql is only assigned when it becomes true.
	 */
	public static boolean ismysql = false;
	public static MySQL mysql;

	public static String user = "";
	public static String password = "";
	public static String host = "";
	public static String database = "";
	
	
	@Override
	public void onEnable() {
		if(!getDataFolder().exists()) {
			getDataFolder().mkdir();
		}
		createConfig();
		
		// The connection settings are read only in the MySQL branch; the file backend ignores
		// them.
		if(configcfg.getBoolean("MySQL")) {
			ismysql = true;
			user = configcfg.getString("MySQL.user");
			password = configcfg.getString("MySQL.password");
			host = configcfg.getString("MySQL.host");
			database = configcfg.getString("MySQL.database");
			mysql = new MySQL(user, password, database, host);
			
			// One row per UUID is kept by the existence check in addInDB and addInDBUUID, not by a
			// table constraint.
			mysql.execute("CREATE TABLE IF NOT EXISTS coins(uuid VARCHAR(50), coins INT(10))");
		}
		
		if(!data.exists()) {
			try {
				data.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	@Override
	public void onDisable() {
		// Guarded because mysql is null whenever the MySQL branch of onEnable did not run.
		if(ismysql) {
			mysql.close();
		}
	}
	
	
	public static void addInDB(Player player) {
		ResultSet rs;
		if(ismysql) {
			rs = mysql.query("SELECT * FROM coins WHERE uuid='" + player.getUniqueId().toString() + "'");
			try {
				// A null result means the lookup failed and is treated like an existing row, so
				// nothing is inserted; only an empty result leads to the insert of 0.
				if(rs == null || rs.next()) {
					return;
				} else {
					mysql.execute("INSERT INTO coins(uuid, coins) VALUES ('" + player.getUniqueId().toString() + "', 0);");
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}
		} else {
			// An existing key returns early, so a balance already stored is never reset to 0.
			if(datacfg.contains(player.getUniqueId().toString())) {
				return;
			}
			datacfg.set(player.getUniqueId().toString(), 0);
			try {
				datacfg.save(data);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	public static void addInDBUUID(String uuid) {
		ResultSet rs;
		if(ismysql) {
			// Same steps as addInDB, but the UUID is bound to the placeholder instead of being
			// written into the SQL text.
			rs = mysql.query("SELECT * FROM coins WHERE uuid=?", uuid);
			try {
				if(rs == null || rs.next()) {
					return;
				} else {
					mysql.execute("INSERT INTO coins(uuid, coins) VALUES (?, 0);", uuid);
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}
		} else {
			if(datacfg.contains(uuid)) {
				return;
			}
			datacfg.set(uuid, 0);
			try {
				datacfg.save(data);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	
	public static void setCoins(Player player, int coins) {
		// The row must exist first, because an UPDATE for an unknown UUID matches nothing and
		// would leave no balance.
		addInDB(player);
		if(ismysql) {
			mysql.execute("UPDATE coins SET coins=" + coins + " WHERE uuid='" + player.getUniqueId().toString() + "'");
		} else {
			datacfg.set(player.getUniqueId().toString(), coins);
			try {
				datacfg.save(data);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	public static void setCoinsUUID(String uuid, int coins) {
		addInDBUUID(uuid);
		if(ismysql) {
			// The coin amount is written into the SQL text and only the UUID is bound.
			mysql.execute("UPDATE coins SET coins=" + coins + " WHERE uuid=?", uuid);
		} else {
			datacfg.set(uuid, coins);
			try {
				datacfg.save(data);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Reads the balance and writes back the sum in a separate statement; for example, 40 plus -15
	 * stores 25, since negative amounts subtract and the int addition has no bound check.
	 */
	public static void addCoins(Player player, int coins) {
		addInDB(player);
		if(ismysql) {
			ResultSet rs = mysql.query("SELECT * FROM coins WHERE uuid='" + player.getUniqueId().toString() + "'");
			int current = 0;
			// A failed read returns without writing, so the balance is left as it was.
			if(rs == null) {
				return;
			}
			try {
				if(rs.next()) {
					// If no row is found, current stays 0 and the update writes coins alone; a failed
					// read changes nothing.
					current = rs.getInt("coins");
				}
			} catch (SQLException e) {
				e.printStackTrace();
				return;
			}
			mysql.execute("UPDATE coins SET coins=" + (current + coins) + " WHERE uuid='" + player.getUniqueId().toString() + "'");
		} else {
			// getInt gives 0 for a missing key, though addInDB has just stored 0 for a new player
			// anyway.
			int current = datacfg.getInt(player.getUniqueId().toString());
			datacfg.set(player.getUniqueId().toString(), current + coins);
			try {
				datacfg.save(data);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	public static void addCoinsUUID(String uuid, int coins) {
		addInDBUUID(uuid);
		if(ismysql) {
			ResultSet rs = mysql.query("SELECT * FROM coins WHERE uuid=?", uuid);
			int current = 0;
			if(rs == null) {
				return;
			}
			try {
				if(rs.next()) {
					current = rs.getInt("coins");
				}
			} catch (SQLException e) {
				e.printStackTrace();
				return;
			}
			mysql.execute("UPDATE coins SET coins=" + (current + coins) + " WHERE uuid=?", uuid);
		} else {
			int current = datacfg.getInt(uuid);
			datacfg.set(uuid, current + coins);
			try {
				datacfg.save(data);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	
	/**
	 * Returns 0 when the query fails or finds no row; reading also creates a row or key of 0 for
	 * an unknown player.
	 */
	public static Integer getCoins(Player player) {
		addInDB(player);
		int current = 0;
		if(ismysql) {
			ResultSet rs = mysql.query("SELECT * FROM coins WHERE uuid='" + player.getUniqueId().toString() + "'");
			try {
				if(rs != null && rs.next()) {
					current = rs.getInt("coins");
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}
		} else {
			current = datacfg.getInt(player.getUniqueId().toString());
		}
		return current;
	}
	
	public static Integer getCoinsUUID(String uuid) {
		addInDBUUID(uuid);
		int current = 0;
		if(ismysql) {
			ResultSet rs = mysql.query("SELECT * FROM coins WHERE uuid=?", uuid);
			try {
				if(rs != null && rs.next()) {
					current = rs.getInt("coins");
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}
		} else {
			current = datacfg.getInt(uuid);
		}
		return current;
	}
	
	
	/**
	 * Writes defaults only when the file does not exist; an existing file is never changed here.
	 */
	public void createConfig() {
		if(!config.exists()) {
			try {
				config.createNewFile();
				configcfg.set("MySQL", false);
				configcfg.set("MySQL.user", "user");
				configcfg.set("MySQL.password", "password");
				configcfg.set("MySQL.host", "host");
				configcfg.set("MySQL.database", "database");
				configcfg.save(config);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
