/*
 * Grants per-player permissions and formats chat from the plugin's permissions.yml, reading the
 * file afresh on each join and each chat message. On join, onJoin grants the player's own perms
 * list and then the perms of their Main group, each node through addPermission, which gets a new
 * attachment from fetchPlayer and sets one node on it. On chat, onPlayerChat builds a header from
 * the group prefix, the profession and the display name, cancels the event and delivers the text
 * itself: to nearby players, to staff, or to everyone. The constructor registers the instance as a
 * listener, so building it is all the wiring needed.
 */
package nl.draneto.sjp.ListenerAll;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import nl.draneto.sjp.Main;
import nl.draneto.sjp.utils.Utils;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.permissions.PermissionAttachment;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitRunnable;

public class ListenerAll implements Listener{

    /**
     * Owning plugin; its data folder locates permissions.yml, and it owns the tasks scheduled for
     * ranged chat.
     */
    Main plugin;

    public ListenerAll(Main plugin){
        this.plugin = plugin;
        // Registration happens here, so handlers fire as soon as the object is built, with no
        // separate step for the caller.
        Bukkit.getServer().getPluginManager().registerEvents(this, plugin);
    }

    /**
     * Returns a fresh attachment, owned by the plugin named SimpleJobPerms, for the online player
     * with this UUID, or null when no online player has it. Each call adds another attachment
     * rather than reusing one, so each node granted ends up in its own attachment.
     */
    private static PermissionAttachment fetchPlayer(UUID uuid){
        Plugin plugin = Bukkit.getServer().getPluginManager().getPlugin("SimpleJobPerms");
        Player player = Bukkit.getPlayer(uuid);
        PermissionAttachment perm;
        if(player != null) {
            perm = player.addAttachment(plugin);
        }else{
            return null;
        }
        return perm;
    }

    /**
     * Precondition: the player is online, because for any other UUID fetchPlayer returns null and
     * the next line dereferences it.
     */
    public static void addPermission(UUID uuid, String permission){
        PermissionAttachment perm;
        perm = fetchPlayer(uuid);
        perm.setPermission(permission, true);
    }

    /**
     * Sets the node to false on a new attachment rather than unsetting it, so the player is
     * explicitly denied it; the same online precondition as addPermission holds.
     */
    public static void removePermission(UUID uuid, String permission){
        PermissionAttachment perm;
        perm = fetchPlayer(uuid);
        perm.setPermission(permission, false);
    }

