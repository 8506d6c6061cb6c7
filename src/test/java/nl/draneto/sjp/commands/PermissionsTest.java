/*
 * Drives the /perms command as an admin with sjp.* and as Bob with no nodes, then checks both the
 * reply lines and what lands in permissions.yml. Groups keep a prefix, a perms list and a members
 * list of UUIDs, and players keep their own perms and groups.Main. The tests expect changes to
 * reach online players at once, and offline ones from the file on their next join.
 */
package nl.draneto.sjp.commands;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import nl.draneto.sjp.PluginHarness;

import org.bukkit.configuration.file.FileConfiguration;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class PermissionsTest extends PluginHarness {

    @BeforeEach
    void players() throws Exception {
        join("Admin", "sjp.*");
        join("Bob");
    }

    /**
     * UUIDs key the players section and fill the members lists, so the file paths below are built
     * from this string.
     */
    private String uuid(String name) {
        return player(name).getUniqueId().toString();
    }

    @Test
    void groupCreateDeleteAndPrefix() {
        assertTrue(run("Admin /perms group create vip").contains("[to Admin] group vip created."));
        assertEquals("[vip]", file("permissions.yml").getString("groups.vip.prefix"));
        // A new group's perms start as a list holding one empty string, and later adds are
        // appended after it.
        assertEquals(List.of(""), file("permissions.yml").getList("groups.vip.perms"));
        assertTrue(run("Admin /perms group create vip").contains("Group already exists."));

        assertTrue(run("Admin /perms group set prefix vip &6[VIP]").contains("Group prefix set to: §6[VIP]"));
        // The file keeps the raw &6 code, and only the reply shows it translated to §6.
        assertEquals("&6[VIP]", file("permissions.yml").getString("groups.vip.prefix"));

        assertTrue(run("Admin /perms group delete vip").contains("Group removed."));
        assertFalse(file("permissions.yml").isSet("groups.vip"));
        // A second create or delete is refused with its own message.
        assertTrue(run("Admin /perms group delete vip").contains("Group doesnt exist."));
    }

    @Test
    void groupPermissionsReachOnlineMembers() {
        run("Admin /perms group create vip", "Admin /perms player set group vip Bob");

        run("Admin /perms group add p vip sjp.chat.color");
        assertEquals(List.of("", "sjp.chat.color"), file("permissions.yml").getList("groups.vip.perms"));
        // Bob is online, so the group node is granted without a rejoin.
        assertTrue(player("Bob").hasPermission("sjp.chat.color"));

        run("Admin /perms group remove p vip sjp.chat.color");
        assertEquals(List.of(""), file("permissions.yml").getList("groups.vip.perms"));
        assertFalse(player("Bob").hasPermission("sjp.chat.color"));
    }

    @Test
    void groupPermissionsWithNoMembersOrAnOfflineMember() throws Exception {
        run("Admin /perms group create vip");
        // The reply names the group by its prefix, not by its key.
        assertEquals("[to Admin] Added permission 'sjp.perms' to: [vip]\n", run("Admin /perms group add p vip sjp.perms"));
        assertEquals(List.of("", "sjp.perms"), file("permissions.yml").getList("groups.vip.perms"));

        join("Carl");
        // Bob leaves after joining the group so that he is offline while its perms change, and
        // Carl stays online to show the live update.
        run("Admin /perms player set group vip Bob", "Admin /perms player set group vip Carl", "quit Bob");
        assertEquals("[to Admin] Added permission 'sjp.chat.color' to: [vip]\n", run("Admin /perms group add p vip sjp.chat.color"));
        assertTrue(player("Carl").hasPermission("sjp.chat.color"));
        assertEquals("[to Admin] Removed permission 'sjp.perms' to: [vip]\n", run("Admin /perms group remove p vip sjp.perms"));
        assertFalse(player("Carl").hasPermission("sjp.perms"));
        run("join Bob");
        // On rejoin Bob gets the group's current nodes from the file, with sjp.perms gone and
        // sjp.chat.color present.
        assertTrue(player("Bob").hasPermission("sjp.chat.color"));
        assertFalse(player("Bob").hasPermission("sjp.perms"));
    }

    @Test
    void playerSetAndRemoveGroup() throws Exception {
        join("Carl");
        run("Admin /perms group create vip", "Admin /perms group add p vip sjp.perms");

        assertTrue(run("Admin /perms player set group vip Bob").contains("Player Bob added to group: [vip]"));
        assertTrue(player("Bob").hasPermission("sjp.perms"));
        assertEquals("vip", file("permissions.yml").getString("players." + uuid("Bob") + ".groups.Main"));
        assertTrue(run("Admin /perms player set group vip Bob").contains("Player Bob is already in group: [vip]"));
        run("Admin /perms player set group vip Carl");
        // Members are listed in the order they were added to the group.
        assertEquals(List.of(uuid("Bob"), uuid("Carl")), file("permissions.yml").getList("groups.vip.members"));

        assertTrue(run("Admin /perms player remove group vip Bob").contains("Player Bob removed from group: [vip]"));
        assertFalse(player("Bob").hasPermission("sjp.perms"));
        FileConfiguration permissions = file("permissions.yml");
        assertEquals(List.of(uuid("Carl")), permissions.getList("groups.vip.members"));
        // Removal clears both the member entry and the player's groups.Main key.
        assertFalse(permissions.isSet("players." + uuid("Bob") + ".groups.Main"));
        assertTrue(run("Admin /perms player remove group vip Bob").contains("Player Bob is not member in group: [vip]"));
    }

    @Test
    void playerAddAndRemove() {
        // Removing a node Bob never had still gets the success reply.
        assertEquals("[to Admin] removed the permissions sjp.perms from Bob\n", run("Admin /perms player remove Bob sjp.perms"));
        assertTrue(run("Admin /perms player add Bob sjp.chat.staff").contains("added the permissions sjp.chat.staff to Bob"));
        assertEquals(List.of("sjp.chat.staff"), file("permissions.yml").getList("players." + uuid("Bob") + ".perms"));
        assertTrue(player("Bob").hasPermission("sjp.chat.staff"));

        assertTrue(run("Admin /perms player remove Bob sjp.chat.staff").contains("removed the permissions sjp.chat.staff from Bob"));
        // The emptied list stays in the file as an empty list rather than being unset.
        assertEquals(List.of(), file("permissions.yml").getList("players." + uuid("Bob") + ".perms"));
        assertFalse(player("Bob").hasPermission("sjp.chat.staff"));

        run("quit Bob");
        // Bob is offline, so the name is resolved without an online player and the node waits in
        // the file for his next join.
        assertEquals("[to Admin] added the permissions sjp.chat.color to Bob\n", run("Admin /perms player add Bob sjp.chat.color"));
        run("join Bob");
        assertTrue(player("Bob").hasPermission("sjp.chat.color"));
    }

    @Test
    void refusalsAndWrongArguments() {
        assertEquals("[to Bob] Not enough permissions\n", run("Bob /perms group create vip"));
        assertFalse(file("permissions.yml").isSet("groups.vip"));
        // An unknown action word gives Wrong arguments; too few words after it adds Not enough
        // arguments, and a bare group gives only the latter.
        assertEquals("[to Admin] Wrong arguments\n", run("Admin /perms group rename p vip x"));
        assertEquals("[to Admin] Wrong arguments\n[to Admin] Not enough arguments\n", run("Admin /perms group rename vip"));
        assertEquals("[to Admin] Not enough arguments\n", run("Admin /perms group"));
    }
}
