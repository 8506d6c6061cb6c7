/*
 * Handles the /profession command, which lets a player choose a profession once or lets a
 * privileged sender set or clear another player's profession. Allowed professions are read from
 * professions.yml, and choices are stored in permissions.yml under players.<uuid>.profession. Both
 * files are reloaded from disk on every command, so edits made outside the server take effect
 * without a reload. The static helpers grant or revoke single permissions through attachments
 * owned by the plugin that Bukkit registers as SimpleJobPerms.
 */
package nl.draneto.sjp.commands;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import nl.draneto.sjp.Main;
import nl.draneto.sjp.utils.Utils;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.permissions.PermissionAttachment;
import org.bukkit.plugin.Plugin;

public class Professions implements CommandExecutor
{
    private Main plugin;
    public Professions(Main plugin)
    {
        this.plugin = plugin;
        // Constructing the object registers it as the executor, so creating one instance is enough
        // to wire up the command.
        plugin.getCommand("profession").setExecutor(this);
    }

    private static PermissionAttachment fetchPlayer(UUID uuid) {
        // The static helpers have no Main reference, so the plugin is looked up by its registered
        // name to own the attachment.
        Plugin plugin = Bukkit.getServer().getPluginManager().getPlugin("SimpleJobPerms");
        Player player = Bukkit.getPlayer(uuid);
        // Attachments only exist for online players, so an offline UUID yields null.
        if (null != player){
            PermissionAttachment perm = player.addAttachment(plugin);
            return perm;
        }
        return null;
    }

    public static void addTempPermission(UUID uuid, String permission, int ticks) {
        // The attachment expires after the given number of server ticks, so the permission is
        // temporary.
        PermissionAttachment perm = Bukkit.getPlayer(uuid).addAttachment(Bukkit.getServer().getPluginManager().getPlugin("SimpleJobPerms"), ticks);
        perm.setPermission(permission , true);
    }

    public static void addPermission(UUID uuid, String permission) {
        // Assumes the player is online, because fetchPlayer returns null otherwise.
        PermissionAttachment perm = fetchPlayer(uuid);
        perm.setPermission(permission, true);
    }

    public static void removePermission(UUID uuid, String permission) {
        PermissionAttachment perm = fetchPlayer(uuid);
        perm.setPermission(permission, false);
    }

    public boolean onCommand(CommandSender sender, Command command, String label, String[] args)
    {
        File prof = new File(plugin.getDataFolder(), "professions.yml");
        FileConfiguration professions = YamlConfiguration.loadConfiguration(prof);
        File perm = new File(plugin.getDataFolder(), "permissions.yml");
        FileConfiguration permissions = YamlConfiguration.loadConfiguration(perm);
        // The sender's UUID is resolved from its name and becomes the key for the two-argument
        // self-service path.
        OfflinePlayer offPlayer = Bukkit.getServer().getOfflinePlayer(sender.getName());
        String uuid = offPlayer.getUniqueId().toString();
        if (command.getName().equalsIgnoreCase("profession"))
        {
            if (professions.isSet("professions")) {
                if (args.length == 2) {
                    if (args[0].equalsIgnoreCase("set") && (args[1] != null)) {
                        // Players may set their own profession only once; changing it later needs
                        // the three-argument form and a permission.
                        if (!permissions.isSet("players." + uuid + ".profession")) {
                            if (!professions.getList("professions").isEmpty()) {
                                List<String> professionsList = (List<String>) professions.getList("professions");
                                boolean state = false;
                                // Matching ignores case, but the list's own spelling is stored, so
                                // "set miner" stores "Miner" while the reply echoes "miner".
                                for (String PL : professionsList) {
                                    if (args[1].equalsIgnoreCase(PL)) {
                                        permissions.set("players." + uuid + ".profession", PL);
                                        try {
                                            permissions.save(perm);
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                        }
                                        sender.sendMessage("Profession is set to: " + args[1]);
                                        state = true;
                                        break;
                                    }
                                }
                                // state stays false only when no list entry matched, which
                                // triggers the error message.
                                if (!state) {
                                    sender.sendMessage("Profession doesnt exist");
                                }
                            } else {
                                sender.sendMessage("Ask a operator to check the professions file");
                            }
                        } else {
                            sender.sendMessage("Your profession is already set, ask a operator to change it for you!");
                        }
                    }
                } else if (args.length == 3) {
                    // Either the specific node or the wildcard sjp.* unlocks the operator forms.
                    if (!sender.hasPermission("sjp.profession.change") && !sender.hasPermission("sjp.*")) {
                        sender.sendMessage(Utils.chat("You dont have enough permissions to execute this command!"));
                    } else {
                        // The target must have joined before, which excludes misspelled or unknown
                        // names.
                        if (args[0].equalsIgnoreCase("set") && (Bukkit.getOfflinePlayer(args[1]).hasPlayedBefore()) && (args[2] != null)) {
                            UUID targetId = Bukkit.getOfflinePlayer(args[1]).getUniqueId();
                            List<String> professionsList = (List<String>) professions.getList("professions");
                            boolean state = false;
                            for (String PL : professionsList) {
                                if (args[2].equalsIgnoreCase(PL)) {
                                    permissions.set("players." + targetId + ".profession", PL);
                                    try {
                                        permissions.save(perm);
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                    sender.sendMessage("Profession is set to: " + args[2] + " for " + args[1]);
                                    state = true;
                                    break;
                                }
                            }
                            if (!state) {
                                sender.sendMessage("Profession doesnt exist");
                            }
                        } else if (args[0].equalsIgnoreCase("unset") && (Bukkit.getOfflinePlayer(args[1]).hasPlayedBefore()) && (args[2].equalsIgnoreCase("job"))) {
                            UUID targetId = Bukkit.getOfflinePlayer(args[1]).getUniqueId();
                            if (!permissions.isSet("players." + targetId + ".profession")) {
                                sender.sendMessage("Profession is already removed for: " + args[1]);
                            } else {
                                sender.sendMessage("Profession is removed for " + args[1]);
                                // Setting a key to null removes it, so the player reads as having
                                // no profession again.
                                permissions.set("players." + targetId + ".profession", null);
                                try {
                                    permissions.save(perm);
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                } else {
                    sender.sendMessage("Wrong arguments for this command");
                    // Returning false makes Bukkit also print the command's usage text.
                    return false;
                }
            } else {
                // Without a professions key, the default list ["Miner"] is written and the command
                // stops, so the sender must run it again.
                List<String> configList = new ArrayList<>();
                configList.add("Miner");
                professions.set("professions", configList);
                try {
                    professions.save(prof);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                sender.sendMessage("No professions are set, Setting Default to 'Miner' now!");
                return false;
            }
        }

        return false;
    }
}
