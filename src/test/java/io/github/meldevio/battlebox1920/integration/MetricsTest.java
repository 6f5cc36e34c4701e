/*
 * Starts a default server and reaches the plugin's private bStats objects by reflection. It
 * renders each custom chart's request JSON and compares the sorted result with five expected
 * charts. It then checks that bStats' own server-wide setting disables it and leaves the scheduler
 * queue empty. Finally it stops the server and checks that the scheduler is shut down and the
 * metrics manager field is null. The field helper is shared with other integration tests.
 */
package io.github.meldevio.battlebox1920.integration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.meldevio.battlebox1920.TestServer;
import io.github.meldevio.battlebox1920.libs.bstats.charts.CustomChart;

import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ScheduledThreadPoolExecutor;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J28: bstats-enabled true starts the relocated bStats with its five charts; the server-wide opt-out keeps it silent. */
class MetricsTest {

    @TempDir
    Path root;

    @Test
    void startsWithFiveChartsSendsNothingAndStopsWithThePlugin() throws Exception {
        TestServer test = TestServer.start(root);
        // This walks plugin → metricsManager → metrics → metricsBase through private fields.
        Object base = field(field(field(test.plugin, "metricsManager"), "metrics"), "metricsBase");
        List<String> charts = ((Collection<?>) field(base, "customCharts")).stream()
                .map(chart -> ((CustomChart) chart).getRequestJsonObject((message, error) -> { }, false).toString())
                .sorted().toList();
        assertEquals(List.of("{\"chartId\":\"arena_reset_strategy\",\"data\":{\"value\":\"IN_PLACE\"}}",
                "{\"chartId\":\"folia_detected\",\"data\":{\"value\":\"false\"}}",
                "{\"chartId\":\"game_mode\",\"data\":{\"value\":\"ROUND_ROBIN_4X4\"}}",
                "{\"chartId\":\"server_mode\",\"data\":{\"value\":\"MULTI_ARENA\"}}",
                "{\"chartId\":\"storage_type\",\"data\":{\"value\":\"SQLITE\"}}"), charts);
        // plugins/bStats/config.yml says enabled: false, so no submission is ever scheduled.
        assertEquals(false, field(base, "enabled"));
        ScheduledThreadPoolExecutor scheduler = (ScheduledThreadPoolExecutor) field(base, "scheduler");
        // An empty queue means no submission task was scheduled.
        assertTrue(scheduler.getQueue().isEmpty());

        test.server.stop();
        assertTrue(scheduler.isShutdown());
        assertNull(field(test.plugin, "metricsManager"));
    }

    /** A private field's value (the plugin keeps its bStats instance to itself). */
    static Object field(Object target, String name) throws ReflectiveOperationException {
        // getDeclaredField searches only the runtime class itself, so a field inherited from a
        // superclass throws NoSuchFieldException.
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }
}
