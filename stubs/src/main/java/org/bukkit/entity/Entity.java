/* Stand-in for the Bukkit API's Entity. Not the real API. */
package org.bukkit.entity;

import org.bukkit.command.CommandSender;

public interface Entity extends CommandSender {
}
