package org.bukkit;

import org.bukkit.command.ConsoleCommandSender;

/**
 * Stand-in for the Bukkit server API: the console prints each message as a line.
 */
public final class Bukkit {

	public static ConsoleCommandSender getConsoleSender() {
		return System.out::println;
	}
}
