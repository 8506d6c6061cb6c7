/* Stand-in for the Bukkit API's Plugin. Not the real API. */
package org.bukkit.plugin;

import java.io.File;

public interface Plugin {

    File getDataFolder();
}
