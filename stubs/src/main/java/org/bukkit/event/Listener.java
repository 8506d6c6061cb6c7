/* Stand-in for the Bukkit API's Listener. Not the real API. */
package org.bukkit.event;

public interface Listener {
}
