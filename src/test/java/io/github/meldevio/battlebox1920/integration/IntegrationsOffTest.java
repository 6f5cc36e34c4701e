/*
 * Starts one server for all tests, with PlaceholderAPI reported absent, bStats and the update
 * checker off in config, and a local feed server counting requests. The tests check that the
 * plugin enables without any PlaceholderAPI line in its startup log. They also check that HUD
 * lines keep placeholder tokens raw while {arena} is still filled, that no metrics object exists,
 * and that the feed gets no request.
 */
package io.github.meldevio.battlebox1920.integration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import io.github.meldevio.battlebox1920.TestServer;
import io.github.meldevio.battlebox1920.config.GameModeType;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J26, J28, J29 switched off: no PlaceholderAPI on the server, bstats-enabled false, update-checker.enabled false. */
class IntegrationsOffTest {

    @TempDir
    static Path root;
    /**
     * Counts feed hits, so zero proves the checker stayed off rather than failing to reach the
     * feed.
     */
    static final AtomicInteger requests = new AtomicInteger();
    static HttpServer feed;
    static TestServer test;
    static List<String> startLog;

    @BeforeAll
    static void start() throws Exception {
        // This is set before the server starts, so the plugin comes up without PlaceholderAPI.
        System.setProperty("standin.no-placeholderapi", "true");
        feed = UpdateCheckerTest.serveFeed("versions.json", requests);
        Path data = Files.createDirectories(root.resolve("plugins/BattleBox1920"));
        // Both files are written before start, so they are read at enable time.
        Files.writeString(data.resolve("config.yml"), "bstats-enabled: false\nupdate-checker:\n  enabled: false\n");
        Files.writeString(data.resolve("scoreboard.yml"), "phases:\n  waiting:\n    - \"Team %battlebox1920_team% in {arena}\"\n");
        test = TestServer.start(root, TestServer.readyArena("duel", GameModeType.STANDALONE_4V4));
        // The startup log is captured once, because takeLog drains it.
        startLog = test.server.takeLog();
    }

    @AfterAll
    static void stopFeed() {
        feed.stop(0);
    }

    @Test
    void startsAndShowsTheHudWithoutPlaceholderApi() {
        assertTrue(test.plugin.isEnabled());
        assertFalse(startLog.stream().anyMatch(line -> line.contains("PlaceholderAPI")), startLog.toString());
        test.join("Alice", false);
        test.command("Alice", "bb join duel");
        test.waitTicks(20);
        assertEquals(List.of("Team %battlebox1920_team% in Arena duel"), test.player("Alice").sidebar().subList(1, 2));
    }

    @Test
    void metricsDoNotStart() throws Exception {
        assertNull(MetricsTest.field(MetricsTest.field(test.plugin, "metricsManager"), "metrics"));
    }

    @Test
    void updateCheckerAsksNothing() throws Exception {
        // The pause gives an asynchronous check time to fire, if one were scheduled.
        Thread.sleep(300);
        assertEquals(0, requests.get());
    }
}
