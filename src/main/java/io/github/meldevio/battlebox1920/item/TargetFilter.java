package io.github.meldevio.battlebox1920.item;

/**
 * Audience selection for payload effects.
 */
public enum TargetFilter {
    /**
     * Passed to CombatContext.canAffect for each target before an area effect applies.
     */
    ALL,
    ALLIES_ONLY,
    ENEMIES_ONLY
}
