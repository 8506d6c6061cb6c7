/*
 * Builds a fresh sidebar scoreboard for one player and assigns it to them. The sidebar shows the
 * online player count, the player's profession and main group (both read from permissions.yml),
 * and the current clock time.
 */
package nl.draneto.sjp.utils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.scoreboard.DisplaySlot;
import org.bukkit.scoreboard.Objective;
import org.bukkit.scoreboard.Scoreboard;

public class ScoreBoard {

    /**
     * Resolved once when the class first loads, so the plugin must already be registered by then.
     */
    private static File dataFolder = Bukkit.getPluginManager().getPlugin("SimpleJobPerms").getDataFolder();

    public static Scoreboard setScoreBoard(Player p)
    {
        File f = new File(dataFolder, "permissions.yml");
        FileConfiguration permissions = YamlConfiguration.loadConfiguration(f);
        UUID uuid = Bukkit.getPlayer(p.getName()).getUniqueId();
        String prof = permissions.getString("players." + uuid + ".profession");
        String group = permissions.getString("players." + uuid + ".groups.Main");
        String date;
        Scoreboard scoreboard;
        Objective objective;
        scoreboard = Bukkit.getScoreboardManager().getNewScoreboard();
        // The board is assigned before it is filled; scores added afterwards still appear on it.
        p.setScoreboard(scoreboard);
        // With "dummy" criteria, scores change only when set below.
        objective = scoreboard.registerNewObjective("example", "dummy");
        objective.setDisplayName(Utils.chat("&b-=<&4SimpleJobPerms&b>=-"));
        objective.setDisplaySlot(DisplaySlot.SIDEBAR);
        String onlinePlayers = String.valueOf(Bukkit.getOnlinePlayers().size());
        // "hh" is a 12-hour clock without AM/PM, so 15:05:09 shows as 03:05:09.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("hh:mm:ss");
        date = simpleDateFormat.format(new Date(System.currentTimeMillis()));
        // Scores 15 down to 10 fix the top-to-bottom order, and the blank lines use one and two
        // spaces because each entry text must be unique.
        objective.getScore(" ").setScore(15);
        // Zero or one online player uses the singular wording.
        if(Bukkit.getOnlinePlayers().size() <= 1)
        {
            objective.getScore("There is " + onlinePlayers +" player online").setScore(14);
        }
        else
        {
            objective.getScore("There are " + onlinePlayers +" players online").setScore(14);
        }
        // A missing profession key shows as Unemployed rather than null.
        if(!permissions.isSet("players." + uuid + ".profession"))
        {
            objective.getScore(Utils.chat("Your Job: Unemployed")).setScore(13);
        }
        else
            {
                objective.getScore(Utils.chat("Your Job: " + prof)).setScore(13);
            }
        if(!permissions.isSet("players." + uuid + ".groups.Main"))
        {
            objective.getScore(Utils.chat("Your Group: " + "Isn't set")).setScore(12);
        }
        else
            {
                objective.getScore(Utils.chat("Your Group: " + group)).setScore(12);
            }
        objective.getScore("RealTime: " + date).setScore(11);
        objective.getScore("  ").setScore(10);

        return scoreboard;
    }
}
