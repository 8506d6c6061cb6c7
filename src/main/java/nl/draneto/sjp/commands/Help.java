/*
 * Handles the /help command by reading help.yml from the plugin's data folder on every call and
 * seeding it with three lists of command lines when the "default" key is absent. It then sends a
 * framed block: the default list to everyone, plus the permissions and professions lists only to
 * senders holding the matching node or sjp.*. The constructor hooks this executor to the "help"
 * command.
 */
package nl.draneto.sjp.commands;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import nl.draneto.sjp.Main;
import nl.draneto.sjp.utils.Utils;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

public class Help implements CommandExecutor {

	private Main plugin;

	/**
	 * Building this object is what registers it as the executor for "help", so it has to be
	 * constructed once the plugin is available.
	 */
	public Help(Main plugin) {
		this.plugin = plugin;
		plugin.getCommand("help").setExecutor(this);
	}


	@Override
	public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {

		// The file is loaded fresh on each call, so edits to help.yml show on the next /help
		// without a reload.
		File h = new File(plugin.getDataFolder(), "help.yml");
		FileConfiguration help = YamlConfiguration.loadConfiguration(h);

		if (command.getName().equalsIgnoreCase("help")) {

			//On first run
			if (!help.isSet("default")) {
				//List to hold the messages
				List<String> defaultList = new ArrayList<>();
				List<String> permsList = new ArrayList<>();
				List<String> profList = new ArrayList<>();


				//Set the options
				defaultList.add("/profession set <profession>");

				permsList.add("/perms player add <player> <permission>");
				permsList.add("/perms player remove <player> <permission>");
				permsList.add("/perms player set group <group> <player>");
				permsList.add("/perms player remove group <group> <player>");
				permsList.add("/perms group create <group>");
				permsList.add("/perms group delete <group>");
				permsList.add("/perms group set prefix <group> <prefix>");
				permsList.add("/perms group add p <group> <permission>");
				permsList.add("/perms group remove p <group> <permission>");

				profList.add("/profession set <player> <profession>");
				profList.add("/profession unset <player> job");


				// Seeding depends only on "default": a file that has it is left untouched, even if
				// the other two keys are missing. A failed save is only printed, and this call
				// still sends the lists held in memory.
				help.set("default", defaultList);
				help.set("permissions", permsList);
				help.set("professions", profList);
				try {
					help.save(h);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			//Send the header message
			sender.sendMessage(Utils.chat("&b-=<&4SimpleJobPerms&b>=-"));
			sender.sendMessage("");

			//List with all the messages
			List<String> defaultHelp    = (List<String>) help.getList("default");
			// The lists are read back from the configuration, so whatever help.yml holds is what
			// the sender sees.
			List<String> permsHelp      = (List<String>) help.getList("permissions");
			List<String> profHelp       = (List<String>) help.getList("professions");

			//Send default list
			for (String dh : defaultHelp) {
				// Every entry gets the same "&7- &f" prefix before Utils.chat, so all lines share
				// one style.
				sender.sendMessage(Utils.chat("&7- &f" + dh));
			}

			//check if player has permission for the permissions list
			if (sender.hasPermission("sjp.perms") || sender.hasPermission("sjp.*")) {
				// sjp.* is checked by name next to the specific node, and either one unlocks the
				// block.
				for (String ph : permsHelp) {
					sender.sendMessage(Utils.chat("&7- &f" + ph));
				}
			}

			//check if player has permission for the profession list
			if (sender.hasPermission("sjp.profession.change") || sender.hasPermission("sjp.*")) {
				for (String ph : profHelp) {
					sender.sendMessage(Utils.chat("&7- &f" + ph));
				}
			}

			sender.sendMessage("");
			sender.sendMessage(Utils.chat("&b-------------------"));
		}
		// Returning true tells Bukkit the command was used rightly, so no usage text follows.
		return true;
	}
}
