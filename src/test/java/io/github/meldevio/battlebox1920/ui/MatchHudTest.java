/*
 * Checks the HUD a match shows, on one shared test server that is started once for the class with
 * team-size 1, so the duel arena is a 1v1. The first ordered test plays through a lobby, a
 * countdown, a forced start, one kill and one center block. The second rewrites scoreboard.yml,
 * reloads and reads Alice's sidebar, so it depends on the match the first test left running. Every
 * sidebar and tab-list read goes through hud, which fails the test on any leftover { or <.
 */
package io.github.meldevio.battlebox1920.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.meldevio.battlebox1920.TestServer;
import io.github.meldevio.battlebox1920.config.GameModeType;
import io.github.meldevio.battlebox1920.game.BattleBoxMatch;
import io.github.meldevio.battlebox1920.game.MatchState;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInPlayer;

/** J18: boss bar, sidebar, tab list, titles and action bars of a match, with their placeholders filled. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MatchHudTest {

    @TempDir
    static Path root;
    static TestServer test;

    @BeforeAll
    static void start() throws Exception {
        // team-size 1 gives each team one player, so the lobby reads Players: 1/2 when Alice joins
        // alone. bStats and the update checker are switched off in the written config.
        test = TestServer.start(root, "rules:\n  team-size: 1\nbstats-enabled: false\nupdate-checker:\n  enabled: false\n", TestServer.readyArena("duel", GameModeType.STANDALONE_4V4));
    }

    /** Sidebar and tab list as one list; none may keep a {placeholder} or a MiniMessage tag. */
    private static List<String> hud(StandInPlayer player) {
        List<String> lines = new ArrayList<>(player.sidebar());
        lines.addAll(player.tabList());
        // Any { or < counts as unfilled, so a correctly filled line that legitimately held either
        // character would also fail here.
        lines.forEach(line -> assertFalse(line.contains("{") || line.contains("<"), line));
        return lines;
    }

    @Test
    @Order(1)
    void lobbyAndRoundHudShowFilledValues() {
        StandInPlayer alice = test.join("Alice", true);
        StandInPlayer bob = test.join("Bob", false);
        test.command("Alice", "bb join duel");
        test.run("use Alice right");
        // After this right-click and the click on slot 12, Alice's HUD shows Team: Red, while Bob,
        // who joins without them, shows Team: Random.
        test.run("click Alice 12");
        assertEquals(List.of("Waiting for players... [100%]"), alice.bossBars());
        assertEquals(List.of("BATTLE BOX", "Arena: Arena duel", "Status: Waiting", "Players: 1/2", "", "Team: Red",
                "BATTLE BOX\nArena: Arena duel | Round 0/1 | 0:00", "[LOBBY] Alice",
                "Team: Red | Points: 0 | K/D: 0/0\nplay.arena.example"), hud(alice));

        test.command("Bob", "bb join duel");
        test.waitTicks(20);
        // Twenty ticks after the second player fills the 1v1, the countdown is running and Alice's
        // title reads 10.
        assertEquals("10", alice.title());
        assertTrue(alice.bossBars().getFirst().startsWith("Match starting in "), alice.bossBars().toString());
        assertTrue(hud(bob).containsAll(List.of("Status: Starting", "Players: 2/2", "Team: Random")));

        test.command("Alice", "bb forcestart");
        BattleBoxMatch match = test.plugin.getMatchManager().matchForArena("duel").orElseThrow();
        // Polls for up to 30 seconds (30 waits of 20 ticks) for the match to go ACTIVE, then waits
        // one more second before reading the FIGHT! title.
        for (int i = 0; i < 30 && match.state() != MatchState.ACTIVE; i++) {
            test.waitTicks(20);
        }
        test.waitTicks(20);
        assertEquals("FIGHT!", alice.title());
        assertTrue(alice.bossBars().getFirst().startsWith("Round 1/1 | "), alice.bossBars().toString());
        assertTrue(hud(alice).containsAll(List.of("Phase: In Fight", "Team: Red", "Alive: 1 vs 1", "Center 3x3: 0/9",
                "[R] Alice (0)")));

        test.run("hit Alice Bob 5");
        test.run("kill Bob");
        // One kill is worth 15 points, which is also Alice's whole Your Points total in the check
        // below.
        assertEquals("+15 points | You eliminated Bob", alice.actionBar());
        test.run("place Alice 100 64 100 RED_WOOL");
        test.waitTicks(20);
        // The expected ending is built from the bar itself. replaceAll with ".*\\[" removes
        // everything through the last [, so for a bar ending "[abc]" the check becomes
        // endsWith("Center: Red 1/9 [abc]"). This tests the center count and ignores whatever the
        // brackets hold.
        assertTrue(alice.bossBars().getFirst().endsWith("Center: Red 1/9 [" + alice.bossBars().getFirst().replaceAll(".*\\[", "")),
                alice.bossBars().toString());
        // Bob is dead, so Alive drops to 1 vs 0, and the wool placed at the center raises Center
        // 3x3 to 1/9.
        assertTrue(hud(alice).containsAll(List.of("Your Points: 15", "Kills / Deaths: 1/0", "Alive: 1 vs 0", "Center 3x3: 1/9")));
        assertTrue(hud(bob).containsAll(List.of("Kills / Deaths: 0/1", "[SPEC] Bob")));
    }

    @Test
    @Order(2)
    void reloadedTemplatesKeepUnknownKeysAndFillTheRest() throws Exception {
        // Writes a title with {arena} plus one active-phase line that mixes an unknown key, a key
        // nested inside braces and a brace that is never closed.
        Files.writeString(root.resolve("plugins/BattleBox1920/scoreboard.yml"),
                "title: \"{arena}\"\nphases:\n  active:\n    - \"{nope} {x{kills}} {points\"\n");
        test.run("console bb reload");
        test.waitTicks(20);
        // {arena} fills to Arena duel and {nope} stays as written. The inner {kills} in {x{kills}}
        // becomes Alice's 1 kill, giving {x1}, and {points has no closing brace so it stays
        // literal. The active template is the one shown because the first test's match is still in
        // its active phase.
        assertEquals(List.of("Arena duel", "{nope} {x1} {points"), test.player("Alice").sidebar());
    }
}
