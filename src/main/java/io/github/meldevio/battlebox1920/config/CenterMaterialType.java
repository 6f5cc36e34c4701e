package io.github.meldevio.battlebox1920.config;

/**
 * Supported center block types for battle-box arenas.
 */
public enum CenterMaterialType {
    /**
     * Use concrete blocks for center capture zone.
     */
    CONCRETE,

    /**
     * Use wool blocks for center capture zone.
     */
    WOOL
}
