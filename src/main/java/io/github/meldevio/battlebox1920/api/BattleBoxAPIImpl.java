/*
 * Implements the API as a thin facade: each query goes to the arena, match, kit or item manager
 * passed in, while reset strategies live in a map owned here. Storage is reached through a
 * supplier, so every stats or leaderboard call asks it again rather than keeping one storage
 * manager.
 */
package io.github.meldevio.battlebox1920.api;

import io.github.meldevio.battlebox1920.arena.ArenaDefinition;
import io.github.meldevio.battlebox1920.arena.ArenaManager;
import io.github.meldevio.battlebox1920.arena.reset.ArenaResetStrategy;
import io.github.meldevio.battlebox1920.game.BattleBoxMatch;
import io.github.meldevio.battlebox1920.game.MatchManager;
import io.github.meldevio.battlebox1920.item.CustomItemDefinition;
import io.github.meldevio.battlebox1920.item.CustomItemRegistry;
import io.github.meldevio.battlebox1920.kit.KitDefinition;
import io.github.meldevio.battlebox1920.kit.KitManager;
import io.github.meldevio.battlebox1920.storage.LeaderboardCache;
import io.github.meldevio.battlebox1920.storage.StatsRepository;
import io.github.meldevio.battlebox1920.storage.StorageManager;

import java.util.Collection;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;

public final class BattleBoxAPIImpl implements BattleBoxAPI {

    private final ArenaManager arenaManager;
    private final MatchManager matchManager;
    /**
     * Called on each storage access, so whichever StorageManager it returns at that moment serves
     * the request.
     */
    private final Supplier<StorageManager> storageManagerSupplier;
    private final KitManager kitManager;
    private final CustomItemRegistry itemRegistry;
    /**
     * Maps a normalised strategy name to its strategy, and lets registration and lookup run
     * concurrently without extra locking.
     */
    private final ConcurrentHashMap<String, ArenaResetStrategy> resetStrategies = new ConcurrentHashMap<>();

    public BattleBoxAPIImpl(@NotNull ArenaManager arenaManager,
                            @NotNull MatchManager matchManager,
                            @NotNull Supplier<StorageManager> storageManagerSupplier,
                            @NotNull KitManager kitManager,
                            @NotNull CustomItemRegistry itemRegistry,
                            @NotNull ArenaResetStrategy defaultResetStrategy) {
        this.arenaManager           = Objects.requireNonNull(arenaManager,           "arenaManager");
        this.matchManager           = Objects.requireNonNull(matchManager,           "matchManager");
        this.storageManagerSupplier = Objects.requireNonNull(storageManagerSupplier, "storageManagerSupplier");
        this.kitManager             = Objects.requireNonNull(kitManager,             "kitManager");
        this.itemRegistry           = Objects.requireNonNull(itemRegistry,           "itemRegistry");
        // Registers the default strategy under its own id, so a lookup by that id succeeds right
        // after construction. This works inside the constructor because the map field is
        // initialised before the constructor body runs. A null default fails here with a
        // NullPointerException from id().
        registerArenaResetStrategy(defaultResetStrategy.id(), defaultResetStrategy);
    }

    @Override
    public @NotNull Optional<ArenaDefinition> getArena(@NotNull String id) {
        return arenaManager.find(Objects.requireNonNull(id, "id"));
    }

    @Override
    public @NotNull Collection<ArenaDefinition> getArenas() {
        return arenaManager.all();
    }

    @Override
    public @NotNull Optional<BattleBoxMatch> getPlayerMatch(@NotNull UUID playerId) {
        return matchManager.matchForPlayer(Objects.requireNonNull(playerId, "playerId"));
    }

    @Override
    public @NotNull StatsRepository getStatsRepository() {
        return storageManagerSupplier.get().getRepository();
    }

    @Override
    public @NotNull LeaderboardCache getLeaderboardCache() {
        return storageManagerSupplier.get().getLeaderboardCache();
    }

    @Override
    public @NotNull Optional<KitDefinition> getKit(@NotNull String id) {
        return kitManager.findKit(Objects.requireNonNull(id, "id"));
    }

    @Override
    public void registerCustomItem(@NotNull CustomItemDefinition definition) {
        itemRegistry.register(definition);
    }

    @Override
    public void registerArenaResetStrategy(@NotNull String name, @NotNull ArenaResetStrategy strategy) {
        Objects.requireNonNull(name,     "name");
        Objects.requireNonNull(strategy, "strategy");
        // Names are trimmed and upper-cased with Locale.ROOT, so " classic " and "Classic" both
        // become "CLASSIC" whatever the server's default locale is. A later put with the same
        // normalised key replaces the earlier strategy.
        resetStrategies.put(name.trim().toUpperCase(Locale.ROOT), strategy);
    }

    @Override
    public @NotNull Optional<ArenaResetStrategy> getArenaResetStrategy(@NotNull String name) {
        Objects.requireNonNull(name, "name");
        // Normalises the name the same way registration does, so lookups ignore case and
        // surrounding whitespace; an unknown name gives an empty Optional.
        return Optional.ofNullable(resetStrategies.get(name.trim().toUpperCase(Locale.ROOT)));
    }
}
