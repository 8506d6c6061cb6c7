/* Stand-in for the Bukkit API's DisplaySlot. Not the real API. */
package org.bukkit.scoreboard;

public enum DisplaySlot {
    SIDEBAR
}
