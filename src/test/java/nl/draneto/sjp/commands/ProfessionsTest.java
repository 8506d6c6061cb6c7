/*
 * Drives /profession as Bob with no nodes, as an admin holding sjp.profession.change and from the
 * console, checking replies and the profession key in permissions.yml. The professions helper
 * seeds the allowed names in professions.yml before a test. The last test checks a timed node
 * through the static addTempPermission and the server's ticks.
 */
package nl.draneto.sjp.commands;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;

import nl.draneto.sjp.PluginHarness;

import org.bukkit.configuration.file.FileConfiguration;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ProfessionsTest extends PluginHarness {

    @BeforeEach
    void players() throws Exception {
        join("Admin", "sjp.profession.change");
        join("Bob");
    }

    private String profession(String name) {
        return file("permissions.yml").getString("players." + player(name).getUniqueId() + ".profession");
    }

    private void professions(String... names) throws Exception {
        FileConfiguration professions = file("professions.yml");
        professions.set("professions", List.of(names));
        professions.save(new File(DATA, "professions.yml"));
    }

    @Test
    void playerSetsOwnProfessionOnce() {
        // With no list in professions.yml, the first set only writes the default Miner and sets
        // nothing for Bob, and the same line then succeeds.
        assertEquals("[to Bob] No professions are set, Setting Default to 'Miner' now!\n", run("Bob /profession set miner"));
        assertEquals(List.of("Miner"), file("professions.yml").getList("professions"));
        assertEquals(null, profession("Bob"));

        assertEquals("[to Bob] Profession is set to: miner\n", run("Bob /profession set miner"));
        // The reply echoes the typed miner, while the file stores the listed spelling Miner.
        assertEquals("Miner", profession("Bob"));
        assertTrue(run("Bob /profession set miner").contains("Your profession is already set"));
    }

    @Test
    void operatorSetsAndUnsetsAnotherPlayersProfession() throws Exception {
        professions("Miner", "Farmer");
        run("Bob /profession set miner");

        assertEquals("[to Admin] Profession is set to: farmer for Bob\n", run("Admin /profession set Bob farmer"));
        assertEquals("Farmer", profession("Bob"));
        assertEquals("[to Admin] Profession is removed for Bob\n", run("Admin /profession unset Bob job"));
        assertFalse(file("permissions.yml").isSet("players." + player("Bob").getUniqueId() + ".profession"));
        // Unsetting twice gives its own reply, and the console may set another player's profession
        // just as the admin can.
        assertEquals("[to Admin] Profession is already removed for: Bob\n", run("Admin /profession unset Bob job"));
        assertEquals("[to CONSOLE] Profession is set to: miner for Bob\n", run("console /profession set Bob miner"));

        String bob = "players." + player("Bob").getUniqueId() + ".profession";
        run("quit Bob");
        // With Bob offline, he is found by name and the change goes straight to the file.
        assertEquals("[to Admin] Profession is set to: farmer for Bob\n", run("Admin /profession set Bob farmer"));
        assertEquals("Farmer", file("permissions.yml").getString(bob));
        assertEquals("[to Admin] Profession is removed for Bob\n", run("Admin /profession unset Bob job"));
        assertFalse(file("permissions.yml").isSet(bob));
        // A name that never joined gets no reply at all.
        assertEquals("", run("Admin /profession set Nobody farmer"));
    }

    @Test
    void refusalsAndErrorReplies() throws Exception {
        professions("Miner", "Farmer");
        // Naming another player is refused to Bob, who lacks the change node.
        assertEquals("[to Bob] You dont have enough permissions to execute this command!\n", run("Bob /profession set Bob farmer"));
        assertEquals("[to Bob] Profession doesnt exist\n", run("Bob /profession set baker"));
        assertEquals("[to Admin] Profession doesnt exist\n", run("Admin /profession set Bob baker"));
        assertEquals("[to Bob] Wrong arguments for this command\n", run("Bob /profession set"));
        // None of the refused lines gave Bob a profession.
        assertEquals(null, profession("Bob"));
    }

    @Test
    void temporaryPermissionLapsesAfterItsTicks() {
        // At 20 ticks a second, 40 ticks is two seconds: the node holds through tick 39 and lapses
        // on tick 40.
        Professions.addTempPermission(player("Bob").getUniqueId(), "sjp.chat.color", 40);
        assertTrue(player("Bob").hasPermission("sjp.chat.color"));
        ticks(39);
        assertTrue(player("Bob").hasPermission("sjp.chat.color"));
        ticks(1);
        assertFalse(player("Bob").hasPermission("sjp.chat.color"));
    }
}
