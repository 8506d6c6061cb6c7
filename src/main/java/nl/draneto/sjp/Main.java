/*
 * Starts the plugin: ensures its three YAML files exist, builds the command and listener objects,
 * and starts a repeating scoreboard refresh. Each file is loaded and at once saved back, so a
 * missing file is written out from whatever the load produced.
 */
package nl.draneto.sjp;

import java.io.File;
import java.io.IOException;

import nl.draneto.sjp.ListenerAll.ListenerAll;
import nl.draneto.sjp.commands.Help;
import nl.draneto.sjp.commands.Permissions;
import nl.draneto.sjp.commands.Professions;
import nl.draneto.sjp.utils.ScoreBoard;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;

public class Main extends JavaPlugin {

    public void onEnable(){
        File permissionsFile = new File(this.getDataFolder(), "permissions.yml");
        File professionsFile = new File(this.getDataFolder(), "professions.yml");
        File helpFile = new File(this.getDataFolder(), "help.yml");

        FileConfiguration help = YamlConfiguration.loadConfiguration(helpFile);
        FileConfiguration permissions = YamlConfiguration.loadConfiguration(permissionsFile);
        FileConfiguration professions = YamlConfiguration.loadConfiguration(professionsFile);

        // A failed save is only printed; enabling goes on, and the other files are still tried.
        try{
            permissions.save(permissionsFile);
        }catch(IOException e){
            e.printStackTrace();
        }
        try{
            professions.save(professionsFile);
        }catch(IOException e){
            e.printStackTrace();
        }
        try{
            help.save(helpFile);
        }catch(IOException e){
            e.printStackTrace();
        }


        // These are built after the files are saved, so they find permissions.yml on disk;
        // ListenerAll registers itself in its constructor.
        new Permissions(this);
        new ListenerAll(this);
        new Professions(this);
        new Help(this);

        // Runs on the main thread from the first tick and then every 10 ticks, about twice a
        // second at the normal 20 ticks per second, redrawing each online player's scoreboard.
        new BukkitRunnable() {
            @Override
            public void run() {
                for(Player player : Bukkit.getOnlinePlayers()) {
                    ScoreBoard.setScoreBoard(player.getPlayer());
                }
            }
        }.runTaskTimer(this, 0, 10);
    }

    public void onDisable(){}
}
