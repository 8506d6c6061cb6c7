/*
 * Stand-in for the game server: not the real server. It loads one plug-in as a server does, keeps
 * the players who joined since it started, hands joins, chat and commands to the plug-in, and runs
 * its scheduler on ticks, 20 a second. It doubles as the plug-in manager and the scoreboard
 * manager. main() is its console; the README lists the lines it reads.
 */
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scoreboard.Objective;
import org.bukkit.scoreboard.DisplaySlot;
import org.bukkit.scoreboard.Scoreboard;

public class Server {

    private final File root;
    private final PrintStream out;
    private final Map<String, JavaPlugin> plugins = new LinkedHashMap<>();
    private final List<Map.Entry<Listener, Method>> handlers = new ArrayList<>();
    /** Online players by lower-case name. */
    private final Map<String, Player> online = new LinkedHashMap<>();
    /** Everyone who joined since the start: the online ones as their Player. */
    private final Map<UUID, OfflinePlayer> joined = new LinkedHashMap<>();
    /** Each task with its next tick and its period (0: once). */
    private final Map<Runnable, long[]> tasks = new LinkedHashMap<>();
    private long ticks;
    /** The console's own sender: it holds every node, as a server's console does. */
    private final CommandSender console = new CommandSender() {
        public String getName() {
            return "CONSOLE";
        }

        public void sendMessage(String message) {
            out.println("[to CONSOLE] " + message);
        }

        public boolean hasPermission(String node) {
            return true;
        }
    };

    /** The plug-ins' data folders go in root/plugins; players' messages and errors go to out. */
    public Server(File root, PrintStream out) {
        this.root = root;
        this.out = out;
        Bukkit.server = this;
    }

