/*
 * Registers the BattleBox PlaceholderAPI expansion only when PlaceholderAPI is enabled, then logs
 * whether registration succeeded. The class holds only a static method, and its private
 * constructor prevents instances.
 */
package io.github.meldevio.battlebox1920.integration;

import io.github.meldevio.battlebox1920.game.MatchManager;
import io.github.meldevio.battlebox1920.storage.LeaderboardCache;
import io.github.meldevio.battlebox1920.storage.StatsRepository;

import java.util.function.Supplier;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.NotNull;

public final class PlaceholderHook {
    private PlaceholderHook() {
    }

    public static void registerIfPresent(
            @NotNull Plugin plugin,
            @NotNull PlayerStatsCache playerStatsCache,
            @NotNull MatchManager matchManager,
            @NotNull Supplier<LeaderboardCache> leaderboardCacheSupplier,
            @NotNull Supplier<StatsRepository> statsRepositorySupplier
    ) {
        // The expansion class extends a PlaceholderAPI type, so it is built only after
        // PlaceholderAPI is confirmed enabled.
        if (!Bukkit.getPluginManager().isPluginEnabled("PlaceholderAPI")) {
            return;
        }

        BattleBoxPlaceholderExpansion expansion = new BattleBoxPlaceholderExpansion(
                plugin,
                playerStatsCache,
                matchManager,
                leaderboardCacheSupplier,
                statsRepositorySupplier
        );

        // A false result is only logged as a warning; there is no retry and no exception.
        if (expansion.register()) {
            plugin.getLogger().info("Registered PlaceholderAPI expansion (%battlebox1920_*%).");
        } else {
            plugin.getLogger().warning("PlaceholderAPI detected, but expansion registration returned false.");
        }
    }
}
