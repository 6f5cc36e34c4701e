/*
 * Runs a full stop cycle on a one-per-team arena: two players join, a match is force-started, and
 * a centre block is changed. A stop from the second player is refused first. A console stop is
 * then timed against the match's ticker and checked for its messages, for the RESETTING state
 * moving to WAITING, and for the player's position, inventory, centre block and gate being
 * restored. After that, stopping an idle arena and an unknown arena each gives its own message,
 * and the arena takes joins again.
 */
package io.github.meldevio.battlebox1920.game;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.meldevio.battlebox1920.TestServer;
import io.github.meldevio.battlebox1920.config.CenterMaterialType;
import io.github.meldevio.battlebox1920.config.GameModeType;

import java.nio.file.Path;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInPlayer;

/** J22: /bb stop aborts a running match, restores its players and resets the arena; without a match it says so. */
class MatchStopTest {

    @TempDir
    Path root;

    @Test
    void stopAbortsAndResets() throws Exception {
        TestServer test = TestServer.start(root, "rules:\n  team-size: 1\nbstats-enabled: false\nupdate-checker:\n  enabled: false\n", TestServer.readyArena("duel", GameModeType.STANDALONE_4V4)
                .withSettings("Duel", GameModeType.STANDALONE_4V4, CenterMaterialType.WOOL, 10, 5, true));
        StandInPlayer alice = test.join("Alice", true);
        test.join("Bob", false);
        Location home = alice.getLocation();
        // The emerald is put in slot 4 before joining, so the final check proves the pre-match
        // inventory comes back rather than being cleared.
        alice.getInventory().setItem(4, new ItemStack(Material.EMERALD));
        // The join tick anchors the match's one-second ticker, and the wait before the console
        // stop is computed from it.
        long joined = test.server.currentTick();
        test.command("Alice", "bb join duel");
        test.command("Bob", "bb join duel");
        BattleBoxMatch match = test.plugin.getMatchManager().matchForArena("duel").orElseThrow();
        test.command("Alice", "bb forcestart");
        MatchRoundsTest.awaitState(test, match, MatchState.ACTIVE);
        // Turning a centre block into red wool gives the reset a change it must undo back to white
        // wool.
        test.run("break Alice 100 64 100");
        test.run("place Alice 100 64 100 RED_WOOL");
        // Chat and console log are drained here, so the later assertions see only what the stop
        // itself produced.
        alice.takeChat();
        test.server.takeLog();

        // The second player joined without the admin flag, so their stop must not report a stopped
        // match.
        assertTrue(test.command("Bob", "bb stop duel").stream().noneMatch(line -> line.contains("Stopped")));
        // The stop lands on the tick of the match's one-second ticker, which leaves the reset running.
        test.waitTicks((int) Math.floorMod(joined - 1 - test.server.currentTick(), 20L));
        // The arena is named "Duel" here but "duel" in the log line, so the lookup does not depend
        // on case.
        test.run("console bb stop Duel");
        // Right after the stop the match is still RESETTING, because the reset spans ticks.
        assertEquals(MatchState.RESETTING, match.state());
        assertTrue(test.server.takeLog().contains("BattleBox » Stopped the match in arena duel. The arena is being reset."));
        assertEquals(List.of("BattleBox » An admin stopped this match."), alice.takeChat());
        test.waitTicks(5);
        assertEquals(MatchState.WAITING, match.state());
        assertEquals(home, alice.getLocation());
        assertEquals(new ItemStack(Material.EMERALD), alice.getInventory().getItem(4));
        assertEquals(Material.WHITE_WOOL, alice.getWorld().getBlockAt(100, 64, 100).getType());
        // The Red gate position is air again, so the kit-phase glass is not left behind.
        assertEquals(Material.AIR, alice.getWorld().getBlockAt(92, 65, 100).getType());

        test.run("console bb stop duel");
        test.run("console bb stop nope");
        // Only lines starting with "BattleBox" are compared, because the console log also carries
        // unrelated lines.
        assertEquals(List.of("BattleBox » No match is running in arena duel.", "BattleBox » Arena nope not found."),
                test.server.takeLog().stream().filter(line -> line.startsWith("BattleBox")).toList());
        // The count 1/2 shows that the stop emptied the roster.
        assertEquals(List.of("BattleBox » Alice joined the match (1/2)"), test.command("Alice", "bb join duel"));
    }
}
