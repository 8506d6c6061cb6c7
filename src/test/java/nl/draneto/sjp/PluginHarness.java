package nl.draneto.sjp;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.bukkit.Server;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;

/**
 * Starts the stand-in server in-process with an empty data folder and loads the plug-in through its
 * plugin.yml, as the start does. Tests drive it with the console's lines.
 */
public abstract class PluginHarness {

    protected static final File ROOT = new File("target/test-server");
    protected static final File DATA = new File(ROOT, "plugins/SimpleJobPerms");

    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    protected Server server;

    @BeforeEach
    void startServer() throws Exception {
        File[] files = DATA.listFiles();
        for (File file : files == null ? new File[0] : files) {
            file.delete();
        }
        server = new Server(ROOT, new PrintStream(out, true, StandardCharsets.UTF_8));
        server.load(getClass().getClassLoader());
    }

    @AfterEach
    void stopServer() {
        server.disable();
    }

    /** Runs console lines and returns what they printed. */
    protected String run(String... lines) {
        out.reset();
        for (String line : lines) {
            server.handle(line);
        }
        return out.toString(StandardCharsets.UTF_8);
    }

    /** Runs the ticks and returns what was printed since the last run. */
    protected String ticks(int count) {
        for (int i = 0; i < count; i++) {
            server.tick();
        }
        return out.toString(StandardCharsets.UTF_8);
    }

    protected Player player(String name) {
        return server.getPlayerExact(name);
    }

    protected FileConfiguration file(String name) {
        return YamlConfiguration.loadConfiguration(new File(DATA, name));
    }

    /** Joins the player; given nodes go under players.<uuid>.perms first, then the player joins again. */
    protected Player join(String name, String... nodes) throws IOException {
        run("join " + name);
        if (nodes.length > 0) {
            FileConfiguration permissions = file("permissions.yml");
            permissions.set("players." + player(name).getUniqueId() + ".perms", List.of(nodes));
            permissions.save(new File(DATA, "permissions.yml"));
            run("quit " + name, "join " + name);
        }
        return player(name);
    }
}
