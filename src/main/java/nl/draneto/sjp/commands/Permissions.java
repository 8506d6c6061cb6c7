/*
 * Handles /perms by keeping group and per-player permissions in permissions.yml in the data folder
 * and copying each change onto online players through PermissionAttachments. Each call reloads the
 * file, checks that the sender has sjp.perms or sjp.*, and then branches on the argument count.
 * Three arguments create or delete groups. Five arguments set group prefixes, add or remove group
 * permissions, and set or remove a player's group. Four arguments add or remove a player's own
 * permissions. Groups are stored under groups.<name> (prefix, perms, members as UUID strings) and
 * players under players.<uuid> (perms, groups.Main). Changes are written to the file and then
 * passed to addPermission/removePermission, which act only on online players. Every path in
 * onCommand returns false.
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

public class Permissions implements CommandExecutor {

    private Main plugin;

    /**
     * Constructing this object registers it as the executor for "perms".
     */
    public Permissions(Main plugin) {
        this.plugin = plugin;
        plugin.getCommand("perms").setExecutor(this);
    }

    /**
     * Being static, this has no Main instance, so it looks the plugin up by the name
     * "SimpleJobPerms" to own the attachment. Each call adds a new attachment to an online player,
     * so every addPermission or removePermission call leaves its own separate attachment.
     */
    private static PermissionAttachment fetchPlayer(UUID uuid) {
        final Plugin permPlugin = Bukkit.getServer().getPluginManager().getPlugin("SimpleJobPerms");

        PermissionAttachment perm;
        Player player = Bukkit.getPlayer(uuid);
        if (player != null) {
            perm = player.addAttachment(permPlugin);
            return perm;
        } else {
            return null;
        }
    }
    /**
     * Does nothing when the player is offline, since fetchPlayer returns null then; the player
     * gets the file's perms on the next join. The grant lives on an attachment, so it lasts only
     * for the current session and is not read back from the file here.
     */
    public static void addPermission(UUID uuid, String permission) {
        PermissionAttachment perm = fetchPlayer(uuid);
        if (perm != null) {
            perm.setPermission(permission, true);
        }
    }

    /**
     * Setting false explicitly denies the node on a new attachment rather than unsetting it. Like
     * addPermission, it does nothing when the player is offline.
     */
    public static void removePermission(UUID uuid, String permission) {
        PermissionAttachment perm = fetchPlayer(uuid);
        if (perm != null) {
            perm.setPermission(permission, false);
        }
    }


    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {

        // Nothing is cached between calls, and each command works on a fresh read of
        // permissions.yml.
        File f = new File(plugin.getDataFolder(), "permissions.yml");
        FileConfiguration permissions = YamlConfiguration.loadConfiguration(f);

        // The sender check runs before any arguments are looked at, so an unprivileged sender gets
        // this message whatever they typed.
        if (!sender.hasPermission("sjp.perms") && !sender.hasPermission("sjp.*")) {
            sender.sendMessage("Not enough permissions");
            return false;
        }

        if ( args.length == 3 ) {

            if (args[0].equalsIgnoreCase("group") && args[1].equalsIgnoreCase("create") && args[2] != null) {

                // This check keeps an existing group's prefix, perms and members from being
                // overwritten by a second create.
                if (permissions.isSet("groups." + args[2])) {
                    sender.sendMessage("Group already exists.");
                    return false;
                }

                //create the default config values
                List<String> configList = new ArrayList<>();
                // The new group's perms list starts as a one-item list holding an empty string, so
                // the key exists with a list value, and later adds append after that entry.
                configList.add("");
                // The default prefix wraps the name in brackets, so "group create admin" stores
                // "[admin]".
                permissions.set("groups." + args[2] + ".prefix", "[" + args[2] + "]");
                permissions.set("groups." + args[2] + ".perms", configList);
                sender.sendMessage("group " + args[2] + " created.");
                //end creation of config

                //save the file (create)
                try {
                    permissions.save(f);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                //end of saving the file
                return false;
            }

            if (args[0].equalsIgnoreCase("group") && args[1].equalsIgnoreCase("delete") && args[2] != null) {

                if (permissions.isSet("groups." + args[2])) {
                    // Setting the path to null drops the whole groups.<name> section, members
                    // included; the players.<uuid>.groups.Main entries are not changed here.
                    permissions.set("groups." + args[2], null);
                    sender.sendMessage("Group removed.");

                    // Saving the config of the deleted group
                    try {
                        permissions.save(f);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    return false;
                }

                sender.sendMessage("Group doesnt exist.");

                // Save the config
                try {
                    // The file is written on this path too, even though nothing was changed.
                    permissions.save(f);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return false;
            }

            sender.sendMessage("Wrong arguments");
        }

        // Five-argument commands are matched in order, with args[3] as the group name in every
        // branch.
        if ( args.length == 5 ) {

            // group set prefix <group> <prefix>
            if (args[0].equalsIgnoreCase("group") && args[1].equalsIgnoreCase("set") && args[2].equalsIgnoreCase("prefix") &&
                    args[3] != null && args[4] != null) {

                if (permissions.isSet("groups." + args[3])) {

                    // The prefix is stored exactly as given. Since it is a single argument, it
                    // cannot contain spaces. The reply reads it back from the configuration
                    // through Utils.chat.
                    permissions.set("groups." + args[3] + ".prefix", args[4]);

                    // Save the config
                    try {
                        permissions.save(f);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    sender.sendMessage(Utils.chat("Group prefix set to: " + permissions.get("groups." + args[3] + ".prefix")));
                    return false;
                }

                sender.sendMessage("Group doesnt exist.");

                // Save the config
                try {
                    permissions.save(f);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return false;
            }

            //group add p <grou> <perms>
            if (args[0].equalsIgnoreCase("group") && args[1].equalsIgnoreCase("add") && args[2].equalsIgnoreCase("p") &&
                    args[3] != null && args[4] != null) {

                if (permissions.isSet("groups." + args[3])) {

                    // Nothing checks for duplicates. With perms ["", "a.b"], adding "a.b" stores
                    // ["", "a.b", "a.b"].
                    List<String> configList = (List<String>) permissions.getList("groups." + args[3] + ".perms");
                    configList.add(args[4]);
                    permissions.set("groups." + args[3] + ".perms", configList);

                    // Save the config
                    try {
                        permissions.save(f);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    // The reply names the group by its stored prefix, not by args[3].
                    sender.sendMessage(Utils.chat("Added permission '" + args[4] + "' to: " + permissions.get("groups." + args[3] + ".prefix")));

                    // Members are stored as UUID strings. Every permission in the group is
                    // re-applied, not just the new one. Members who are offline get the group's
                    // perms from the file when they next join.
                    List<String> userList = (List<String>) permissions.getList("groups." + args[3] + ".members", new ArrayList<>());
                    for (String gp : userList) {
                        // Each members entry has to parse as a UUID string, or UUID.fromString
                        // throws here.
                        Player groupplayer = Bukkit.getPlayer (UUID.fromString(gp));
                        if (groupplayer == null) {
                            continue;
                        }
                        final UUID id1 = groupplayer.getUniqueId();
                        // Each node in the group's list goes through addPermission on its own,
                        // adding one new attachment per node for this player.
                        for (String pl : configList) {
                            addPermission(id1, pl);
                        }

                    }
                    return false;
                }

                sender.sendMessage("Group doesnt exist.");

                //Save the config changes
                try {
                    permissions.save(f);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return false;
            }

            // group remove p <grou> <perms>
            if (args[0].equalsIgnoreCase("group") && args[1].equalsIgnoreCase("remove") && args[2].equalsIgnoreCase("p") &&
                    args[3] != null && args[4] != null) {

                if (permissions.isSet("groups." + args[3])) {

                    List<String> configList = (List<String>) permissions.getList("groups." + args[3] + ".perms");
                    // List.remove(Object) drops only the first match, so with ["a.b", "a.b"],
                    // removing "a.b" leaves ["a.b"].
                    configList.remove(args[4]);
                    permissions.set("groups." + args[3] + ".perms", configList);

                    // Save the config
                    try {
                        permissions.save(f);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    sender.sendMessage(Utils.chat("Removed permission '" + args[4] + "' to: " + permissions.get("groups." + args[3] + ".prefix")));

                    // Only the removed permission (args[4]) is denied for each online member.
                    List<String> userList = (List<String>) permissions.getList("groups." + args[3] + ".members", new ArrayList<>());
                    for (String gp : userList) {
                        Player groupplayer = Bukkit.getPlayer (UUID.fromString(gp));
                        if (groupplayer == null) {
                            continue;
                        }
                        final UUID id1 = groupplayer.getUniqueId();
                        // Each online member gets a new attachment with args[4] set to false,
                        // while the group's other nodes stay as they were.
                        removePermission(id1, args[4]);

                    }
                    return false;
                }

                sender.sendMessage("Group doesnt exist.");

                //Save the config changes
                try {
                    permissions.save(f);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return false;
            }

            // player set group <group> <player>
            if (args[0].equalsIgnoreCase("player") && args[1].equalsIgnoreCase("set") && args[2].equalsIgnoreCase("group") &&
                    args[3] != null && Bukkit.getOfflinePlayer(args[4]) instanceof Player) {

                // There are two cases: the group already has a members list (append), or it exists
                // without one (the block further down creates the list).
                if (permissions.isSet("groups." + args[3] + ".members")) {

                    // getPlayer() gives the online player behind the lookup, which the instanceof
                    // test in the condition has already required.
                    OfflinePlayer offPlayer = Bukkit.getServer().getOfflinePlayer(args[4]).getPlayer();
                    UUID id = offPlayer.getUniqueId();
                    String uuid = offPlayer.getUniqueId().toString();

                    List<String> configList = (List<String>) permissions.getList("groups." + args[3] + ".members");
                    permissions.getList("groups." + permissions.get("players" + uuid + "groups.Main") + ".members");


                    // Membership is compared by UUID string, so a player renamed since joining the
                    // group is still seen as already added.
                    if (configList.contains(uuid)) {
                        sender.sendMessage(Utils.chat("Player " + args[4] + " is already in group: " + permissions.get("groups." + args[3] + ".prefix")));
                        return false;
                    }

                    //Saving the config
                    configList.add(uuid);
                    permissions.set("groups." + args[3] + ".members", configList);
                    // groups.Main holds one group name, so joining a second group overwrites it
                    // while the first group's members list still contains this UUID.
                    permissions.set("players." + uuid + ".groups.Main", args[3]);

                    try {
                        permissions.save(f);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    sender.sendMessage(Utils.chat("Player " + args[4] + " added to group: " + permissions.get("groups." + args[3] + ".prefix")));

                    // All of the group's stored nodes are granted to the new member for this
                    // session, one attachment per node.
                    List<String> permsList = (List<String>) permissions.getList("groups." + args[3] + ".perms");
                    for (String pl : permsList) {
                        addPermission(id, pl);
                    }
                    return false;
                }

                if (permissions.isSet("groups." + args[3])) {

                    OfflinePlayer offPlayer = Bukkit.getServer().getOfflinePlayer(args[4]).getPlayer();
                    UUID id = offPlayer.getUniqueId();
                    String uuid = offPlayer.getUniqueId().toString();

                    // This runs for a group with no members key yet, such as one just created, and
                    // starts the list with this player alone.
                    List<String> configList = new ArrayList<>();

                    configList.add(uuid);
                    permissions.set("groups." + args[3] + ".members", configList);
                    permissions.set("players." + uuid + ".groups.Main", args[3]);
                    try {
                        permissions.save(f);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    sender.sendMessage(Utils.chat("Player " + args[4] + " added to group: " + permissions.get("groups." + args[3] + ".prefix")));

                    List<String> permsList = (List<String>) permissions.getList("groups." + args[3] + ".perms");
                    for (String pl : permsList) {
                        addPermission(id, pl);
                    }
                    return false;
                }

                sender.sendMessage("Group doesnt exist.");

                //Save the config
                try {
                    permissions.save(f);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return false;
            }

            // player remove group <group> <player>
            if (args[0].equalsIgnoreCase("player") && args[1].equalsIgnoreCase("remove") && args[2].equalsIgnoreCase("group") &&
                    args[3] != null && Bukkit.getOfflinePlayer(args[4]) instanceof Player) {

                // This mirrors the set-group branch: first a group with a members list, then one
                // without.
                if (permissions.isSet("groups." + args[3] + ".members")) {

                    //set player
                    OfflinePlayer offPlayer = Bukkit.getServer().getOfflinePlayer(args[4]).getPlayer();
                    UUID id = offPlayer.getUniqueId();
                    String uuid = offPlayer.getUniqueId().toString();

                    //get config string list
                    List<String> configList = (List<String>) permissions.getList("groups." + args[3] + ".members");

                    permissions.getList("players." + uuid + ".groups.Main");
                    if (configList.contains(uuid)) {
                        // uuid is a String, so this calls remove(Object) and removes the entry by
                        // value, not by index.
                        configList.remove(uuid);
                        permissions.set("groups." + args[3] + ".members", configList);
                        // Main is cleared only when it names this group.
                        if (args[3].equals(permissions.getString("players." + uuid + ".groups.Main"))) {
                            permissions.set("players." + uuid + ".groups.Main", null);
                        }

                        try {
                            permissions.save(f);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                        sender.sendMessage(Utils.chat("Player " + args[4] + " removed from group: " + permissions.get("groups." + args[3] + ".prefix")));

                        // Each of the group's nodes is set to false for the removed player on a
                        // new attachment per node.
                        List<String> permsList = (List<String>) permissions.getList("groups." + args[3] + ".perms");
                        for (String pl : permsList) {
                            removePermission(id, pl);
                        }
                        return false;
                    }

                    sender.sendMessage(Utils.chat("Player " + args[4] + " is not member in group: " + permissions.get("groups." + args[3] + ".prefix")));
                    return false;
                }

                // A group with no members list cannot contain the player, so the reply is sent
                // without writing the file.
                if (permissions.isSet("groups." + args[3])) {

                    OfflinePlayer offPlayer = Bukkit.getServer().getOfflinePlayer(args[4]).getPlayer();
                    offPlayer.getUniqueId();
                    offPlayer.getUniqueId().toString();

                    sender.sendMessage(Utils.chat("Player " + args[4] + " is not in: " + permissions.get("groups." + args[3] + ".prefix")));
                    return false;
                }

                sender.sendMessage("Group doesnt exist.");

                try {
                    permissions.save(f);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return false;
            }

            sender.sendMessage("Wrong arguments");
            return false;
        }

        // Four-argument commands take the player name in args[2] and the node in args[3].
        if ( args.length == 4 ) {
            // The player is resolved from args[2] before the subcommand is checked. An offline
            // target's file entry changes, and the next join applies it.
            OfflinePlayer offPlayer = Bukkit.getServer().getOfflinePlayer(args[2]);
            UUID id = offPlayer.getUniqueId();
            String uuid = offPlayer.getUniqueId().toString();

            if (args[0].equalsIgnoreCase("player") && args[1].equalsIgnoreCase("add") && args[2] != null && args[3] != null) {

                // Nothing checks for duplicates here either, so adding a node twice stores it
                // twice.
                if (permissions.isSet("players." + uuid + ".perms")) {
                    List<String> configList = (List<String>) permissions.getList("players." + uuid + ".perms");
                    configList.add(args[3]);
                    permissions.set("players." + uuid + ".perms", configList);
                    // The session grant is applied before the save, so it takes effect even if
                    // writing the file fails.
                    addPermission(id, args[3]);

                    // Save the config
                    try {
                        permissions.save(f);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    sender.sendMessage("added the permissions " + args[3] + " to " + args[2]);

                    return false;
                }

                // This is the first stored node for this player: a one-item list is created under
                // players.<uuid>.perms.
                List<String> configList = new ArrayList<>();
                configList.add(args[3]);
                permissions.set("players." + uuid + ".perms", configList);
                addPermission(id, args[3]);

                // Save the config
                try {
                    permissions.save(f);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                sender.sendMessage("added the permissions " + args[3] + " to " + args[2]);

                return false;
            }

            if (args[0].equalsIgnoreCase("player") && args[1].equalsIgnoreCase("remove") && args[2] != null && args[3] != null) {

                // A missing players.<uuid>.perms counts as empty. The stored entry is removed and
                // the node is denied for the current session.
                List<String> configList = (List<String>) permissions.getList("players." + uuid + ".perms", new ArrayList<>());
                // Only the first stored copy of the node is removed; see the group-remove example
                // above.
                configList.remove(args[3]);
                permissions.set("players." + uuid + ".perms", configList);
                removePermission(id, args[3]);

                // Save the config
                try {
                    permissions.save(f);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                sender.sendMessage("removed the permissions " + args[3] + " from " + args[2]);
                return false;
            }

            sender.sendMessage("Wrong arguments");
            return false;
        }

        // This line is reached for any argument count other than 3, 4 or 5. It is also reached
        // after the three-argument "Wrong arguments" message, because that block does not return.
        sender.sendMessage("Not enough arguments");


        return false;
    }
}
