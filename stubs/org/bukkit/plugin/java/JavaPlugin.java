package org.bukkit.plugin.java;

import java.io.File;

import server.StandInServer;

/**
 * Stand-in for the Bukkit server API: a plug-in, whose data folder is plugins/ plus the name in its
 * plugin.yml.
 */
public abstract class JavaPlugin {

	public void onEnable() {
	}

	public void onDisable() {
	}

	public File getDataFolder() {
		return new File("plugins", (String) StandInServer.description().get("name"));
	}
}
