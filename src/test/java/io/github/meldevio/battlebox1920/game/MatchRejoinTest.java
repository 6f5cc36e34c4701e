package io.github.meldevio.battlebox1920.game;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.meldevio.battlebox1920.TestServer;
import io.github.meldevio.battlebox1920.config.CenterMaterialType;
import io.github.meldevio.battlebox1920.config.GameModeType;

import java.nio.file.Path;
import java.util.List;

import org.bukkit.Location;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInPlayer;

/** J20: a player who drops mid-round comes back on reconnect and with /bb rejoin, and not after the grace time; the last of a team keeps the match going meanwhile. */
class MatchRejoinTest {

    @TempDir
    Path root;

    @Test
    void rejoinWithinGraceOnlyAndTheMatchGoesOn() throws Exception {
        TestServer test = TestServer.start(root, "rules:\n  team-size: 2\n  rounds: 1\n"
                + "rejoin:\n  grace-seconds: 1\nbstats-enabled: false\nupdate-checker:\n  enabled: false\n", TestServer.readyArena("duel", GameModeType.STANDALONE_4V4)
                .withSettings("Duel", GameModeType.STANDALONE_4V4, CenterMaterialType.WOOL, 10, 5, true));
        // Joined in this order Alice and Carol are Red, Bob is Blue.
        StandInPlayer alice = test.join("Alice", true);
        test.join("Bob", false);
        test.join("Carol", false);
        test.run("move Carol 20 64 20");
        Location home = test.player("Carol").getLocation();
        for (String name : List.of("Alice", "Bob", "Carol")) {
            test.command(name, "bb join duel");
        }
        BattleBoxMatch match = test.plugin.getMatchManager().matchForArena("duel").orElseThrow();
        test.command("Alice", "bb forcestart");
        MatchRoundsTest.awaitState(test, match, MatchState.ACTIVE);
        alice.takeChat();

        test.run("quit Carol");
        assertEquals(List.of("BattleBox » Carol was eliminated.", "BattleBox » Carol disconnected and has 1s to rejoin."),
                alice.takeChat());
        // Reconnecting rejoins by itself, as a spectator of the running round.
        StandInPlayer carol = test.join("Carol", false);
        test.waitTicks(6);
        assertEquals(List.of("BattleBox » Carol rejoined the match.",
                "BattleBox » You rejoined during a round and are spectating until it ends."), carol.takeChat());
        assertEquals(new Location(carol.getWorld(), 100.5, 78, 100.5, 0f, 90f), carol.getLocation());
        alice.takeChat();
        assertEquals(List.of("BattleBox » You are already in a match."), test.command("Alice", "bb rejoin"));

        test.run("quit Carol");
        carol = test.join("Carol", false);
        assertTrue(test.command("Carol", "bb rejoin").contains("BattleBox » Carol rejoined the match."));
        assertEquals(MatchState.ACTIVE, match.state());

        // After the grace time the match goes on without her; her own things come back when she returns.
        test.run("quit Carol");
        alice.takeChat();
        // The grace time is wall-clock time, so the drop also comes when the ticks run ahead of it.
        test.waitTicks(25);
        Thread.sleep(1100);
        test.waitTicks(2);
        assertEquals(List.of("BattleBox » Carol did not rejoin in time and is out of the match."), alice.takeChat());
        assertEquals(MatchState.ACTIVE, match.state());
        carol = test.join("Carol", false);
        test.waitTicks(6);
        assertEquals(List.of("BattleBox » Your match ended while you were away. Your inventory and position were restored."),
                carol.takeChat());
        assertEquals(home, carol.getLocation());
        assertEquals(List.of("BattleBox » You have no match to rejoin."), test.command("Carol", "bb rejoin"));

        // The last player of a team who drops keeps the match going for the grace time.
        test.run("quit Bob");
        assertEquals(MatchState.ACTIVE, match.state());
        test.join("Bob", false);
        test.waitTicks(6);
        assertTrue(test.player("Bob").takeChat().contains("BattleBox » Bob rejoined the match."));
    }
}
