/*
 * Serves an up-to-date feed and starts the server. It waits up to 5 s for the first request, then
 * checks that exactly one request came, that no console line containing "version" appears within 5
 * s, and that an admin who joins hears nothing after 41 ticks.
 */
package io.github.meldevio.battlebox1920.integration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.sun.net.httpserver.HttpServer;

import io.github.meldevio.battlebox1920.TestServer;

import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J29: with nothing newer than 1.0.0 in the feed, the start and a joining admin hear nothing. */
class UpdateCheckerUpToDateTest {

    @TempDir
    Path root;

    @Test
    void nothingNewerSaysNothing() throws Exception {
        AtomicInteger requests = new AtomicInteger();
        HttpServer feed = UpdateCheckerTest.serveFeed("up-to-date.json", requests);
        TestServer test = TestServer.start(root);
        // Polling for the first request ensures the later silence comes after a real check.
        for (int i = 0; i < 50 && requests.get() == 0; i++) {
            Thread.sleep(100);
        }
        assertEquals(1, requests.get());
        // awaitLog returns false only after its full 5 s, so a delayed message would still be
        // caught.
        assertFalse(UpdateCheckerTest.awaitLog(test, "version"));
        test.join("Alice", true);
        test.waitTicks(41);
        assertEquals(List.of(), test.player("Alice").takeChat());
        feed.stop(0);
    }
}
