package org.bukkit.entity;

import java.util.UUID;

/**
 * Stand-in for the Bukkit server API: a player, known here by its UUID.
 */
public interface Player {

	UUID getUniqueId();
}
