/*
 * Checks what the plug-in does on joins, chat and the sidebar by driving the harness console and
 * matching the exact lines each player is sent. Three players join at fixed spots before every
 * test, so the ranged test can tell near from far. The layout helper writes permissions.yml
 * straight to disk between steps. Nodes in that file reach a player only through a fresh join, so
 * some tests quit and rejoin, while prefixes, professions and sidebar text are expected to show
 * without one.
 */
package nl.draneto.sjp.ListenerAll;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.regex.Pattern;

import nl.draneto.sjp.PluginHarness;

import org.bukkit.configuration.file.FileConfiguration;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ListenerAllTest extends PluginHarness {

    @BeforeEach
    void players() {
        // Positions are x y z, so Bob is 30, 30 and 40 blocks from Alex along the axes, about 58
        // in a straight line, and Carl is 41 along x only.
        run("join Alex 0 0 0", "join Bob 30 -30 40", "join Carl 41 0 0");
    }

    /** Sets the player's Main group (prefix "[group]") and profession in permissions.yml; null leaves it out. */
    private void layout(String name, String group, String profession, String... perms) throws IOException {
        FileConfiguration permissions = file("permissions.yml");
        String player = "players." + player(name).getUniqueId();
        // Setting null removes the key in Bukkit's configuration, so a null group or profession
        // leaves the player without one.
        permissions.set(player + ".groups.Main", group);
        permissions.set(player + ".profession", profession);
        permissions.set(player + ".perms", List.of(perms));
        if (group != null) {
            permissions.set("groups." + group + ".prefix", "[" + group + "]");
            permissions.set("groups." + group + ".perms", List.of("sjp.chat.color"));
        }
        permissions.save(new File(DATA, "permissions.yml"));
    }

    /**
     * Counts whole-line matches: quote keeps the brackets and section signs literal, and limit -1
     * keeps trailing empty pieces. For "a\nb\na\n" and "a" the pieces are "", "b\n" and "", so the
     * count is 2.
     */
    private static int count(String text, String line) {
        return text.split(Pattern.quote(line + "\n"), -1).length - 1;
    }

    @Test
    void joinAppliesOwnAndGroupPermissions() throws IOException {
        layout("Alex", "vip", null, "sjp.chat.staff");
        // The node was written while Alex was online, so it is expected only after the rejoin
        // below.
        assertFalse(player("Alex").hasPermission("sjp.chat.staff"));
        run("quit Alex", "join Alex");
        assertTrue(player("Alex").hasPermission("sjp.chat.staff"));
        assertTrue(player("Alex").hasPermission("sjp.chat.color"));
        assertFalse(player("Alex").hasPermission("sjp.perms"));
    }

    @Test
    void rangedChatReachesPlayersWithin40Blocks() throws IOException {
        layout("Alex", "vip", "Miner");
        String line = "[vip] §5[Ranged] §dAlex §7[§cMiner§7]§f: hello";
        run("Alex !hello");
        // ticks returns everything printed since the run, so these lines count whether they are
        // sent at once or on the next tick.
        String out = ticks(1);
        assertEquals(1, count(out, "[to Alex] " + line));
        assertEquals(1, count(out, "[to Bob] " + line));
        assertFalse(out.contains("[to Carl]"));
    }

    @Test
    void staffChatNeedsTheNodeAndReachesOnlyStaff() throws IOException {
        layout("Alex", null, null, "sjp.chat.staff");
        run("quit Alex", "join Alex");
        assertEquals("[to Alex] §4[Staff] §2Alex§f: §9hello\n", run("Alex sc hello"));
        String plain = run("Bob sc hello");
        // "describe" holds the letters sc inside the word, and the test expects it to go to all
        // three as plain chat, just as Bob's sc line does without the node.
        String word = run("Alex describe it");
        for (String name : new String[] {"Alex", "Bob", "Carl"}) {
            assertEquals(1, count(plain, "[to " + name + "] §7Bob§f: sc hello"));
            assertEquals(1, count(word, "[to " + name + "] §7Alex§f: describe it"));
        }
    }

    @Test
    void colourCodesNeedTheNode() throws IOException {
        layout("Alex", "vip", null);
        run("quit Alex", "join Alex");
        // Alex gets sjp.chat.color from the vip group's perms, so &a turns into §a, while Carl has
        // no node and the code stays as typed.
        assertEquals(1, count(run("Alex &ahello"), "[to Carl] [vip] §eAlex§f: §ahello"));
        assertEquals(1, count(run("Carl &ahello"), "[to Bob] §7Carl§f: &ahello"));
    }

    @Test
    void plainChatReachesEveryoneOnce() throws IOException {
        layout("Alex", "vip", null);
        String out = run("Alex hello");
        for (String name : new String[] {"Alex", "Bob", "Carl"}) {
            assertEquals(1, count(out, "[to " + name + "] [vip] §eAlex§f: hello"));
        }
        // Exactly three lines means the server's own "<name> text" broadcast is not printed as
        // well.
        assertEquals(3, out.lines().count());
    }

    @Test
    void sidebarShowsCountJobAndGroup() throws IOException {
        run("quit Bob", "quit Carl");
        ticks(1);
        String alone = run("board Alex");
        assertTrue(alone.startsWith("§b-=<§4SimpleJobPerms§b>=-\n"));
        assertTrue(alone.contains("  14  There is 1 player online\n"));
        assertTrue(alone.contains("  13  Your Job: Unemployed\n"));
        assertTrue(alone.contains("  12  Your Group: Isn't set\n"));
        assertTrue(alone.contains("  11  RealTime: "));

        layout("Alex", "vip", "Miner");
        run("join Bob");
        // Alex's layout was written without a rejoin, and within ten ticks the sidebar is expected
        // to show the new count, job and group.
        ticks(10);
        String together = run("board Alex");
        assertTrue(together.contains("  14  There are 2 players online\n"));
        assertTrue(together.contains("  13  Your Job: Miner\n"));
        assertTrue(together.contains("  12  Your Group: vip\n"));
        assertTrue(run("board Bob").contains("  13  Your Job: Unemployed\n"));
    }
}
