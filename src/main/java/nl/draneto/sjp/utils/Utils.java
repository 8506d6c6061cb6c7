/*
 * Converts '&'-prefixed colour codes into Minecraft chat colours.
 */
package nl.draneto.sjp.utils;

import org.bukkit.ChatColor;

public class Utils {

    public static String chat(String s) {
        return ChatColor.translateAlternateColorCodes('&', s);
    }
}
