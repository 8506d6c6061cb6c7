/* Stand-in for the Bukkit API's OfflinePlayer. Not the real API. */
package org.bukkit;

import java.util.UUID;

import org.bukkit.entity.Player;

public interface OfflinePlayer {

    UUID getUniqueId();

    /** The online player, or null. */
    Player getPlayer();
}
