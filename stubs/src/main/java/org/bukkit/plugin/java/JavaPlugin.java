/* Stand-in for the Bukkit API's JavaPlugin, with the stand-in server's plug-in loading. Not the real API. */
package org.bukkit.plugin.java;

import java.io.File;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.bukkit.command.Command;
import org.bukkit.plugin.Plugin;
import org.yaml.snakeyaml.Yaml;

public abstract class JavaPlugin implements Plugin {

    private String name;
    private File dataFolder;
    private final Map<String, Command> commands = new HashMap<>();

    /**
     * Reads plugin.yml from the class loader, creates the main class it names, gives it the data
     * folder pluginsFolder/name and binds the commands it lists.
     */
    @SuppressWarnings("unchecked")
    public static JavaPlugin load(ClassLoader loader, File pluginsFolder) throws Exception {
        Map<String, Object> description;
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            description = new Yaml().load(in);
        }
        JavaPlugin plugin = Class.forName((String) description.get("main"), true, loader)
                .asSubclass(JavaPlugin.class).getDeclaredConstructor().newInstance();
        plugin.name = (String) description.get("name");
        plugin.dataFolder = new File(pluginsFolder, plugin.name);
        Map<String, Object> commands = (Map<String, Object>) description.get("commands");
        if (commands != null) {
            for (String command : commands.keySet()) {
                plugin.commands.put(command, new Command(command));
            }
        }
        return plugin;
    }

    public String getName() {
        return name;
    }

    public File getDataFolder() {
        return dataFolder;
    }

    /** Null for a command that plugin.yml does not list. */
    public Command getCommand(String name) {
        return commands.get(name);
    }

    public void onEnable() {
    }

    public void onDisable() {
    }
}
