/*
 * Turns a configured reset strategy type into a strategy instance. Every call builds an in-place
 * strategy; IN_PLACE returns it directly, and SLIME passes it into a new slime strategy together
 * with the logger.
 */
package io.github.meldevio.battlebox1920.arena.reset;

import io.github.meldevio.battlebox1920.config.ArenaResetStrategyType;
import io.github.meldevio.battlebox1920.core.FoliaScheduler;

import java.util.Objects;
import java.util.logging.Logger;

import org.jetbrains.annotations.NotNull;

/**
 * Builds reset strategy instances from configuration.
 */
public final class ArenaResetStrategyFactory {

    private ArenaResetStrategyFactory() {
    }

    @NotNull
    public static ArenaResetStrategy create(
            @NotNull ArenaResetStrategyType type,
            @NotNull FoliaScheduler scheduler,
            @NotNull Logger logger
    ) {
        Objects.requireNonNull(type, "type");
        Objects.requireNonNull(scheduler, "scheduler");
        Objects.requireNonNull(logger, "logger");

        // Built before the switch because both branches need it, either as the result or as the
        // slime strategy's first constructor argument.
        InPlaceArenaResetStrategy inPlace = new InPlaceArenaResetStrategy(scheduler, logger);
        return switch (type) {
            case IN_PLACE -> inPlace;
            case SLIME -> new SlimeArenaResetStrategy(inPlace, logger);
        };
    }
}
