package io.github.meldevio.battlebox1920.game;

import static org.junit.jupiter.api.Assertions.assertEquals;

import io.github.meldevio.battlebox1920.TestServer;
import io.github.meldevio.battlebox1920.config.GameModeType;

import java.nio.file.Path;
import java.util.List;

import org.bukkit.Location;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInPlayer;

/** J21: with server-mode DEDICATED a connecting player is put into the arena with the most players. */
class MatchDedicatedTest {

    @TempDir
    Path root;

    @Test
    void connectingPlayersLandInTheBestArena() throws Exception {
        TestServer test = TestServer.start(root, "server-mode: DEDICATED\nbstats-enabled: false\nupdate-checker:\n  enabled: false\n", TestServer.readyArena("one", GameModeType.STANDALONE_4V4),
                TestServer.readyArena("two", GameModeType.STANDALONE_4V4));
        MatchManager matches = test.plugin.getMatchManager();
        StandInPlayer alice = test.join("Alice", false);
        test.waitTicks(6);
        String first = matches.matchForPlayer(alice.getUniqueId()).orElseThrow().arena().id();
        assertEquals(List.of("BattleBox » Alice joined the match (1/8)"), alice.takeChat());
        assertEquals(new Location(alice.getWorld(), 100.5, 75, 85.5), alice.getLocation());

        // Alice moves to the other arena; the next player goes where she waits, not into the empty one.
        String other = first.equals("one") ? "two" : "one";
        test.command("Alice", "bb leave");
        test.command("Alice", "bb join " + other);
        StandInPlayer bob = test.join("Bob", false);
        test.waitTicks(6);
        assertEquals(other, matches.matchForPlayer(bob.getUniqueId()).orElseThrow().arena().id());
        assertEquals(List.of("BattleBox » Bob joined the match (2/8)"), bob.takeChat());
    }
}
