/*
 * Defines the questions custom items ask the engine before acting: who is on whose team, which
 * arena a location lies in, who is spectating and whether an arena is fighting. Only the teammate
 * and arena lookups must be supplied. By default nobody is spectating, every arena is active and
 * no damage is recorded. canAffect and the static evaluateTargetFilter turn these answers into a
 * yes or no for one source and one target under a TargetFilter.
 */
package io.github.meldevio.battlebox1920.item;

import java.util.Objects;
import java.util.UUID;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Runtime combat context supplied by the engine so custom items can respect teams, arenas, and damage history.
 */
public interface CombatContext {
    /**
     * Fallback with no teams or arenas: a player is a teammate only of themself, and no location
     * lies in an arena.
     */
    CombatContext DEFAULT = new CombatContext() {
        @Override
        public boolean areTeammates(@NotNull UUID first, @NotNull UUID second) {
            return first.equals(second);
        }

        @Override
        public @Nullable String activeArenaId(@NotNull Location location) {
            return null;
        }
    };

    boolean areTeammates(@NotNull UUID first, @NotNull UUID second);

    @Nullable
    String activeArenaId(@NotNull Location location);

    default boolean isSpectating(@NotNull UUID playerUuid) {
        return false;
    }

    default boolean isArenaCombatActive(@Nullable String arenaId) {
        return true;
    }

    default boolean canUseCustomItems(@NotNull Player player) {
        Objects.requireNonNull(player, "player");
        return player.getGameMode() != GameMode.SPECTATOR && !isSpectating(player.getUniqueId());
    }

    default void recordDamage(@NotNull UUID targetUuid, @Nullable UUID attackerUuid) {
    }

    default boolean canAffect(@Nullable UUID sourceUuid, @NotNull Entity target, @NotNull TargetFilter filter) {
        Objects.requireNonNull(target, "target");
        Objects.requireNonNull(filter, "filter");
        // A spectating player is never affected, whatever the filter.
        if (target instanceof Player player && isSpectating(player.getUniqueId())) {
            return false;
        }
        return evaluateTargetFilter(sourceUuid, target.getUniqueId(), target instanceof Player, filter, this);
    }

    static boolean evaluateTargetFilter(
            @Nullable UUID sourceUuid,
            @NotNull UUID targetUuid,
            boolean targetIsPlayer,
            @NotNull TargetFilter filter,
            @NotNull CombatContext context
    ) {
        Objects.requireNonNull(targetUuid, "targetUuid");
        Objects.requireNonNull(filter, "filter");
        Objects.requireNonNull(context, "context");
        // With DEFAULT, two different players are never teammates, so ALLIES_ONLY gives false and
        // ENEMIES_ONLY gives true.
        return switch (filter) {
            case ALL -> true;
            // Allies must be players. A source counts as its own ally, and a missing source
            // matches nobody.
            case ALLIES_ONLY -> sourceUuid != null
                    && targetIsPlayer
                    && (sourceUuid.equals(targetUuid) || context.areTeammates(sourceUuid, targetUuid));
            case ENEMIES_ONLY -> {
                // A missing source, such as a snowball without a readable thrower, treats every
                // target as an enemy. The source is never its own enemy, and a non-player target
                // always is.
                if (sourceUuid == null) {
                    yield true;
                }
                if (sourceUuid.equals(targetUuid)) {
                    yield false;
                }
                if (!targetIsPlayer) {
                    yield true;
                }
                yield !context.areTeammates(sourceUuid, targetUuid);
            }
        };
    }
}
