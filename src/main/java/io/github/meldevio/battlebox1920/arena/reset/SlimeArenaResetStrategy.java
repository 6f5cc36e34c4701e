/*
 * Wraps an InPlaceArenaResetStrategy and forwards every capture, record, reset and fill call to it
 * unchanged. Behaviour is therefore the same whether or not the AdvancedSlimePaperAPI class is
 * present. Detection runs once in the constructor and only changes the reported id and the startup
 * log message.
 */
package io.github.meldevio.battlebox1920.arena.reset;

import io.github.meldevio.battlebox1920.arena.ArenaDefinition;
import io.github.meldevio.battlebox1920.config.CenterMaterialType;

import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Logger;

import org.bukkit.Location;
import org.bukkit.block.data.BlockData;
import org.jetbrains.annotations.NotNull;

/**
 * AdvancedSlimePaperAPI (ASP) arena reset strategy adapter.
 *
 * <p>Detects the ASP API ({@code com.infernalsuite.asp.api.AdvancedSlimePaperAPI})
 * at runtime so the plugin still enables on plain Bukkit, and delegates all
 * reset work to the wrapped {@link InPlaceArenaResetStrategy}.
 */
public final class SlimeArenaResetStrategy implements ArenaResetStrategy {

    /**
     * The API class is looked up by name rather than referenced directly, so this class holds no
     * compile-time reference to that type.
     */
    private static final String ASP_API_CLASS = "com.infernalsuite.asp.api.AdvancedSlimePaperAPI";

    private final InPlaceArenaResetStrategy fallback;
    /**
     * This flag is fixed at construction; a class that becomes available later is not noticed.
     */
    private final boolean aspDetected;

    /**
     * Builds the SLIME adapter. When AdvancedSlimePaperAPI is not present, a
     * warning is logged and the strategy reports {@link #id()} as the fallback id.
     *
     * @param fallback in-place implementation that performs the reset work
     * @param logger   plugin logger for advisory messages
     */
    public SlimeArenaResetStrategy(
            @NotNull InPlaceArenaResetStrategy fallback, @NotNull Logger logger) {
        this.fallback = Objects.requireNonNull(fallback, "fallback");
        Objects.requireNonNull(logger, "logger");
        // Detection runs before logging, so each instance prints exactly one of the warning or the
        // info line.
        this.aspDetected = isAspAvailable();
        if (!aspDetected) {
            logger.warning("arena-reset.strategy is set to SLIME, but AdvancedSlimePaperAPI was not"
                    + " found. Falling back to IN_PLACE arena resets.");
        } else {
            logger.info("AdvancedSlimePaperAPI detected; SLIME reset adapter initialized"
                    + " (with IN_PLACE fallback for standard worlds).");
        }
    }

    @Override
    public @NotNull String id() {
        // With the in-place strategy shown as the fallback, a server without the API reports
        // IN_PLACE and one with it reports SLIME.
        return aspDetected ? "SLIME" : fallback.id();
    }

    @Override
    public @NotNull CompletableFuture<Void> captureBaseline(@NotNull ArenaDefinition arena) {
        return fallback.captureBaseline(arena);
    }

    @Override
    public void recordBlockChange(@NotNull Location location, @NotNull BlockData originalData) {
        fallback.recordBlockChange(location, originalData);
    }

    @Override
    public @NotNull CompletableFuture<Void> resetArena(@NotNull ArenaDefinition arena) {
        return fallback.resetArena(arena);
    }

    @Override
    public @NotNull CompletableFuture<Void> fillCenterNeutral(
            @NotNull ArenaDefinition arena,
            @NotNull CenterMaterialType centerMaterial) {
        return fallback.fillCenterNeutral(arena, centerMaterial);
    }

    /**
     * Whether the AdvancedSlimePaperAPI class was detected at construction time.
     *
     * @return {@code true} if the ASP API is present on the server classpath
     */
    public boolean isAspDetected() {
        return aspDetected;
    }

    private static boolean isAspAvailable() {
        try {
            // Passing false loads the class without initialising it. Using this class's own loader
            // makes the lookup see the same classpath this plugin sees.
            Class.forName(ASP_API_CLASS, false,
                    SlimeArenaResetStrategy.class.getClassLoader());
            return true;
        } catch (final ClassNotFoundException ignored) {
            // Only ClassNotFoundException counts as absence; any other error from the lookup
            // propagates out of the constructor.
            return false;
        }
    }
}
