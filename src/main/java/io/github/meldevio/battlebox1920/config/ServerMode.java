package io.github.meldevio.battlebox1920.config;

/**
 * Supported server deployment modes.
 */
public enum ServerMode {
    /**
     * Multi-arena mode.
     */
    MULTI_ARENA,

    /**
     * Single dedicated arena mode.
     */
    DEDICATED
}
