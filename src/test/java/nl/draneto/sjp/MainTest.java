/*
 * Checks start-up and the help command: enabling the plug-in must leave its three YAML files in
 * the data folder and bind each command to its executor class. The help test counts "§7- " entries
 * to see that each player is shown only the lists their nodes allow.
 */
package nl.draneto.sjp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import nl.draneto.sjp.commands.Help;
import nl.draneto.sjp.commands.Permissions;
import nl.draneto.sjp.commands.Professions;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.Test;

class MainTest extends PluginHarness {

    @Test
    void enablingCreatesTheFilesAndBindsTheCommands() {
        for (String name : new String[] {"permissions.yml", "professions.yml", "help.yml"}) {
            assertTrue(new File(DATA, name).isFile(), name);
        }
        JavaPlugin plugin = (JavaPlugin) server.getPlugin("SimpleJobPerms");
        assertInstanceOf(Permissions.class, plugin.getCommand("perms").getExecutor());
        assertInstanceOf(Professions.class, plugin.getCommand("profession").getExecutor());
        assertInstanceOf(Help.class, plugin.getCommand("help").getExecutor());
    }

    @Test
    void helpWritesTheDefaultsAndShowsTheListsThatTheNodesAllow() throws Exception {
        join("Alex");
        join("Admin", "sjp.*");

        String alex = run("Alex /help");
        FileConfiguration help = file("help.yml");
        assertEquals(1, help.getList("default").size());
        assertEquals(9, help.getList("permissions").size());
        assertEquals(2, help.getList("professions").size());
        // Alex holds no nodes and sees only the single line of the default list.
        assertEquals(1, alex.split("§7- ", -1).length - 1);
        assertTrue(alex.contains("[to Alex] §7- §f/profession set <profession>"));

        String admin = run("Admin /help");
        // Twelve is the whole file, 1 + 9 + 2, since sjp.* is expected to open every list.
        assertEquals(12, admin.split("§7- ", -1).length - 1);
        assertTrue(admin.contains("[to Admin] §7- §f/perms group create <group>"));
        assertTrue(admin.contains("[to Admin] §7- §f/profession unset <player> job"));
    }
}
