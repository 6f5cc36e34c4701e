package io.github.meldevio.battlebox1920.storage;

import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.meldevio.battlebox1920.TestServer;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Assumptions;

/**
 * J25 on a database server: the plugin started with storage.type set to a server type, as .ci/databases.sh prepares
 * them (database battlebox1920, user battlebox). Runs only when BATTLEBOX_TEST_DATABASES=1 (.ci/run sets it once
 * the servers are up), so a machine without them skips these tests.
 */
abstract class ServerStorageTestBase {

    TestServer bb;

    /** Starts the server with this storage section and returns the log up to the line containing {@code until}. */
    List<String> start(Path root, String type, int port, String password, String until) throws Exception {
        Assumptions.assumeTrue("1".equals(System.getenv("BATTLEBOX_TEST_DATABASES")),
                "BATTLEBOX_TEST_DATABASES=1 is not set (run .ci/databases.sh first)");
        String config;
        try (InputStream in = TestServer.class.getResourceAsStream("/config.yml")) {
            config = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        config = config.replace("  type: SQLITE", "  type: " + type).replace("  host: localhost", "  host: 127.0.0.1")
                .replace("  port: 3306", "  port: " + port).replace("  username: root", "  username: battlebox")
                .replace("  password: \"\"", "  password: \"" + password + "\"");
        bb = TestServer.start(root, config);
        return logUntil(until);
    }

    /**
     * The plugin starts on the type; a match's results, written through the running plugin's repository as the match
     * end writes them (join, two rounds, the match, the kit), show in /bb stats and on top of /bb top.
     */
    void matchResultsShowInStatsAndTop(Path root, String type, int port) throws Exception {
        start(root, type, port, "battlebox", "[BattleBox1920] Initialized " + type + " stats repository.");
        // A fresh player each run; its points top whatever the shared database already holds.
        String name = type.substring(0, 2) + UUID.randomUUID().toString().substring(0, 8);
        UUID id = bb.join(name, false).getUniqueId();
        StatsRepository stats = bb.plugin.getStatsRepository();
        int top = stats.getTopPlayers(LeaderboardMetric.POINTS, 1).get().stream().mapToInt(LeaderboardEntry::value).max().orElse(0);
        stats.loadOrCreate(id, name).get();
        stats.recordRoundResult(id, name, 2, 0, 9, top + 40, RoundOutcome.WIN).get();
        stats.recordRoundResult(id, name, 0, 1, 0, 5, RoundOutcome.LOSS).get();
        stats.recordMatchResult(id, name, true).get();
        stats.updateFavoriteKit(id, "archer").get();

        List<String> shown = console("bb stats " + name, "Favorite kit:");
        assertTrue(shown.containsAll(List.of("BattleBox » Battle Box stats - " + name,
                "Points: " + (top + 45) + " | Match wins: 1 | Matches: 1",
                "Kills: 2 | Deaths: 1 | Rounds won/lost/drawn: 1/1/0",
                "Center blocks placed: 9 | Favorite kit: archer")), shown.toString());
        shown = console("bb top", "#1 ");
        assertTrue(shown.contains("#1 " + name + " - " + (top + 45)), shown.toString());
    }

    /** Runs a console command and returns the log up to its reply, letting ticks pass while the database answers. */
    List<String> console(String line, String until) throws InterruptedException {
        List<String> log = bb.console(line, until);
        assertTrue(log.stream().anyMatch(l -> l.contains(until)), "no '" + until + "' in " + log);
        return log;
    }

    private List<String> logUntil(String until) throws InterruptedException {
        List<String> log = new ArrayList<>();
        assertTrue(bb.await(() -> {
            log.addAll(bb.server.takeLog());
            return log.stream().anyMatch(l -> l.contains(until));
        }), "no '" + until + "' in " + log);
        return log;
    }
}
