/* Stand-in for the Bukkit API's OfflinePlayer. Not the real API. */
package org.bukkit;

import java.util.UUID;

import org.bukkit.entity.Player;

public interface OfflinePlayer {

    UUID getUniqueId();

    /** Whether the player joined since the stand-in server started. */
    boolean hasPlayedBefore();

    /** The online player, or null. */
    Player getPlayer();
}
