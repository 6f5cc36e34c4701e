/*
 * Keeps an in-memory, thread-safe cache of arena definitions keyed by sanitized id, backed by an
 * ArenaRepository for persistence. reloadAll replaces the cache from the repository. Lookups and
 * delete sanitize the id before use. save writes through to the repository first and caches only
 * after that succeeds. Listing methods return id-sorted snapshots.
 */
package io.github.meldevio.battlebox1920.arena;

import java.io.IOException;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ArenaManager {
    private final ArenaRepository repository;
    @Nullable
    private final Logger logger;
    /**
     * Keys are the ids of the stored definitions. Entries from save and lookups from find and
     * delete use sanitized ids; reloadAll uses ids as loaded.
     */
    private final ConcurrentHashMap<String, ArenaDefinition> arenas = new ConcurrentHashMap<>();

    public ArenaManager(@NotNull ArenaRepository repository, @Nullable Logger logger) {
        this.repository = Objects.requireNonNull(repository, "repository");
        this.logger = logger;
    }

    public void reloadAll() {
        // The cache is cleared before loading, so a concurrent reader can briefly see no arenas or
        // only some of them.
        arenas.clear();
        for (ArenaDefinition arena : repository.loadAll()) {
            arenas.put(arena.id(), arena);
        }
        if (logger != null) {
            logger.info("Loaded " + arenas.size() + " arena definition(s).");
        }
    }

    @NotNull
    public Optional<ArenaDefinition> find(@NotNull String id) {
        // Sanitizing lets a caller pass the raw id that save was given and still find the stored
        // entry.
        String safeId = ArenaRepository.sanitizeId(id);
        return Optional.ofNullable(arenas.get(safeId));
    }

    @NotNull
    public List<ArenaDefinition> all() {
        return arenas.values().stream()
                .sorted(Comparator.comparing(ArenaDefinition::id))
                .toList();
    }

    @NotNull
    public Collection<String> arenaIds() {
        return arenas.keySet().stream().sorted().toList();
    }

    @NotNull
    public List<ArenaDefinition> readyArenas() {
        // Runs a full validate on every arena for each call, so cost grows with arena count.
        return arenas.values().stream()
                .filter(ArenaDefinition::isReadyAndEnabled)
                .sorted(Comparator.comparing(ArenaDefinition::id))
                .toList();
    }

    @NotNull
    public ArenaDefinition save(@NotNull ArenaDefinition arena) throws IOException {
        Objects.requireNonNull(arena, "arena");
        // Persists before touching the cache; if the repository throws, the cache keeps its
        // previous entry.
        repository.save(arena);
        String safeId = ArenaRepository.sanitizeId(arena.id());
        // If sanitizing changes the id, the definition is rebuilt under the sanitized id so cache
        // keys match find and delete; otherwise the same instance is stored and returned.
        ArenaDefinition stored = safeId.equals(arena.id()) ? arena : new ArenaDefinition(
                safeId,
                arena.displayName(),
                arena.worldName(),
                arena.wholeWorld(),
                arena.enabled(),
                arena.gameMode(),
                arena.centerMaterial(),
                arena.roundDurationSeconds(),
                arena.kitSelectionSeconds(),
                arena.lobbySpawn(),
                arena.spectatorSpawn(),
                arena.arenaBounds(),
                arena.centerRegion(),
                arena.teams()
        );
        arenas.put(stored.id(), stored);
        return stored;
    }

    public boolean delete(@NotNull String id) throws IOException {
        String safeId = ArenaRepository.sanitizeId(id);
        // The cache entry is removed before the repository delete, so it stays gone even if that
        // call throws.
        arenas.remove(safeId);
        return repository.delete(safeId);
    }
}
