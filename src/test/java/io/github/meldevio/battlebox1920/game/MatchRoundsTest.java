package io.github.meldevio.battlebox1920.game;

import static org.junit.jupiter.api.Assertions.assertEquals;

import io.github.meldevio.battlebox1920.TestServer;
import io.github.meldevio.battlebox1920.config.CenterMaterialType;
import io.github.meldevio.battlebox1920.config.GameModeType;

import java.nio.file.Path;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.World;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInPlayer;

/** J15: three rounds on a four-team arena: gates, kill points, a full capture, a draw and a win on centre blocks. */
class MatchRoundsTest {

    @TempDir
    Path root;

    @Test
    void roundsEndOnCaptureOnTimeAndTheMatchEndsAfterTheLast() throws Exception {
        TestServer test = TestServer.start(root, "rules:\n  team-size: 1\n  rounds: 3\nbstats-enabled: false\nupdate-checker:\n  enabled: false\n", TestServer.readyArena("quad", GameModeType.ROUND_ROBIN_4X4)
                .withSettings("Quad", GameModeType.ROUND_ROBIN_4X4, CenterMaterialType.WOOL, 10, 5, true));
        // Joined in this order the teams are Red, Blue, Lime and Yellow.
        for (String name : List.of("Alice", "Bob", "Carol", "Dave")) {
            test.join(name, name.equals("Alice"));
            test.command(name, "bb join quad");
        }
        StandInPlayer alice = test.player("Alice");
        World world = alice.getWorld();
        BattleBoxMatch match = test.plugin.getMatchManager().matchForArena("quad").orElseThrow();
        test.command("Alice", "bb forcestart");
        test.waitTicks(3);
        alice.takeChat();
        // Kit phase: every gate is sealed with its team's glass (Red's gate is at x=92, Lime's at z=92).
        assertEquals(Material.RED_STAINED_GLASS, world.getBlockAt(92, 65, 100).getType());
        assertEquals(Material.LIME_STAINED_GLASS, world.getBlockAt(100, 64, 92).getType());

        awaitState(test, match, MatchState.ACTIVE);
        test.waitTicks(2);
        assertEquals(List.of("BattleBox » Round 1 has begun! Red, Blue, Lime, Yellow"), alice.takeChat());
        assertEquals(Material.AIR, world.getBlockAt(92, 65, 100).getType());
        assertEquals(Material.AIR, world.getBlockAt(100, 64, 92).getType());
        test.run("hit Alice Bob 100");
        assertEquals(List.of("BattleBox » Bob was eliminated by Alice (+15)"), alice.takeChat());
        assertEquals(15, match.teamScore(io.github.meldevio.battlebox1920.arena.TeamColor.RED));
        // Carol fills the centre with lime wool; the ninth block wins the round.
        for (int x = 99; x <= 101; x++) {
            for (int z = 99; z <= 101; z++) {
                test.run("break Carol " + x + " 64 " + z);
                test.run("place Carol " + x + " 64 " + z + " LIME_WOOL");
            }
        }
        assertEquals(List.of("BattleBox » Lime won round 1!"), alice.takeChat());
        assertEquals("LIME WINS", alice.title());

        // Round 2: one block each for Lime and Yellow when the time runs out is a draw.
        awaitState(test, match, MatchState.ACTIVE);
        assertEquals(2, match.currentRound());
        test.run("break Carol 99 64 99");
        test.run("place Carol 99 64 99 LIME_WOOL");
        test.run("break Dave 101 64 101");
        test.run("place Dave 101 64 101 YELLOW_WOOL");
        alice.takeChat();
        awaitState(test, match, MatchState.ROUND_END);
        assertEquals(List.of("BattleBox » Round 2 ended in a draw."), alice.takeChat());

        // Round 3: the team with the most centre blocks when the time runs out wins it.
        awaitState(test, match, MatchState.ACTIVE);
        test.run("break Dave 101 64 101");
        test.run("place Dave 101 64 101 YELLOW_WOOL");
        alice.takeChat();
        awaitState(test, match, MatchState.MATCH_END);
        List<String> chat = alice.takeChat();
        assertEquals("BattleBox » Yellow won round 3!", chat.getFirst());
        // Lime and Yellow each won a round and shared a draw: 220 points each, a tie.
        assertEquals("BattleBox » The match ended in a tie.", chat.get(1));
        assertEquals(3, match.currentRound());
    }

    static void awaitState(TestServer test, BattleBoxMatch match, MatchState state) {
        for (int i = 0; i < 400 && match.state() != state; i++) {
            test.waitTicks(1);
        }
        assertEquals(state, match.state());
    }
}
