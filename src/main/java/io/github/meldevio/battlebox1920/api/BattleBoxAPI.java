/*
 * Public contract through which other plugins read arenas, a player's match, kits and persisted
 * stats, and register custom items and arena reset strategies. Lookups that can miss return an
 * Optional instead of null.
 */
package io.github.meldevio.battlebox1920.api;

import io.github.meldevio.battlebox1920.arena.ArenaDefinition;
import io.github.meldevio.battlebox1920.arena.reset.ArenaResetStrategy;
import io.github.meldevio.battlebox1920.game.BattleBoxMatch;
import io.github.meldevio.battlebox1920.item.CustomItemDefinition;
import io.github.meldevio.battlebox1920.kit.KitDefinition;
import io.github.meldevio.battlebox1920.storage.LeaderboardCache;
import io.github.meldevio.battlebox1920.storage.StatsRepository;

import java.util.Collection;
import java.util.Optional;
import java.util.UUID;

import org.jetbrains.annotations.NotNull;

public interface BattleBoxAPI {

    @NotNull Optional<ArenaDefinition> getArena(@NotNull String id);

    @NotNull Collection<ArenaDefinition> getArenas();

    /**
     * Looks up the match that holds this player; the Optional is empty when none is found.
     */
    @NotNull Optional<BattleBoxMatch> getPlayerMatch(@NotNull UUID playerId);

    // ---- Persistence ----
    @NotNull StatsRepository getStatsRepository();

    @NotNull LeaderboardCache getLeaderboardCache();

    // ---- Extra ----
    @NotNull Optional<KitDefinition> getKit(@NotNull String id);
    void registerCustomItem(@NotNull CustomItemDefinition definition);
    /**
     * Strategies are keyed by name; BattleBoxAPIImpl ignores case and surrounding spaces when
     * matching names, and registering again under the same key replaces the earlier strategy.
     */
    void registerArenaResetStrategy(@NotNull String name, @NotNull ArenaResetStrategy strategy);
    @NotNull Optional<ArenaResetStrategy> getArenaResetStrategy(@NotNull String name);
}
