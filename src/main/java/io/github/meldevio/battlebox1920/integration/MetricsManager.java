/*
 * Starts bStats metrics only when the config enables it. It attaches pie charts that report the
 * server mode, game mode, storage type, arena reset strategy and whether Folia is detected.
 * shutdown stops the instance created by start and clears it; it does nothing if start skipped
 * creation.
 */
package io.github.meldevio.battlebox1920.integration;

import io.github.meldevio.battlebox1920.config.BattleBoxConfig;
import io.github.meldevio.battlebox1920.core.PlatformSupport;
import io.github.meldevio.battlebox1920.libs.bstats.bukkit.Metrics;
import io.github.meldevio.battlebox1920.libs.bstats.charts.SimplePie;

import java.util.Objects;
import java.util.function.Supplier;

import org.bukkit.plugin.java.JavaPlugin;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class MetricsManager {
    // bStats plugin id; set to the id registered at bStats.
    public static final int BSTATS_PLUGIN_ID = 0;

    private final JavaPlugin plugin;
    private final Supplier<BattleBoxConfig> configSupplier;
    /**
     * Null until start runs with bStats enabled, and null again after shutdown.
     */
    private @Nullable Metrics metrics;

    public MetricsManager(@NotNull JavaPlugin plugin, @NotNull Supplier<BattleBoxConfig> configSupplier) {
        this.plugin = Objects.requireNonNull(plugin, "plugin");
        this.configSupplier = Objects.requireNonNull(configSupplier, "configSupplier");
    }

    public void start() {
        BattleBoxConfig config = this.configSupplier.get();
        // The enabled flag is read once at start; changing it later neither starts nor stops
        // metrics.
        if (!config.bstatsEnabled()) {
            return;
        }

        Metrics instance = new Metrics(this.plugin, BSTATS_PLUGIN_ID);
        // Each chart lambda re-reads the supplier whenever bStats collects data, so charts report
        // the config current at that moment, not the config from start.
        instance.addCustomChart(new SimplePie("server_mode", () -> this.configSupplier.get().serverMode().name()));
        instance.addCustomChart(new SimplePie("game_mode", () -> this.configSupplier.get().gameMode().name()));
        instance.addCustomChart(new SimplePie("storage_type", () -> this.configSupplier.get().storage().type().name()));
        instance.addCustomChart(new SimplePie("arena_reset_strategy", () -> this.configSupplier.get().arenaReset().strategy().name()));
        instance.addCustomChart(new SimplePie("folia_detected", () -> String.valueOf(PlatformSupport.isFolia())));
        this.metrics = instance;
    }

    public void shutdown() {
        if (this.metrics != null) {
            this.metrics.shutdown();
            this.metrics = null;
        }
    }
}
