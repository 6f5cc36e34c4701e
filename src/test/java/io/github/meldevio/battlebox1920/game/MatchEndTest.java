/*
 * Plays one match in a one-player-per-team duel from start to finish and checks the whole
 * clean-up. The config gives team size 1, one round and end-round-on-team-wipe, so Alice's kill of
 * Bob ends the round and the match. The test then waits through MATCH_END to WAITING. It checks
 * the result chat and titles, each player's restored location and inventory, the centre reset to
 * white wool, the cleared gates, the removed dropped item and Alice's stored stats.
 */
package io.github.meldevio.battlebox1920.game;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.meldevio.battlebox1920.TestServer;
import io.github.meldevio.battlebox1920.config.CenterMaterialType;
import io.github.meldevio.battlebox1920.config.GameModeType;

import java.nio.file.Path;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInPlayer;
import standin.StandInWorld;

/** J19: a one-round match won by a team wipe ends with results, stats, a reset arena and restored players. */
class MatchEndTest {

    @TempDir
    Path root;

    @Test
    void matchEndsWithResultsStatsResetAndRestore() throws Exception {
        // The plugin config is passed as YAML text, with bStats and the update checker turned off.
        TestServer test = TestServer.start(root, "rules:\n  team-size: 1\n  rounds: 1\n"
                + "  end-round-on-team-wipe: true\nbstats-enabled: false\nupdate-checker:\n  enabled: false\n", TestServer.readyArena("duel", GameModeType.STANDALONE_4V4)
                .withSettings("Duel", GameModeType.STANDALONE_4V4, CenterMaterialType.WOOL, 10, 5, true));
        StandInPlayer alice = test.join("Alice", true);
        StandInPlayer bob = test.join("Bob", false);
        test.join("Eve", false);
        // Alice is moved before joining, so this spot is what leaving the match must restore.
        test.run("move Alice 10 64 10");
        Location home = alice.getLocation();
        // An item set before joining must come back in the same slot afterwards.
        alice.getInventory().setItem(4, new ItemStack(Material.EMERALD, 2));
        test.command("Alice", "bb join duel");
        test.command("Bob", "bb join duel");
        BattleBoxMatch match = test.plugin.getMatchManager().matchForArena("duel").orElseThrow();
        // Alice joined with true and may force the start instead of waiting for a countdown.
        test.command("Alice", "bb forcestart");
        // awaitState keeps the server running until the match reaches the given state.
        MatchRoundsTest.awaitState(test, match, MatchState.ACTIVE);
        test.waitTicks(2);

        // A red block in the centre and an item dropped in the arena by a bystander.
        test.run("break Alice 100 64 100");
        test.run("place Alice 100 64 100 RED_WOOL");
        // Eve is not in the match; her item dropped inside the arena must still be removed by the
        // reset.
        test.run("move Eve 95 64 95");
        test.player("Eve").getInventory().setItem(0, new ItemStack(Material.COOKED_BEEF));
        test.run("drop Eve");
        World world = alice.getWorld();
        // The item entity is kept so its removal can be checked after the reset.
        Entity dropped = ((StandInWorld) world).entityList().stream().filter(Item.class::isInstance).findFirst().orElseThrow();
        // Earlier chat is cleared so the next check sees only the kill and round messages.
        alice.takeChat();
        // Bob is Blue's only player: with end-round-on-team-wipe his death ends the round.
        test.run("hit Alice Bob 100");
        assertEquals(List.of("BattleBox » Bob was eliminated by Alice (+15)", "BattleBox » Red won round 1!"),
                alice.takeChat());

        MatchRoundsTest.awaitState(test, match, MatchState.MATCH_END);
        test.waitTicks(2);
        List<String> results = bob.takeChat();
        // containsAll lets other result lines appear around these four.
        assertTrue(results.containsAll(List.of("BattleBox » Match results", "BattleBox » Winner: Red - 175 points",
                "BattleBox » #1 Alice - 175 points, 1 kills", "BattleBox » #2 Bob - 0 points, 0 kills")), results.toString());
        for (StandInPlayer player : List.of(alice, bob)) {
            assertEquals("RED WINS!", player.title());
            assertEquals("Match complete", player.subtitle());
        }

        MatchRoundsTest.awaitState(test, match, MatchState.WAITING);
        test.waitTicks(2);
        // Alice returns to the spot she stood on before joining, not to a lobby point.
        assertEquals(home, alice.getLocation());
        assertEquals(new ItemStack(Material.EMERALD, 2), alice.getInventory().getItem(4));
        assertEquals(List.of(new ItemStack(Material.EMERALD, 2)), java.util.Arrays.stream(alice.getInventory().getContents())
                .filter(item -> item != null && !item.isEmpty()).toList());
        // Bob is put back where he stood before joining the match.
        assertEquals(new Location(world, 0.5, 64, 0.5), bob.getLocation());
        // Centre back to neutral wool, gates back to what stood there before the match, the drop gone.
        for (int x = 99; x <= 101; x++) {
            for (int z = 99; z <= 101; z++) {
                assertEquals(Material.WHITE_WOOL, world.getBlockAt(x, 64, z).getType());
            }
        }
        assertEquals(Material.AIR, world.getBlockAt(92, 65, 100).getType());
        assertEquals(Material.AIR, world.getBlockAt(108, 65, 100).getType());
        assertFalse(dropped.isValid());

        // Stats cover this match alone: one win, one kill, no deaths, one round won and one centre
        // block placed.
        assertTrue(test.console("bb stats Alice", "Favorite kit").containsAll(List.of("Points: 175 | Match wins: 1 | Matches: 1",
                "Kills: 1 | Deaths: 0 | Rounds won/lost/drawn: 1/0/0", "Center blocks placed: 1 | Favorite kit: fighter")));
    }
}
