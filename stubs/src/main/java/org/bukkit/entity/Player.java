/* Stand-in for the Bukkit API's Player: an online player of the stand-in server, at a spot. Not the real API. */
package org.bukkit.entity;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.permissions.PermissionAttachment;
import org.bukkit.plugin.Plugin;
import org.bukkit.scoreboard.Scoreboard;

public class Player implements Entity, OfflinePlayer {

    private final String name;
    private final UUID id;
    private final double x, y, z;
    private final PrintStream out;
    private final List<PermissionAttachment> attachments = new ArrayList<>();
    private Scoreboard scoreboard;

    public Player(String name, UUID id, double x, double y, double z, PrintStream out) {
        this.name = name;
        this.id = id;
        this.x = x;
        this.y = y;
        this.z = z;
        this.out = out;
    }

    public String getName() {
        return name;
    }

    public String getDisplayName() {
        return name;
    }

    public UUID getUniqueId() {
        return id;
    }

    public Player getPlayer() {
        return this;
    }

    public boolean hasPlayedBefore() {
        return true;
    }

    public void sendMessage(String message) {
        out.println("[to " + name + "] " + message);
    }

    public PermissionAttachment addAttachment(Plugin plugin) {
        PermissionAttachment attachment = new PermissionAttachment();
        attachments.add(attachment);
        return attachment;
    }

    /** The attachment is removed after the given number of server ticks. */
    public PermissionAttachment addAttachment(Plugin plugin, int ticks) {
        PermissionAttachment attachment = addAttachment(plugin);
        Bukkit.getServer().schedule(() -> attachments.remove(attachment), ticks, 0);
        return attachment;
    }

    /** The value set by the newest attachment that sets the node, else false. */
    public boolean hasPermission(String node) {
        for (int i = attachments.size() - 1; i >= 0; i--) {
            Boolean value = attachments.get(i).getPermissions().get(node);
            if (value != null) {
                return value;
            }
        }
        return false;
    }

    /** The other online players inside the box around this player. */
    public List<Entity> getNearbyEntities(double x, double y, double z) {
        List<Entity> nearby = new ArrayList<>();
        for (Player other : Bukkit.getOnlinePlayers()) {
            if (other != this && Math.abs(other.x - this.x) <= x && Math.abs(other.y - this.y) <= y
                    && Math.abs(other.z - this.z) <= z) {
                nearby.add(other);
            }
        }
        return nearby;
    }

    public Scoreboard getScoreboard() {
        return scoreboard;
    }

    public void setScoreboard(Scoreboard scoreboard) {
        this.scoreboard = scoreboard;
    }
}
