/*
 * Starts one server for the class with PlaceholderAPI present, a scoreboard line and a tab footer
 * that carry placeholders, and three joined players. The tests run in order. The first plays a
 * full match, checking the live placeholders before joining, in the lobby, during the round and
 * inside HUD lines, then the stored stats and a leaderboard after the match. The second depends on
 * those stored stats to check how leaderboard keys are parsed. awaitValue polls values that are
 * loaded in the background.
 */
package io.github.meldevio.battlebox1920.integration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.meldevio.battlebox1920.TestServer;
import io.github.meldevio.battlebox1920.config.CenterMaterialType;
import io.github.meldevio.battlebox1920.config.GameModeType;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.OfflinePlayer;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInPlayer;

/** J26: the %battlebox1920_…% placeholders in and out of a match, in HUD lines, and after stats exist. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class PlaceholderApiTest {

    /**
     * These are the five tokens about the current match; outside a match they read "None IDLE None
     * 0/0 0".
     */
    private static final String LIVE = "%battlebox1920_arena% %battlebox1920_state% %battlebox1920_team% "
            + "%battlebox1920_round% %battlebox1920_match_points%";
    /**
     * These are the stored totals, in order: points, kills, deaths, match wins, round wins, wool
     * placed and favourite kit.
     */
    private static final String STATS = "%battlebox1920_points% %battlebox1920_kills% %battlebox1920_deaths% "
            + "%battlebox1920_match_wins% %battlebox1920_round_wins% %battlebox1920_wool_placed% %battlebox1920_favorite_kit%";

    @TempDir
    static Path root;
    static TestServer test;
    static StandInPlayer alice;
    static StandInPlayer carol;

    @BeforeAll
    static void start() throws Exception {
        Path data = Files.createDirectories(root.resolve("plugins/BattleBox1920"));
        Files.writeString(data.resolve("scoreboard.yml"), "phases:\n  active:\n    - \"Team %battlebox1920_team% round {round}\"\n");
        Files.writeString(data.resolve("tab.yml"), "footer:\n  - \"Kills %battlebox1920_kills%\"\n");
        test = TestServer.start(root, TestServer.readyArena("duel", GameModeType.STANDALONE_4V4)
                .withSettings("Duel", GameModeType.STANDALONE_4V4, CenterMaterialType.WOOL, 30, 3, true));
        // The registration line proves the expansion exists before any lookup.
        assertTrue(test.server.takeLog().contains("[BattleBox1920] Registered PlaceholderAPI expansion (%battlebox1920_*%)."));
        alice = test.join("Alice", true);
        test.join("Bob", false);
        carol = test.join("Carol", false);
    }

    @Test
    @Order(1)
    void answersInAndOutOfAMatchAndAfterStats() throws Exception {
        // This player never joins, so the idle answer is expected.
        assertEquals("None IDLE None 0/0 0", PlaceholderAPI.setPlaceholders(carol, LIVE));
        test.command("Alice", "bb join duel");
        test.command("Bob", "bb join duel");
        // Before the start the round reads 0/1, and the team stays Random until one is assigned.
        assertEquals("duel STARTING Random 0/1 0", PlaceholderAPI.setPlaceholders(alice, LIVE));
        test.command("Alice", "bb forcestart");
        test.waitTicks(40);
        // The kit chosen in slot 10 is the one later reported as the favourite kit, archer.
        test.run("click Alice 10");
        test.waitTicks(80);
        assertEquals("duel ACTIVE Red 1/1 0", PlaceholderAPI.setPlaceholders(alice, LIVE));
        assertTrue(alice.sidebar().contains("Team Red round 1"), alice.sidebar().toString());
        assertTrue(alice.tabList().contains("Kills 0"), alice.tabList().toString());

        // Alice eliminates Bob and fills the centre: the match ends 175 to 0.
        test.run("hit Alice Bob 100");
        // Holding slot 2 and standing by the centre lets the loop place wool. The loop covers the
        // 3×3 square: i = 4 gives (100, 64, 100), and i = 8 gives (101, 64, 101).
        test.run("hold Alice 2");
        test.run("move Alice 100 65 97");
        for (int i = 0; i < 9; i++) {
            test.run("place Alice " + (99 + i / 3) + " 64 " + (99 + i % 3) + " RED_WOOL");
        }
        // These 400 ticks cover the match end, after which the live tokens are back to idle.
        test.waitTicks(400);
        assertEquals("None IDLE None 0/0 0", PlaceholderAPI.setPlaceholders(alice, LIVE));
        // Traced against STATS: 175 points, 1 kill, 0 deaths, 1 match win, 1 round win, 9 wool
        // placed, kit archer.
        assertEquals("175 1 0 1 1 9 archer", awaitValue(alice, STATS, "175 1 0 1 1 9 archer"));
        // The first look misses the leaderboard cache and asks the database; a later one answers.
        assertEquals("Alice 175", awaitValue(alice, "%battlebox1920_top_points_1_name% %battlebox1920_top_points_1_value%",
                "Alice 175"));
    }

    @Test
    @Order(2)
    void leaderboardKeysFollowTheirRules() throws Exception {
        // Short aliases, upper case and a missing player still resolve the board; a board shorter than the rank gives --- / 0.
        assertEquals("Alice Alice 1", awaitValue(null, "%battlebox1920_top_wins_1_name% %battlebox1920_top_WOOL_1_name% "
                + "%battlebox1920_top_kills_1_value%", "Alice Alice 1"));
        // Rank 10 is beyond a one-entry board, so it falls back to --- and 0.
        assertEquals("--- 0", PlaceholderAPI.setPlaceholders(carol, "%battlebox1920_top_points_10_name% %battlebox1920_top_points_10_value%"));
        // With a null player the leaderboard value still resolves, while the per-player kills
        // token stays raw.
        assertEquals("1 %battlebox1920_kills%", PlaceholderAPI.setPlaceholders((OfflinePlayer) null,
                "%battlebox1920_top_kills_1_value% %battlebox1920_kills%"));
        // Unknown keys, ranks outside 1..100, unknown metrics and a missing _name/_value are left as written.
        for (String key : List.of("nonsense", "top_points_0_name", "top_points_101_name", "top_deaths_1_name",
                "top_points_1", "top_points_x_value", "top__1_name")) {
            // Each malformed key must come back exactly as written.
            assertEquals("%battlebox1920_" + key + "%", PlaceholderAPI.setPlaceholders(alice, "%battlebox1920_" + key + "%"));
        }
    }

    /** Placeholders whose data is loaded in the background: asks again until the expected text comes (at most 10 s). */
    static String awaitValue(OfflinePlayer player, String text, String expected) throws InterruptedException {
        // Returning a fresh lookup lets the caller's assertion show the actual text.
        test.await(() -> PlaceholderAPI.setPlaceholders(player, text).equals(expected));
        return PlaceholderAPI.setPlaceholders(player, text);
    }
}
