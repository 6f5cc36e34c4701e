package io.github.meldevio.battlebox1920.item;

/**
 * Audience selection for payload effects, passed to CombatContext.canAffect for each target before
 * an effect applies.
 */
public enum TargetFilter {
    ALL,
    ALLIES_ONLY,
    ENEMIES_ONLY
}
