/*
 * Serves a versions feed from a local HTTP server, starts the server once, and waits for the
 * console to announce the newer version. The tests run in order. The first checks that an admin
 * who joins gets the chat notice. The second checks that a non-admin who joins hears nothing, then
 * turns the checker off, reloads, and checks that a later admin hears nothing either. serveFeed
 * and awaitLog are reused by the other update and integration tests.
 */
package io.github.meldevio.battlebox1920.integration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import io.github.meldevio.battlebox1920.TestServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/** J29: a newer version in the feed is logged at the start and told to admins who join. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class UpdateCheckerTest {

    @TempDir
    static Path root;
    static HttpServer feed;
    static TestServer test;
    /**
     * The result is captured once in setup, because takeLog drains the console.
     */
    static boolean logged;

    @BeforeAll
    static void start() throws Exception {
        feed = serveFeed("versions.json", new AtomicInteger());
        test = TestServer.start(root);
        // This waits up to 5 s, because the check runs off the server thread.
        logged = awaitLog(test, "[BattleBox1920] A new BattleBox1920 version (v1.1.0) is available! Current: v1.0.0 "
                + "\u2014 Download: https://modrinth.com/plugin/battlebox1920");
    }

    @AfterAll
    static void stopFeed() {
        feed.stop(0);
    }

    @Test
    @Order(1)
    void newerVersionIsLoggedAndToldToJoiningAdmins() throws Exception {
        assertTrue(logged);
        test.join("Alice", true);
        // 41 ticks is just over two seconds at 20 ticks per second, giving the join notice time to
        // arrive.
        test.waitTicks(41);
        assertEquals(List.of("BattleBox » BattleBox1920 1.1.0 is available (you run 1.0.0). https://modrinth.com/plugin/battlebox1920"),
                test.player("Alice").takeChat());
    }

    @Test
    @Order(2)
    void othersAndAnyoneWhileTurnedOffAreNotTold() throws Exception {
        assertTrue(logged);
        test.join("Bob", false);
        // Overwriting the config and reloading switches the checker off before the next admin
        // joins.
        Files.writeString(root.resolve("plugins/BattleBox1920/config.yml"), "update-checker:\n  enabled: false\n");
        test.run("console bb reload");
        test.join("Carol", true);
        test.waitTicks(41);
        // Bob joined while the checker was on but is not an admin, so he gets nothing.
        assertEquals(List.of(), test.player("Bob").takeChat());
        assertEquals(List.of(), test.player("Carol").takeChat());
    }

    /** Serves stubs/update-feed/&lt;file&gt; on a free local port and points the plugin's feed property at it. */
    static HttpServer serveFeed(String file, AtomicInteger requests) throws IOException {
        // The path goes up one directory, so the tests must run from a directory whose parent
        // holds stubs.
        byte[] body = Files.readAllBytes(Path.of("..", "stubs", "update-feed", file));
        // Port 0 picks a free port, and backlog 0 uses the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        // Every path answers with the same body, and each hit is counted.
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // The property is set after start so the real port is known, and before TestServer.start
        // so the plugin reads it.
        System.setProperty("battlebox1920.update-feed", "http://localhost:" + server.getAddress().getPort() + "/" + file);
        return server;
    }

    /** Whether a console line containing the text comes within 5 s (the check runs on the HTTP client's threads). */
    static boolean awaitLog(TestServer test, String text) throws InterruptedException {
        List<String> seen = new ArrayList<>();
        // 50 rounds of 100 ms make 5 s. Lines are accumulated because each takeLog drains them.
        for (int i = 0; i < 50; i++) {
            seen.addAll(test.server.takeLog());
            if (seen.stream().anyMatch(line -> line.contains(text))) {
                return true;
            }
            Thread.sleep(100);
        }
        return false;
    }
}
