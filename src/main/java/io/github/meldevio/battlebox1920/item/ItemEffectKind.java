package io.github.meldevio.battlebox1920.item;

/**
 * Primary effect resolution mode.
 */
public enum ItemEffectKind {
    POTION_EFFECT,
    INSTANT_DAMAGE,
    INSTANT_HEAL,
    /**
     * Removes only HARMFUL-category effects; beneficial and neutral ones stay.
     */
    CLEANSE_NEGATIVE
}
