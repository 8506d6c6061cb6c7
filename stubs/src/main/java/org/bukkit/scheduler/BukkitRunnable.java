/* Stand-in for the Bukkit API's BukkitRunnable: runs on the stand-in server's ticks. Not the real API. */
package org.bukkit.scheduler;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

public abstract class BukkitRunnable implements Runnable {

    /** Runs once, at the next tick. */
    public void runTask(Plugin plugin) {
        Bukkit.getServer().schedule(this, 0, 0);
    }

    public void runTaskTimer(Plugin plugin, long delay, long period) {
        Bukkit.getServer().schedule(this, delay, period);
    }
}
