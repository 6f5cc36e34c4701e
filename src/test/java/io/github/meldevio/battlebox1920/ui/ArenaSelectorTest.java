/*
 * Checks the arena selector menu on one shared server with three arenas, gamma disabled, and four
 * players. The tests run in a fixed order because the second disables alpha, which the first
 * expects ready and empty, and Alice stays in beta afterwards. The menu helper flattens each item
 * to its name and lore so whole menus compare as strings.
 */
package io.github.meldevio.battlebox1920.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.meldevio.battlebox1920.TestServer;
import io.github.meldevio.battlebox1920.config.GameModeType;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInItemMeta;

/** J11: /bb play and /bb gui list the ready arenas (mode, state, n/max), filter by mode and join on a click. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ArenaSelectorTest {

    @TempDir
    static Path root;
    static TestServer test;

    @BeforeAll
    static void start() throws Exception {
        test = TestServer.start(root,
                TestServer.readyArena("alpha", GameModeType.STANDALONE_4V4),
                TestServer.readyArena("beta", GameModeType.ROUND_ROBIN_4X4),
                TestServer.readyArena("gamma", GameModeType.STANDALONE_4V4).withEnabled(false));
        test.join("Admin", true);
        test.join("Alice", false);
        test.join("Bob", false);
        test.join("Carol", false);
    }

    /** The open menu's items as "name / lore line / ...". */
    private static List<String> menu(String player) {
        Inventory top = test.player(player).openView().getTopInventory();
        List<String> items = new ArrayList<>();
        for (ItemStack item : top.getContents()) {
            if (item != null && !item.isEmpty()) {
                // Display name first, then each lore line; an empty lore line shows as a blank
                // between two separators, as in WAITING 0/8 /  / Click to join.
                StandInItemMeta meta = (StandInItemMeta) item.getItemMeta();
                List<Component> lines = new ArrayList<>(List.of(meta.displayName()));
                lines.addAll(meta.lore());
                items.add(String.join(" / ", lines.stream().map(PlainTextComponentSerializer.plainText()::serialize).toList()));
            }
        }
        return items;
    }

    @Test
    @Order(1)
    void menuListsReadyArenasFiltersAndJoinsOnClick() {
        // /bb play sends no chat and opens the menu; gamma is missing because it is disabled, and
        // each entry shows players over capacity, 8 for 4v4 and 16 for 4x4.
        assertEquals(List.of(), test.command("Alice", "bb play"));
        assertEquals(List.of(
                "Arena alpha / (alpha) [4v4] / WAITING 0/8 /  / Click to join",
                "Arena beta / (beta) [4x4] / WAITING 0/16 /  / Click to join"), menu("Alice"));

        // A mode argument filters the list: 4v4 leaves only alpha.
        test.command("Bob", "bb play 4v4");
        assertEquals(1, menu("Bob").size());
        assertTrue(menu("Bob").getFirst().startsWith("Arena alpha / (alpha) [4v4]"));
        assertEquals(List.of("BattleBox » Unknown mode xyz. Use 4v4 or 4x4."), test.command("Bob", "bb play xyz"));

        // Slot 1 holds beta, the second listed arena; the click closes the menu and puts Alice in
        // beta's match.
        test.run("click Alice 1");
        assertNull(test.player("Alice").openView());
        assertEquals("beta", test.plugin.getMatchManager().matchForPlayer(test.player("Alice").getUniqueId())
                .orElseThrow().arena().id());
        test.command("Bob", "bb gui");
        // Bob's reopened menu now counts Alice in beta: 1/16.
        assertEquals("Arena beta / (beta) [4x4] / WAITING 1/16 /  / Click to join", menu("Bob").get(1));
    }

    @Test
    @Order(2)
    void staleClickAndEmptyModeAreRefused() {
        // Carol's menu is opened while alpha is ready, then alpha is disabled, so clicking its
        // stale entry is refused and she joins nothing.
        test.command("Carol", "bb play 4v4");
        test.command("Admin", "bb disable alpha");
        test.run("click Carol 0");
        assertEquals(List.of("BattleBox » Arena alpha does not exist or is not ready."), test.player("Carol").takeChat());
        assertTrue(test.plugin.getMatchManager().matchForPlayer(test.player("Carol").getUniqueId()).isEmpty());

        // With alpha disabled and gamma never enabled, no 4v4 arena is ready: no menu, a message.
        assertEquals(List.of("BattleBox » No 4v4 arena is free right now."), test.command("Carol", "bb play 4v4"));
        // An empty filtered list opens no menu at all.
        assertNull(test.player("Carol").openView());
    }
}