    @SuppressWarnings("unchecked")
    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        // Loaded fresh on every join, so edits to permissions.yml take effect at the player's next
        // join.
        File permissionsFile = new File(plugin.getDataFolder(), "permissions.yml");
        FileConfiguration permissions = YamlConfiguration.loadConfiguration(permissionsFile);
        UUID uuid = event.getPlayer().getUniqueId();
        // Keys are built from the UUID's string form, as in players.<uuid>.perms; the player's own
        // nodes are granted before any group nodes.
        if (permissions.isSet("players." + uuid + ".perms")) {
            // The cast is unchecked; each element is then used as a String node name in the loop.
            List<String> permList = (List<String>) permissions.getList("players." + uuid + ".perms");
            for (String pl : permList) {
                ListenerAll.addPermission(uuid, pl);
            }
        } else {
            // For a player with no entry, a list holding one empty string is put under their perms
            // key, but only in the configuration loaded above.
            List<String> configList = new ArrayList<String>();
            configList.add("");
            permissions.set("players." + uuid + ".perms", configList);
        }
        // groups.Main holds a group name whose nodes live under groups.<name>.perms; for example,
        // Main = miner reads groups.miner.perms, and a missing list defaults to empty so the loop
        // grants nothing.
        if (permissions.isSet("players." + uuid + ".groups.Main")) {
            List<String> configList = (List<String>) permissions.getList("groups." + permissions.getString("players." + uuid + ".groups.Main") + ".perms", new ArrayList<>());
            for (String pl : configList) {
                ListenerAll.addPermission(uuid, pl);
            }
        } else {
            return;
        }
    }

    /**
     * Re-reads permissions.yml for every message. It picks one of three layouts: group with
     * profession, group only, or neither. In each, the checks run in this order: leading '!', then
     * leading "sc ", then '&', then plain. The event is always cancelled and the text
     * is sent by hand, so the server's own broadcast never shows it.
     */
    @EventHandler
    public void onPlayerChat(AsyncPlayerChatEvent event){
        // Loaded per message, so a change to the file shows up in the very next line of chat.
        File permissionsFile = new File(plugin.getDataFolder(), "permissions.yml");
        FileConfiguration permissions = YamlConfiguration.loadConfiguration(permissionsFile);
        // The UUID comes from looking the sender up by name as an offline player; its string form
        // keys every lookup below.
        OfflinePlayer offPlayer  = Bukkit.getServer().getOfflinePlayer(event.getPlayer().getName());
        String uuid = offPlayer.getUniqueId().toString();
        // Layout one needs both a Main group and a profession. For example, prefix &a[Mod],
        // display name Alex and profession Smith give the header &a[Mod] &dAlex &7[&cSmith&7]&f:
        // followed by the text.
        if(permissions.isSet("players." + uuid + ".groups.Main") && permissions.isSet("players." + uuid + ".profession")) {
            // '!' prefix: ranged chat, only players within 40 blocks receive it
            if (event.getMessage().startsWith("!")) {
                // The message is replaced before the task is scheduled, so the task and the
                // sender's echo both read the formatted text; replaceFirst drops the leading '!',
                // so !hi becomes hi.
                event.setMessage(Utils.chat(permissions.get("groups." + permissions.getString("players." + uuid + ".groups.Main") + ".prefix") + " &5[Ranged] " + "&d" + event.getPlayer().getDisplayName().toString() + " &7[&c" + permissions.getString("players." + uuid + ".profession") + "&7]&f: ") + event.getMessage().replaceFirst("!", ""));
                event.setCancelled(true);
                // The search box reaches 40 blocks each way (80×80×80). The sender is not among
                // their own nearby entities, so the sender gets the message separately below.
                // Chat comes in off the main thread, so the world is searched on the next tick.
                new BukkitRunnable() {
                    @Override
                    public void run() {
                        for (Entity e : event.getPlayer().getNearbyEntities(40, 40, 40)) {
                            if (e instanceof Player) {
                                e.sendMessage(event.getMessage());
                            }
                        }
                    }
                }.runTask(plugin);
                // The sender is echoed at once from the chat thread, before the scheduled task
                // reaches anyone else.
                event.getPlayer().sendMessage(event.getMessage());
                return;
            }
            else if (event.getMessage().startsWith("sc ")) {
                // Either sjp.chat.staff or the node sjp.* unlocks staff chat, and the same pair
                // decides who receives it.
                if (event.getPlayer().hasPermission("sjp.chat.staff") || event.getPlayer().hasPermission("sjp.*")) {
                    event.setMessage(Utils.chat(permissions.get("groups." + permissions.getString("players." + uuid + ".groups.Main") + ".prefix") + " &4[Staff] &2" + event.getPlayer().getDisplayName().toString() + " &7[&c" + permissions.getString("players." + uuid + ".profession") + "&7]&f: &9") + event.getMessage().replaceFirst("sc ", ""));
                    event.setCancelled(true);
                    // Only staff receive it. The sender is staff, so no separate send to the sender
                    // follows.
                    for (OfflinePlayer e : Bukkit.getServer().getOfflinePlayers()) {
                        // Only entries that are Player instances are messaged, and they are
                        // reached through e.getPlayer().
                        if (e instanceof Player && (e.getPlayer().hasPermission("sjp.chat.staff") || e.getPlayer().hasPermission("sjp.*"))) {
                            e.getPlayer().sendMessage(event.getMessage());
                        }
                    }
                }
                else {
                    // A non-staff sender's sc message goes out as ordinary chat, with the leading
                    // sc still in the text.
                    event.setMessage(Utils.chat(permissions.get("groups." + permissions.getString("players." + uuid + ".groups.Main") + ".prefix") + " &d" + event.getPlayer().getDisplayName().toString() + " &7[&c" + permissions.getString("players." + uuid + ".profession") + "&7]&f: ") + event.getMessage());
                    event.setCancelled(true);
                    for (OfflinePlayer e : Bukkit.getOfflinePlayers()) {
                        // The sender is skipped here by reference and sent the text after the
                        // loop, so they get one copy.
                        if (e instanceof Player && e != event.getPlayer()) {
                            e.getPlayer().sendMessage(event.getMessage());
                        }
                    }
                    event.getPlayer().sendMessage(event.getMessage());
                }
            }
            else if (event.getMessage().contains("&")) {
                // color codes in the message itself are only translated with the color permission
                if (event.getPlayer().hasPermission("sjp.chat.color") || event.getPlayer().hasPermission("sjp.*")) {
                    // Here the player's text sits inside the Utils.chat call along with the
                    // header, while every other branch appends it after Utils.chat. Whatever
                    // Utils.chat does to '&' therefore reaches the body only in this branch.
                    event.setMessage(Utils.chat(permissions.get("groups." + permissions.getString("players." + uuid + ".groups.Main") + ".prefix") + " &d" + event.getPlayer().getDisplayName().toString() + " &7[&c" + permissions.getString("players." + uuid + ".profession") + "&7]&f: " + event.getMessage()));
                    event.setCancelled(true);
                    // No sender exclusion and no separate echo: the sender is reached through the
                    // loop like any other Player entry.
                    for (OfflinePlayer e : Bukkit.getServer().getOfflinePlayers()) {
                        if (e instanceof Player) {
                            e.getPlayer().sendMessage(event.getMessage());
                        }
                    }
                }
                else {
                    // Without the color permission, the text is appended after Utils.chat, so its
                    // '&' codes show as typed.
                    event.setMessage(Utils.chat(permissions.get("groups." + permissions.getString("players." + uuid + ".groups.Main") + ".prefix") + " &d" + event.getPlayer().getDisplayName().toString() + " &7[&c" + permissions.getString("players." + uuid + ".profession") + "&7]&f: ") + event.getMessage());
                    event.setCancelled(true);
                    for (OfflinePlayer e : Bukkit.getOfflinePlayers()) {
                        if (e instanceof Player && e != event.getPlayer()) {
                            e.getPlayer().sendMessage(event.getMessage());
                        }
                    }
                    event.getPlayer().sendMessage(event.getMessage());
                }
            }
            else {
                // Plain message: the header plus the raw text go to every other Player entry, then
                // an echo goes to the sender.
                event.setMessage(Utils.chat(permissions.get("groups." + permissions.getString("players." + uuid + ".groups.Main") + ".prefix") + " &d" + event.getPlayer().getDisplayName().toString() + " &7[&c" + permissions.getString("players." + uuid + ".profession") + "&7]&f: ") + event.getMessage());
                event.setCancelled(true);
                for (OfflinePlayer e : Bukkit.getOfflinePlayers()) {
                    if (e instanceof Player && e != event.getPlayer()) {
                        e.getPlayer().sendMessage(event.getMessage());
                    }
                }
                event.getPlayer().sendMessage(event.getMessage());
            }
        }
        else if (permissions.isSet("players." + uuid + ".groups.Main")) {
            // Layout two has a Main group but no profession. The same four checks apply, and the
            // header is the prefix, then &e and the display name, as in &a[Mod] &eAlex&f: hi.
            if(event.getMessage().startsWith("!")) {
                event.setMessage(Utils.chat(permissions.get("groups." + permissions.getString("players." + uuid + ".groups.Main") + ".prefix") + " &5[Ranged] " + " &e" + event.getPlayer().getDisplayName().toString() + "&f: ") + event.getMessage().replaceFirst("!", ""));
                event.setCancelled(true);
                // Chat comes in off the main thread, so the world is searched on the next tick.
                new BukkitRunnable() {
                    @Override
                    public void run() {
                        for (Entity e : event.getPlayer().getNearbyEntities(40, 40, 40)) {
                            if (e instanceof Player) {
                                e.sendMessage(event.getMessage());
                            }
                        }
                    }
                }.runTask(plugin);
                event.getPlayer().sendMessage(event.getMessage());
                return;
            }
            else if (event.getMessage().startsWith("sc ")) {
                if (event.getPlayer().hasPermission("sjp.chat.staff") || event.getPlayer().hasPermission("sjp.*")) {
                    // Unlike layout one, no space sits between the prefix and [Staff].
                    event.setMessage(Utils.chat(permissions.get("groups." + permissions.getString("players." + uuid + ".groups.Main") + ".prefix") + "&4[Staff] &2" + event.getPlayer().getDisplayName().toString() + "&f: &9") + event.getMessage().replaceFirst("sc ", ""));
                    event.setCancelled(true);
                    for (OfflinePlayer e : Bukkit.getServer().getOfflinePlayers()) {
                        if (e instanceof Player && (e.getPlayer().hasPermission("sjp.chat.staff") || e.getPlayer().hasPermission("sjp.*"))) {
                            e.getPlayer().sendMessage(event.getMessage());
                        }
                    }
                }
                else {
                    // As in layout one, a non-staff sc message becomes ordinary chat with the sc
                    // kept in the text.
                    event.setMessage(Utils.chat(permissions.get("groups." + permissions.getString("players." + uuid + ".groups.Main") + ".prefix") + " &e" + event.getPlayer().getDisplayName().toString() + "&f: ") + event.getMessage());
                    event.setCancelled(true);
                    for (OfflinePlayer e : Bukkit.getOfflinePlayers()) {
                        if (e instanceof Player && e != event.getPlayer()) {
                            e.getPlayer().sendMessage(event.getMessage());
                        }
                    }
                    event.getPlayer().sendMessage(event.getMessage());
                }
            }
            else if (event.getMessage().contains("&")) {
                if (event.getPlayer().hasPermission("sjp.chat.color") || event.getPlayer().hasPermission("sjp.*")) {
                    // The colored body is again passed inside Utils.chat, and the sender receives
                    // it only through the loop.
                    event.setMessage(Utils.chat(permissions.get("groups." + permissions.getString("players." + uuid + ".groups.Main") + ".prefix") + " &e" + event.getPlayer().getDisplayName().toString() + "&f: " + event.getMessage()));
                    event.setCancelled(true);
                    for (OfflinePlayer e : Bukkit.getServer().getOfflinePlayers()) {
                        if (e instanceof Player) {
                            e.getPlayer().sendMessage(event.getMessage());
                        }
                    }
                }
                else {
                    event.setMessage(Utils.chat(permissions.get("groups." + permissions.getString("players." + uuid + ".groups.Main") + ".prefix") + " &e" + event.getPlayer().getDisplayName().toString() + "&f: ") + event.getMessage());
                    event.setCancelled(true);
                    for (OfflinePlayer e : Bukkit.getOfflinePlayers()) {
                        if (e instanceof Player && e != event.getPlayer()) {
                            e.getPlayer().sendMessage(event.getMessage());
                        }
                    }
                    event.getPlayer().sendMessage(event.getMessage());
                }
            }
            else {
                // The header here carries no profession tag, so nothing from
                // players.<uuid>.profession is read in this layout.
                event.setMessage(Utils.chat(permissions.get("groups." + permissions.getString("players." + uuid + ".groups.Main") + ".prefix") + " &e" + event.getPlayer().getDisplayName().toString() + "&f: ") + event.getMessage());
                event.setCancelled(true);
                for (OfflinePlayer e : Bukkit.getOfflinePlayers()) {
                    if (e instanceof Player && e != event.getPlayer()) {
                        e.getPlayer().sendMessage(event.getMessage());
                    }
                }
                event.getPlayer().sendMessage(event.getMessage());
            }
        }
        else if(event.getMessage().startsWith("!")) {
            // For example, !hi from Alex becomes &5[Ranged] &7Alex&f: hi after the header passes
            // through Utils.chat.
            event.setMessage(Utils.chat("&5[Ranged] &7" + event.getPlayer().getDisplayName().toString() + "&f: ") + event.getMessage().replaceFirst("!", ""));
            event.setCancelled(true);
            // Chat comes in off the main thread, so the world is searched on the next tick.
            new BukkitRunnable() {
                @Override
                public void run() {
                    for (Entity e : event.getPlayer().getNearbyEntities(40, 40, 40)) {
                        if (e instanceof Player) {
                            e.sendMessage(event.getMessage());
                        }
                    }
                }
            }.runTask(plugin);
            event.getPlayer().sendMessage(event.getMessage());
            return;
        }
        else if (event.getMessage().startsWith("sc ")) {
            if (event.getPlayer().hasPermission("sjp.chat.staff") || event.getPlayer().hasPermission("sjp.*")) {
                // The staff header here has no group prefix, only the [Staff] tag and the name.
                event.setMessage(Utils.chat("&4[Staff] &2" + event.getPlayer().getDisplayName().toString() + "&f: &9") + event.getMessage().replaceFirst("sc ", ""));
                event.setCancelled(true);
                for (OfflinePlayer e : Bukkit.getServer().getOfflinePlayers()) {
                    if (e instanceof Player && (e.getPlayer().hasPermission("sjp.chat.staff") || e.getPlayer().hasPermission("sjp.*"))) {
                        e.getPlayer().sendMessage(event.getMessage());
                    }
                }
            }
            else {
                // In this layout the non-staff sc text goes to every Player entry, the sender
                // included, and no separate echo follows, unlike the grouped layouts.
                event.setMessage(Utils.chat("&7" + event.getPlayer().getDisplayName().toString() + "&f: ") + event.getMessage());
                event.setCancelled(true);
                for (OfflinePlayer e : Bukkit.getOfflinePlayers()) {
                    if (e instanceof Player) {
                        ((Player) e).sendMessage(event.getMessage());
                    }
                }
            }
        }
        else if (event.getMessage().contains("&")) {
            if (event.getPlayer().hasPermission("sjp.chat.color") || event.getPlayer().hasPermission("sjp.*")) {
                // As in the other layouts, only the color branch passes the player's text through
                // Utils.chat.
                event.setMessage(Utils.chat("&7" + event.getPlayer().getDisplayName().toString() + "&f: " + event.getMessage()));
                event.setCancelled(true);
                for (OfflinePlayer e : Bukkit.getServer().getOfflinePlayers()) {
                    if (e instanceof Player) {
                        e.getPlayer().sendMessage(event.getMessage());
                    }
                }
            }
            else {
                // Without the color permission the codes stay literal, and the sender gets the
                // message through the loop.
                event.setMessage(Utils.chat("&7" + event.getPlayer().getDisplayName().toString() + "&f: ") + event.getMessage());
                event.setCancelled(true);
                for (OfflinePlayer e : Bukkit.getOfflinePlayers()) {
                    if (e instanceof Player) {
                        ((Player) e).sendMessage(event.getMessage());
                    }
                }
            }
        }
        else {
            // Plain message: the sender is not excluded from the loop, so it is the only copy they
            // receive.
            event.setMessage(Utils.chat("&7" + event.getPlayer().getDisplayName().toString() + "&f: ") + event.getMessage());
            event.setCancelled(true);
            for (OfflinePlayer e : Bukkit.getOfflinePlayers()) {
                if (e instanceof Player) {
                    e.getPlayer().sendMessage(event.getMessage());
                }
            }
        }
    }
}
