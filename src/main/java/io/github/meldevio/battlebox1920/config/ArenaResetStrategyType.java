package io.github.meldevio.battlebox1920.config;

/**
 * Configurable arena reset strategy.
 */
public enum ArenaResetStrategyType {
    /**
     * In-place arena restoration.
     */
    IN_PLACE,

    /**
     * Slime-based reset strategy.
     */
    SLIME
}
