/*
 * Fetches the project's version list over HTTP and picks the highest version number in it. If that
 * is higher than the running version, it logs a notice and remembers the version. A remembered
 * version is later announced to joining players who hold the admin permission. Both steps do
 * nothing while the config's update checker flag is off. Version numbers are pulled out with a
 * regular expression rather than a JSON parser and ordered by compareVersions.
 */
package io.github.meldevio.battlebox1920.integration;

import io.github.meldevio.battlebox1920.config.BattleBoxConfig;
import io.github.meldevio.battlebox1920.config.MessageManager;
import io.github.meldevio.battlebox1920.core.FoliaScheduler;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Checks the Modrinth version feed and reminds operators about newer releases.
 *
 * <p>The Modrinth version endpoint returns zero or more versions; this implementation always fetches
 * the full list and selects the best (newest) version rather than assuming the first entry is newest.</p>
 */
public final class UpdateChecker implements Listener {
    public static final String MODRINTH_VERSIONS_API =
            "https://api.modrinth.com/v2/project/battlebox1920/version";
    public static final String MODRINTH_PROJECT_URL = "https://modrinth.com/plugin/battlebox1920";

    /**
     * Captures the string value of every version_number field anywhere in the body; other fields
     * and nesting are ignored.
     */
    private static final Pattern VERSION_NUMBER_PATTERN = Pattern.compile(
            "\"version_number\"\\s*:\\s*\"([^\"]+)\"");

    private final String currentVersion;
    private final FoliaScheduler scheduler;
    private final Supplier<BattleBoxConfig> configSupplier;
    private final Logger logger;
    /**
     * Written by the HTTP completion callback and read in join handlers, hence volatile; stays
     * null until a check finds a newer version.
     */
    @Nullable
    private volatile String latestAvailableVersion;

    public UpdateChecker(
            @NotNull String currentVersion,
            @NotNull FoliaScheduler scheduler,
            @NotNull Supplier<BattleBoxConfig> configSupplier,
            @NotNull Logger logger
    ) {
        this.currentVersion = Objects.requireNonNull(currentVersion, "currentVersion");
        this.scheduler = Objects.requireNonNull(scheduler, "scheduler");
        this.configSupplier = Objects.requireNonNull(configSupplier, "configSupplier");
        this.logger = Objects.requireNonNull(logger, "logger");
    }

    public void checkAsync() {
        // The flag is read on every call, so a reloaded config can turn later checks off.
        if (!configSupplier.get().updateCheckerEnabled()) {
            return;
        }
        // Both the connection and the whole request time out after five seconds. A timeout
        // completes the future exceptionally and ends in the exceptionally handler below.
        HttpClient client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(5)).build();
        // The system property points the check at another version feed, e.g. a local one.
        HttpRequest request = HttpRequest.newBuilder(URI.create(
                        System.getProperty("battlebox1920.update-feed", MODRINTH_VERSIONS_API)))
                .timeout(Duration.ofSeconds(5))
                .header("User-Agent", "example-dev/BattleBox1920/" + currentVersion)
                .GET()
                .build();

