/*
 * Three players pick teams through a menu, a match is force-started, and the test waits for
 * ACTIVE. A killed player must then become a spectator with a compass and a bed, see the living
 * players' heads in the compass menu, and be teleported to the one clicked. A second part kills a
 * player while the menu is open. It checks that clicking the dead player's old slot leaves the
 * viewer where they are, and that the redrawn menu lists only the survivor.
 */
package io.github.meldevio.battlebox1920.game;

import static org.junit.jupiter.api.Assertions.assertEquals;

import io.github.meldevio.battlebox1920.TestServer;
import io.github.meldevio.battlebox1920.config.GameModeType;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInItemMeta;
import standin.StandInPlayer;

/** J17: a killed player spectates, and the teleporter takes them to a living player. */
class SpectatingTest {

    @TempDir
    Path root;

    /** The names on the teleporter's heads, by slot. */
    private static List<String> heads(StandInPlayer viewer) {
        // The menu must already be open, because the top inventory of the current view is read.
        Inventory top = viewer.openView().getTopInventory();
        List<String> names = new ArrayList<>();
        // Empty slots and non-head items are skipped. The tests click a list index as a slot
        // number, which relies on heads filling slots from 0 without gaps.
        for (ItemStack item : top.getContents()) {
            if (item != null && item.getType() == Material.PLAYER_HEAD) {
                names.add(PlainTextComponentSerializer.plainText().serialize(((StandInItemMeta) item.getItemMeta()).customName()));
            }
        }
        return names;
    }

    @Test
    void killedPlayerSpectatesAndTeleportsToTheLiving() throws Exception {
        TestServer test = TestServer.start(root, "rules:\n  team-size: 2\nbstats-enabled: false\nupdate-checker:\n  enabled: false\n", TestServer.readyArena("duel", GameModeType.STANDALONE_4V4));
        StandInPlayer alice = test.join("Alice", true);
        test.join("Bob", false);
        StandInPlayer carol = test.join("Carol", false);
        // Alice and Bob play Red, Carol Blue.
        for (String[] pick : new String[][] {{"Alice", "12"}, {"Bob", "12"}, {"Carol", "14"}}) {
            test.command(pick[0], "bb join duel");
            test.run("use " + pick[0] + " right");
            test.run("click " + pick[0] + " " + pick[1]);
        }
        test.command("Alice", "bb forcestart");
        BattleBoxMatch match = test.plugin.getMatchManager().matchForArena("duel").orElseThrow();
        // This waits up to 30 × 20 = 600 ticks for ACTIVE without asserting it, so a late start
        // shows up as failures further down.
        for (int i = 0; i < 30 && match.state() != MatchState.ACTIVE; i++) {
            test.waitTicks(20);
        }

        // The hit from the other team comes just before the kill.
        test.run("hit Carol Alice 5");
        test.run("kill Alice");
        test.waitTicks(2);
        assertEquals(GameMode.ADVENTURE, alice.getGameMode());
        // Spectators are placed at height 78.
        assertEquals(78.0, alice.getLocation().getY());
        assertEquals(Material.COMPASS, alice.getInventory().getItem(0).getType());
        assertEquals(Material.RED_BED, alice.getInventory().getItem(8).getType());
        test.run("use Alice right");
        List<String> shown = heads(alice);
        // Only the set of names is asserted, so the list is sorted before comparing.
        assertEquals(List.of("Bob", "Carol"), shown.stream().sorted().toList());
        test.run("click Alice " + shown.indexOf("Carol"));
        test.waitTicks(2);
        assertEquals(carol.getLocation(), alice.getLocation());

        // A player who died while the menu was open is not teleported to; the menu is redrawn.
        test.run("use Alice right");
        // Bob's slot is read before he dies, so the click below targets a stale entry.
        int bobSlot = heads(alice).indexOf("Bob");
        test.run("hit Carol Bob 5");
        test.run("kill Bob");
        test.run("click Alice " + bobSlot);
        test.waitTicks(2);
        // The location is unchanged from the earlier teleport to Carol, so no move happened.
        assertEquals(carol.getLocation(), alice.getLocation());
        // Calling heads again reopens the view, which shows only the surviving player.
        assertEquals(List.of("Carol"), heads(alice));
    }
}
