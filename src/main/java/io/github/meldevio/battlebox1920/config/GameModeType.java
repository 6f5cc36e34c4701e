package io.github.meldevio.battlebox1920.config;

/**
 * Supported game modes for the plugin runtime.
 */
public enum GameModeType {
    /**
     * Round-robin 4x4 mode.
     */
    ROUND_ROBIN_4X4,

    /**
     * Simple standalone 4v4 mode.
     */
    STANDALONE_4V4
}
