/*
 * Tests the player commands: the /aura window and its locked clicks, /aurastats text, /auracolor
 * setting, refusal and tab completion, /fullaura refilling, and the console refusal. A shared
 * fixture gives one player known XP, gauge and type so the window and the stats output can be
 * compared with fixed strings.
 */
package com.example.knightsduel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Color;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.meta.ItemMeta;
import org.junit.jupiter.api.Test;

class CommandTest extends ServerTest {

    /**
     * The fixed values are 40 XP at level 1, a 25% gauge and Rage Burst, with no duel wins.
     */
    private Player profiled() {
        Player alice = server.join("alice");
        AuraProfile profile = new AuraProfile(alice);
        plugin.addAuraXp(alice, 40);
        profile.setGauge(0.25f);
        profile.setAuraType(AuraProfile.AuraType.RAGE_BURST);
        return alice;
    }

    @Test
    void auraWindowShowsTheProfile() {
        Player alice = profiled();
        server.dispatch(alice, "aura");
        assertEquals("✨ Aura Profile", PlainTextComponentSerializer.plainText().serialize(alice.getOpenInventory().title()));
        // Each pair is an item's display name and its single lore line, expected in slots 1, 3, 5
        // and 7 (1 + 2 × i).
        String[][] expected = {{"Aura Level 1", "XP: 40 / 200"}, {"Aura Gauge", "25%"},
                {"Aura Type", "Rage Burst (Sword)"}, {"Duel Wins", "0"}};
        for (int i = 0; i < expected.length; i++) {
            ItemMeta meta = alice.getOpenInventory().getTopInventory().getItem(1 + 2 * i).getItemMeta();
            assertEquals(expected[i][0], meta.getDisplayName());
            assertEquals(List.of(expected[i][1]), meta.getLore());
        }
    }

    @Test
    void auraWindowCancelsClicksAndDragsButNotInOwnInventory() {
        Player alice = server.join("alice");
        // Before /aura is opened, a click in the player's own inventory is not cancelled.
        // Afterwards plain clicks, number-key clicks and drags all are.
        assertFalse(server.inventoryClick(alice, 0, ClickType.LEFT).isCancelled());
        server.dispatch(alice, "aura");
        assertTrue(server.inventoryClick(alice, 1, ClickType.LEFT).isCancelled());
        assertTrue(server.inventoryClick(alice, 3, ClickType.NUMBER_KEY).isCancelled());
        assertTrue(server.inventoryDrag(alice).isCancelled());
    }

    @Test
    void auraStatsPrintsTheFigures() {
        Player alice = profiled();
        server.dispatch(alice, "aurastats");
        for (String line : new String[]{"Level: 1", "XP: 40 / 200", "Aura Gauge: 25%", "Aura Type: Rage Burst (Sword)", "Duel Wins: 0"}) {
            assertTrue(alice.seen().contains(line), line);
        }
    }

    @Test
    void auraColorSetsNamedColourAndRefusesOthers() {
        Player alice = server.join("alice");
        AuraProfile profile = new AuraProfile(alice);
        server.dispatch(alice, "auracolor gold");
        // The expected colour is built from NamedTextColor.GOLD's RGB channels, so /auracolor must
        // map names to those values.
        Color gold = Color.fromRGB(NamedTextColor.GOLD.red(), NamedTextColor.GOLD.green(), NamedTextColor.GOLD.blue());
        assertEquals(gold, profile.getAuraColor());
        assertTrue(saw(alice, "Aura colour set to gold!"));
        // An unknown name and a missing argument both print the usage line, hence the count of 2,
        // and the gold colour set earlier must stay.
        server.dispatch(alice, "auracolor nosuch");
        server.dispatch(alice, "auracolor");
        assertEquals(2, alice.seen().stream().filter("Usage: /auracolor <colour>"::equals).count());
        assertEquals(gold, profile.getAuraColor());
    }

    @Test
    void auraColorCompletesColourNames() {
        Player alice = server.join("alice");
        // Completion filters colour names by the typed prefix and returns them alphabetically.
        // /aura offers no completions.
        assertEquals(List.of("gold", "gray", "green"), server.tabComplete(alice, "auracolor g"));
        assertEquals(List.of(), server.tabComplete(alice, "aura x"));
    }

    @Test
    void fullAuraRefillsDrainedGauge() {
        Player alice = server.join("alice");
        new AuraProfile(alice).setGauge(0.1f);
        server.dispatch(alice, "fullaura");
        assertEquals(1f, gauge(alice));
        assertTrue(saw(alice, "Aura Gauge fully replenished!"));
    }

    @Test
    void consoleIsRefusedByAuraCommandsAndFullAura() {
        // Both commands are sent from the console, and each must print the player-only refusal
        // once.
        server.dispatch(server.getConsoleSender(), "aura");
        server.dispatch(server.getConsoleSender(), "fullaura");
        assertEquals(2, server.output().stream().filter("[console] This command can only be used by players."::equals).count());
    }
}