    /** The console: loads the plug-in jar named by the argument, then reads lines until the input ends. */
    public static void main(String[] args) throws Exception {
        Server server = new Server(new File("."), System.out);
        server.load(new URLClassLoader(new URL[] {new File(args[0]).toURI().toURL()}, Server.class.getClassLoader()));
        Thread clock = new Thread(() -> {
            while (true) {
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    return;
                }
                server.tick();
            }
        });
        clock.setDaemon(true);
        clock.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            server.handle(line);
        }
        server.disable();
    }

    /** Loads the plug-in whose plugin.yml the class loader holds, registers it under its name, and enables it. */
    public synchronized void load(ClassLoader loader) throws Exception {
        JavaPlugin plugin = JavaPlugin.load(loader, new File(root, "plugins"));
        plugins.put(plugin.getName(), plugin);
        plugin.onEnable();
    }

    public synchronized void disable() {
        for (JavaPlugin plugin : plugins.values()) {
            plugin.onDisable();
        }
        tasks.clear();
    }

    /** One console line: join, quit, board, the console's command, or a player's command or chat. */
    public synchronized void handle(String line) {
        String[] words = line.trim().split(" ");
        try {
            if (words[0].equals("join")) {
                join(words);
            } else if (words[0].equals("quit")) {
                Player player = online.remove(words[1].toLowerCase());
                joined.put(player.getUniqueId(), new Offline(player.getUniqueId()));
            } else if (words[0].equals("board")) {
                board(getPlayerExact(words[1]));
            } else if (words[0].equals("console") && words.length > 1 && words[1].startsWith("/")) {
                command(console, words);
            } else if (getPlayerExact(words[0]) == null) {
                out.println(words[0] + " is not online");
            } else if (words.length > 1 && words[1].startsWith("/")) {
                command(getPlayerExact(words[0]), words);
            } else {
                chat(getPlayerExact(words[0]), line.trim().substring(words[0].length()).trim());
            }
        } catch (RuntimeException e) {
            e.printStackTrace(out);
        }
    }

    private void join(String[] words) {
        String name = words[1];
        if (online.containsKey(name.toLowerCase())) {
            out.println(name + " is online already");
            return;
        }
        double[] at = new double[3];
        for (int i = 0; i < 3 && i + 2 < words.length; i++) {
            at[i] = Double.parseDouble(words[i + 2]);
        }
        Player player = new Player(name, uuidOf(name), at[0], at[1], at[2], out);
        online.put(name.toLowerCase(), player);
        joined.put(player.getUniqueId(), player);
        out.println(name + " joined, uuid " + player.getUniqueId());
        fire(new PlayerJoinEvent(player));
    }

    private void command(CommandSender sender, String[] words) {
        String label = words[1].substring(1);
        for (JavaPlugin plugin : plugins.values()) {
            Command command = plugin.getCommand(label.toLowerCase());
            if (command != null) {
                command.getExecutor().onCommand(sender, command, label, Arrays.copyOfRange(words, 2, words.length));
                return;
            }
        }
        sender.sendMessage("Unknown command " + label);
    }

    private void chat(Player player, String text) {
        AsyncPlayerChatEvent event = new AsyncPlayerChatEvent(player, text);
        fire(event);
        if (!event.isCancelled()) {
            for (Player other : online.values()) {
                other.sendMessage("<" + player.getDisplayName() + "> " + event.getMessage());
            }
        }
    }

    /** Prints the sidebar that the player holds: its title, then each entry with its score, highest first. */
    private void board(Player player) {
        Scoreboard scoreboard = player.getScoreboard();
        Objective sidebar = scoreboard == null ? null : scoreboard.getObjective(DisplaySlot.SIDEBAR);
        if (sidebar == null) {
            out.println(player.getName() + " holds no sidebar");
            return;
        }
        out.println(sidebar.getDisplayName());
        sidebar.getScores().entrySet().stream()
                .sorted(Map.Entry.<String, Integer>comparingByValue().reversed())
                .forEach(entry -> out.println("  " + entry.getValue() + "  " + entry.getKey()));
    }

    private void fire(Object event) {
        for (Map.Entry<Listener, Method> handler : handlers) {
            if (handler.getValue().getParameterTypes()[0].isInstance(event)) {
                try {
                    handler.getValue().invoke(handler.getKey(), event);
                } catch (InvocationTargetException e) {
                    e.getCause().printStackTrace(out);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }

    /** Runs the tasks that are due at the next tick. */
    public synchronized void tick() {
        ticks++;
        for (Map.Entry<Runnable, long[]> task : new ArrayList<>(tasks.entrySet())) {
            long[] when = task.getValue();
            if (when[0] > ticks) {
                continue;
            }
            if (when[1] > 0) {
                when[0] += when[1];
            } else {
                tasks.remove(task.getKey());
            }
            try {
                task.getKey().run();
            } catch (RuntimeException e) {
                e.printStackTrace(out);
            }
        }
    }

    /** Runs the task after delay ticks, then every period ticks (0: once). */
    public synchronized void schedule(Runnable task, long delay, long period) {
        tasks.put(task, new long[] {ticks + delay, period});
    }

    public Server getPluginManager() {
        return this;
    }

    public Plugin getPlugin(String name) {
        return plugins.get(name);
    }

    public void registerEvents(Listener listener, Plugin plugin) {
        for (Method method : listener.getClass().getMethods()) {
            if (method.isAnnotationPresent(EventHandler.class) && method.getParameterCount() == 1) {
                handlers.add(Map.entry(listener, method));
            }
        }
    }

    public Server getScoreboardManager() {
        return this;
    }

    public Scoreboard getNewScoreboard() {
        return new Scoreboard();
    }

    public Player getPlayer(UUID id) {
        OfflinePlayer player = joined.get(id);
        return player instanceof Player ? (Player) player : null;
    }

    public Player getPlayerExact(String name) {
        return online.get(name.toLowerCase());
    }

    public OfflinePlayer getOfflinePlayer(String name) {
        Player player = getPlayerExact(name);
        return player != null ? player : new Offline(uuidOf(name));
    }

    public OfflinePlayer[] getOfflinePlayers() {
        return joined.values().toArray(new OfflinePlayer[0]);
    }

    public Collection<Player> getOnlinePlayers() {
        return Collections.unmodifiableCollection(online.values());
    }

    /** The same for a name in every run. */
    private static UUID uuidOf(String name) {
        return UUID.nameUUIDFromBytes(name.toLowerCase().getBytes(StandardCharsets.UTF_8));
    }

    private class Offline implements OfflinePlayer {

        private final UUID id;

        Offline(UUID id) {
            this.id = id;
        }

        public UUID getUniqueId() {
            return id;
        }

        public boolean hasPlayedBefore() {
            return joined.containsKey(id);
        }

        public Player getPlayer() {
            return Server.this.getPlayer(id);
        }
    }
}
