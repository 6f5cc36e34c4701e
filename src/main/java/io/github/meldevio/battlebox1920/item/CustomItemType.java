package io.github.meldevio.battlebox1920.item;

/**
 * High-level item category determining interaction and lifecycle behavior.
 */
public enum CustomItemType {
    SPARK,
    ORB,
    /**
     * Detonated after a fuse by TimedOrbManager; its burst plays the explosion sound.
     */
    TIMED_ORB
}