        CompletableFuture<HttpResponse<String>> future = client.sendAsync(request, HttpResponse.BodyHandlers.ofString());
        future.thenAccept(response -> {
            // A non-200 answer is ignored without any log line.
            if (response.statusCode() != 200 || response.body() == null) {
                return;
            }
            String newest = findNewestVersion(response.body());
            // Only a strictly newer version is stored; an equal or older newest version leaves
            // latestAvailableVersion as it was.
            if (newest == null || compareVersions(currentVersion, newest) >= 0) {
                return;
            }
            latestAvailableVersion = newest;
            logger.info("A new BattleBox1920 version (v" + newest + ") is available! Current: v" + currentVersion + " \u2014 Download: " + MODRINTH_PROJECT_URL);
        }).exceptionally(ex -> {
            // Failures are logged at fine level, so they stay out of the console at the default
            // logging level.
            logger.fine("Modrinth update check skipped: " + ex.getMessage());
            return null;
        });
    }

    @EventHandler
    public void onPlayerJoin(@NotNull PlayerJoinEvent event) {
        String latest = latestAvailableVersion;
        // The flag is checked again, so turning the checker off also silences reminders for a
        // version already found.
        if (latest == null || !configSupplier.get().updateCheckerEnabled()) {
            return;
        }
        Player player = event.getPlayer();
        if (!player.hasPermission("battlebox1920.admin")) {
            return;
        }
        // Delivered later through the scheduler with a delay of 40; the online check skips players
        // who left in the meantime. Both versions are shown without a leading v.
        scheduler.runForEntityDelayed(
                player,
                () -> {
                    if (player.isOnline()) {
                        MessageManager.global().send(
                                player,
                                "update.available",
                                Placeholder.unparsed("latest", stripPrefix(latest)),
                                Placeholder.unparsed("current", stripPrefix(currentVersion)),
                                Placeholder.unparsed("url", MODRINTH_PROJECT_URL)
                        );
                    }
                },
                null,
                40L
        );
    }

    /**
     * Extracts the newest semantic version from Modrinth's version-list JSON.
     */
    @Nullable
    public static String findNewestVersion(@Nullable String jsonArrayBody) {
        if (jsonArrayBody == null || jsonArrayBody.isBlank()) {
            return null;
        }
        Matcher matcher = VERSION_NUMBER_PATTERN.matcher(jsonArrayBody);
        String best = null;
        // Keeps the highest match by compareVersions. For example, 1.2.0, 1.10.0 and 1.9.3 yield
        // 1.10.0, because parts compare as numbers, not text. Returns null when nothing matches.
        while (matcher.find()) {
            String candidate = matcher.group(1);
            if (best == null || compareVersions(best, candidate) < 0) {
                best = candidate;
            }
        }
        return best;
    }

    /**
     * Compares two version strings; returns negative if {@code current < candidate},
     * zero if equal, and positive if {@code current > candidate}.
     */
    public static int compareVersions(@NotNull String current, @NotNull String candidate) {
        int[] a = parseNumericParts(current);
        int[] b = parseNumericParts(candidate);
        // The shorter version is padded with zeros, so 1.2 and 1.2.0 compare equal at this stage.
        int len = Math.max(a.length, b.length);
        for (int i = 0; i < len; i++) {
            int va = i < a.length ? a[i] : 0;
            int vb = i < b.length ? b[i] : 0;
            if (va != vb) {
                return Integer.compare(va, vb);
            }
        }
        // When all numeric parts match, only a snapshot marker decides. If exactly one side
        // contains snapshot, ignoring case, that side is lower, so 1.2.3-SNAPSHOT against 1.2.3
        // gives -1.
        return Boolean.compare(current.toLowerCase().contains("snapshot"), candidate.toLowerCase().contains("snapshot"))
                == 0 ? 0 : (current.toLowerCase().contains("snapshot") ? -1 : 1);
    }

    private static String stripPrefix(String version) {
        String v = version.trim();
        if (v.startsWith("v") || v.startsWith("V")) {
            return v.substring(1);
        }
        return v;
    }

    private static int[] parseNumericParts(@NotNull String raw) {
        // Drops a leading v and everything from the first hyphen or plus, then keeps only the
        // digits of each dot-separated part. For example, v1.4b-beta becomes 1.4b and then [1, 4].
        String cleaned = stripPrefix(raw).split("[-+]", 2)[0];
        String[] tokens = cleaned.split("\\.");
        int[] parts = new int[tokens.length];
        for (int i = 0; i < tokens.length; i++) {
            try {
                parts[i] = Integer.parseInt(tokens[i].replaceAll("[^0-9]", ""));
            } catch (NumberFormatException ignored) {
                parts[i] = 0;
            }
        }
        return parts;
    }
}
