/*
 * Keeps an in-memory map from player UUID to PlayerStats, filled only by asynchronous loads from
 * the StatsRepository and by direct put calls. A join schedules a load and a quit drops the entry;
 * only online players are cached. A round end reloads every cached player, and a match end
 * reloads every online player in the final scores. Readers call getCached, which never waits and
 * returns null until a load for that player has finished.
 */
package io.github.meldevio.battlebox1920.integration;

import io.github.meldevio.battlebox1920.api.event.BattleBoxMatchEndEvent;
import io.github.meldevio.battlebox1920.api.event.BattleBoxRoundEndEvent;
import io.github.meldevio.battlebox1920.core.ErrorLogger;
import io.github.meldevio.battlebox1920.storage.PlayerStats;
import io.github.meldevio.battlebox1920.storage.StatsRepository;

import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Lightweight async-backed player statistics cache used for join/update flows.
 *
 * <p>The real source of truth is {@link StatsRepository}; this cache smooths repeated lookups
 * without blocking event handlers.</p>
 */
public final class PlayerStatsCache implements Listener {
    /**
     * Resolved again on every refresh rather than once, so each load goes to whatever repository
     * the supplier returns at that moment.
     */
    private final Supplier<StatsRepository> statsRepositorySupplier;
    /**
     * Concurrent because load callbacks may write from the thread that completes the repository
     * future, while event handlers read and remove.
     */
    private final ConcurrentHashMap<UUID, PlayerStats> cache = new ConcurrentHashMap<>();

    public PlayerStatsCache(@NotNull Supplier<StatsRepository> statsRepositorySupplier) {
        this.statsRepositorySupplier = Objects.requireNonNull(statsRepositorySupplier, "statsRepositorySupplier");
    }

    @Nullable
    public PlayerStats getCached(@NotNull UUID uuid) {
        return cache.get(Objects.requireNonNull(uuid, "uuid"));
    }

    /**
     * Keyed by the stats record's own uuid, replacing any earlier entry for that player.
     */
    public void put(@NotNull PlayerStats stats) {
        Objects.requireNonNull(stats, "stats");
        cache.put(stats.uuid(), stats);
    }

    public void refreshAsync(@NotNull UUID uuid, @NotNull String name) {
        // A null result leaves the existing entry untouched, and so does a load that finishes after
        // the player left, whose quit already dropped the entry. A failed load is handed to the
        // global ErrorLogger with a description naming the player, and the cache is not changed.
        ErrorLogger.global().handleFuture(statsRepositorySupplier.get().loadOrCreate(uuid, name).thenAccept(stats -> {
            if (stats != null && Bukkit.getPlayer(uuid) != null) {
                cache.put(uuid, stats);
            }
        }), "refreshing player stats cache for " + name + " (" + uuid + ")");
    }

    @EventHandler
    public void onJoin(@NotNull PlayerJoinEvent event) {
        Player player = event.getPlayer();
        refreshAsync(player.getUniqueId(), player.getName());
    }

    @EventHandler
    public void onQuit(@NotNull PlayerQuitEvent event) {
        cache.remove(event.getPlayer().getUniqueId());
    }

    @EventHandler
    public void onRoundEnd(@NotNull BattleBoxRoundEndEvent event) {
        // Iterates over a fixed copy of the keys, so an entry removed after the copy, for instance
        // by a quit, is skipped by the null check below.
        for (UUID uuid : ListCopy.copyKeys(cache)) {
            PlayerStats existing = cache.get(uuid);
            if (existing == null) {
                continue;
            }
            refreshAsync(uuid, existing.lastKnownName());
        }
    }

    @EventHandler
    public void onMatchEnd(@NotNull BattleBoxMatchEndEvent event) {
        for (UUID uuid : event.getFinalPlayerScores().keySet()) {
            // A player who left before the end is skipped: their quit dropped the entry, and a load
            // would cache them again.
            Player online = Bukkit.getPlayer(uuid);
            if (online == null) {
                continue;
            }
            // The online name also serves players whose join load has not finished yet.
            refreshAsync(uuid, online.getName());
        }
    }

    private static final class ListCopy {
        private static List<UUID> copyKeys(ConcurrentHashMap<UUID, PlayerStats> map) {
            return List.copyOf(map.keySet());
        }
    }
}
