package org.bukkit.command;

/**
 * Stand-in for the Bukkit server API: the server console.
 */
public interface ConsoleCommandSender {

	void sendMessage(String message);
}
