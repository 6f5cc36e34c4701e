/*
 * Resets an arena directly against the live world using two pieces of shared state: per-arena
 * baseline snapshots of center and gate blocks, and a per-world journal of first-touch original
 * block data fed by recordBlockChange. Every block read or write is grouped by chunk and handed to
 * the scheduler as one task per chunk, each with its own CompletableFuture, joined by allOf.
 * resetArena merges the baseline with the journal entries inside the arena bounds, restores them
 * and removes dropped items and projectiles. It then chains fillCenterNeutral, so the center
 * finishes as the neutral marker. If captureBaseline has not run before a reset, only journaled
 * changes are undone.
 */
package io.github.meldevio.battlebox1920.arena.reset;

import io.github.meldevio.battlebox1920.arena.ArenaDefinition;
import io.github.meldevio.battlebox1920.arena.BlockPos;
import io.github.meldevio.battlebox1920.arena.CuboidRegion;
import io.github.meldevio.battlebox1920.arena.TeamArenaData;
import io.github.meldevio.battlebox1920.config.CenterMaterialType;
import io.github.meldevio.battlebox1920.core.ErrorLogger;
import io.github.meldevio.battlebox1920.core.FoliaScheduler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.Projectile;
import org.jetbrains.annotations.NotNull;

/**
 * Default arena reset strategy that operates structurally on the live world.
 *
 * <p>Tracks block changes by world + {@link BlockPos}, restores baselines chunk-by-chunk
 * on the owning region thread, and removes trackable entities in the arena footprint.
 */
public final class InPlaceArenaResetStrategy implements ArenaResetStrategy {

    private final FoliaScheduler scheduler;
    private final Logger logger;

    /**
     * Maps an arena id to an immutable snapshot of its center and gate blocks. Each successful
     * captureBaseline replaces the whole snapshot; resetArena only reads it and never consumes it.
     */
    private final ConcurrentHashMap<String, Map<BlockPos, BlockData>> baselines = new ConcurrentHashMap<>();
    /**
     * Maps a world name to the journal of changed positions and their first original data. The
     * journal is shared by every arena in that world, so resetArena removes only the entries it
     * restores and leaves the others for their own arenas.
     */
    private final ConcurrentHashMap<String, ConcurrentHashMap<BlockPos, BlockData>> worldChanges = new ConcurrentHashMap<>();

    /**
     * Creates the default in-place reset strategy.
     *
     * @param scheduler Folia scheduler abstraction for chunk-owned reset work
     * @param logger    plugin logger for diagnostics
     */
    public InPlaceArenaResetStrategy(@NotNull FoliaScheduler scheduler, @NotNull Logger logger) {
        // Both collaborators are required; a null argument fails at construction rather than
        // during a match.
        this.scheduler = Objects.requireNonNull(scheduler, "scheduler");
        this.logger = Objects.requireNonNull(logger, "logger");
    }

    @Override
    public @NotNull String id() {
        return "IN_PLACE";
    }

    @Override
    public @NotNull CompletableFuture<Void> captureBaseline(@NotNull ArenaDefinition arena) {
        Objects.requireNonNull(arena, "arena");
        // Block-change history is left untouched here; resetArena consumes it.

        World world = Bukkit.getWorld(arena.worldName());
        // A missing world is logged and returned as a completed future, not a failure, so chained
        // callers proceed and no baseline is stored.
        if (world == null) {
            logger.warning("Cannot capture baseline for arena '" + arena.id()
                    + "': world '" + arena.worldName() + "' is not loaded.");
            return CompletableFuture.completedFuture(null);
        }

        // With no center or gate regions there is nothing to snapshot, and any earlier baseline
        // for this arena is kept as it was.
        List<BlockPos> targets = collectBaselinePositions(arena);
        if (targets.isEmpty()) {
            return CompletableFuture.completedFuture(null);
        }

        Map<Long, List<BlockPos>> byChunk = groupByChunk(targets);
        // This is a concurrent map because the tasks for separate chunks each write their
        // positions into it.
        Map<BlockPos, BlockData> captured = new ConcurrentHashMap<>();

        List<CompletableFuture<Void>> futures = new ArrayList<>(byChunk.size());
        for (Map.Entry<Long, List<BlockPos>> entry : byChunk.entrySet()) {
            int cx = CuboidRegion.unpackChunkX(entry.getKey());
            int cz = CuboidRegion.unpackChunkZ(entry.getKey());
            List<BlockPos> chunkBlocks = entry.getValue();
            CompletableFuture<Void> chunkFuture = new CompletableFuture<>();
            futures.add(chunkFuture);
            // Each chunk's reads run inside the task scheduled for that chunk, and that chunk's
            // future is completed from within the task.
            scheduler.runAtChunk(world, cx, cz, () -> {
                try {
                    for (BlockPos pos : chunkBlocks) {
                        Block block = world.getBlockAt(pos.x(), pos.y(), pos.z());
                        // Cloning stores a separate BlockData copy, not the instance the live
                        // block returned.
                        captured.put(pos, block.getBlockData().clone());
                    }
                    chunkFuture.complete(null);
                } catch (Throwable t) {
                    // Completing exceptionally, rather than letting the throwable escape, keeps
                    // allOf from waiting forever on a future that would never finish.
                    chunkFuture.completeExceptionally(t);
                }
            });
        }

        // The baseline is published only after every chunk task has finished. If any chunk fails,
        // allOf completes exceptionally, thenRun is skipped and the previous baseline for this
        // arena stays. Map.copyOf freezes the result so readers never see partial data.
        return new ErrorLogger(logger).handleFuture(
                CompletableFuture.allOf(futures.toArray(CompletableFuture[]::new))
                        .thenRun(() -> baselines.put(arena.id(), Map.copyOf(captured))),
                "capturing baseline for arena " + arena.id());
    }

    @Override
    public void recordBlockChange(@NotNull Location location, @NotNull BlockData originalData) {
        Objects.requireNonNull(location, "location");
        Objects.requireNonNull(originalData, "originalData");
        World world = location.getWorld();
        // A change at a location without a world is dropped without a message.
        if (world == null) {
            return;
        }
        BlockPos pos = BlockPos.fromLocation(location);
        // putIfAbsent keeps only the first original. For example, stone replaced by wool and then
        // by air records stone once, the wool call is ignored, and a reset restores stone.
        worldChanges.computeIfAbsent(world.getName(), ignored -> new ConcurrentHashMap<>())
                .putIfAbsent(pos, originalData.clone());
    }

    @Override
    public @NotNull CompletableFuture<Void> resetArena(@NotNull ArenaDefinition arena) {
        Objects.requireNonNull(arena, "arena");

        World world = Bukkit.getWorld(arena.worldName());
        if (world == null) {
            logger.warning("Cannot reset arena '" + arena.id()
                    + "': world '" + arena.worldName() + "' is not loaded.");
            return CompletableFuture.completedFuture(null);
        }

        // Baseline entries go in first, so when a position is both captured and journaled, the
        // later putIfAbsent keeps the baseline value. For example, a gate baseline of iron bars
        // wins over a journaled original of air.
        Map<BlockPos, BlockData> blocksToRestore = new HashMap<>();
        Map<BlockPos, BlockData> baseline = baselines.get(arena.id());
        if (baseline != null) {
            blocksToRestore.putAll(baseline);
        }

        ConcurrentHashMap<BlockPos, BlockData> tracked = worldChanges.get(world.getName());
        if (tracked != null) {
            CuboidRegion bounds = arena.arenaBounds();
            List<BlockPos> matchedKeys = new ArrayList<>();
            for (Map.Entry<BlockPos, BlockData> entry : tracked.entrySet()) {
                // Entries outside the bounds stay in the journal. For a whole-world arena, or one
                // without bounds, every entry in this world is taken.
                if (!arena.wholeWorld() && bounds != null && !bounds.contains(entry.getKey())) {
                    continue;
                }
                blocksToRestore.putIfAbsent(entry.getKey(), entry.getValue());
                matchedKeys.add(entry.getKey());
            }
            // Matched keys are consumed, so a second reset with no new changes restores only the
            // baseline.
            for (BlockPos key : matchedKeys) {
                tracked.remove(key);
            }
        }

        // Restores are grouped by packed chunk key so that all writes for one chunk run in a
        // single task.
        Map<Long, List<Map.Entry<BlockPos, BlockData>>> blocksByChunk = new HashMap<>();
        for (Map.Entry<BlockPos, BlockData> entry : blocksToRestore.entrySet()) {
            long chunkKey = CuboidRegion.packChunkKey(
                    entry.getKey().chunkX(), entry.getKey().chunkZ());
            blocksByChunk.computeIfAbsent(chunkKey, ignored -> new ArrayList<>()).add(entry);
        }

        // The chunk set is widened beyond chunks with restores so the entity sweep also reaches
        // chunks with no block changes. For a whole-world arena this means every currently loaded
        // chunk; otherwise it means every chunk of the bounds.
        Set<Long> allChunks = new HashSet<>(blocksByChunk.keySet());
        if (arena.wholeWorld()) {
            for (Chunk loaded : world.getLoadedChunks()) {
                allChunks.add(CuboidRegion.packChunkKey(loaded.getX(), loaded.getZ()));
            }
        } else if (arena.arenaBounds() != null) {
            allChunks.addAll(arena.arenaBounds().chunkKeys());
        }

        // The set is empty only when nothing needs restoring and there are no bounds, or a
        // whole-world arena has no loaded chunks. The center fill still runs, returned directly
        // without the ErrorLogger wrapper.
        if (allChunks.isEmpty()) {
            return fillCenterNeutral(arena, arena.centerMaterial());
        }

        List<CompletableFuture<Void>> futures = new ArrayList<>(allChunks.size());
        CuboidRegion bounds = arena.arenaBounds();
        boolean wholeWorld = arena.wholeWorld();

        for (Long chunkKey : allChunks) {
            int cx = CuboidRegion.unpackChunkX(chunkKey);
            int cz = CuboidRegion.unpackChunkZ(chunkKey);
            // Chunks added only for the entity sweep get an empty list and go straight to entity
            // removal.
            List<Map.Entry<BlockPos, BlockData>> chunkRestores =
                    blocksByChunk.getOrDefault(chunkKey, List.of());

            CompletableFuture<Void> chunkFuture = new CompletableFuture<>();
            futures.add(chunkFuture);

            scheduler.runAtChunk(world, cx, cz, () -> {
                try {
                    for (Map.Entry<BlockPos, BlockData> restore : chunkRestores) {
                        BlockPos pos = restore.getKey();
                        // The false argument applies the data without triggering physics updates.
                        world.getBlockAt(pos.x(), pos.y(), pos.z()).setBlockData(restore.getValue(), false);
                    }

                    // Testing bounds here guarantees it is non-null whenever contains is called
                    // below. Unloaded chunks are skipped instead of being fetched for the sweep.
                    if ((wholeWorld || bounds != null) && world.isChunkLoaded(cx, cz)) {
                        Chunk chunk = world.getChunkAt(cx, cz);
                        for (Entity entity : chunk.getEntities()) {
                            // Only dropped items and projectiles are removed; players, mobs and
                            // other entities stay. In a bounded arena, an item in a shared chunk
                            // but outside the bounds also stays.
                            if ((entity instanceof Item || entity instanceof Projectile)
                                    && (wholeWorld || bounds.contains(entity.getLocation()))) {
                                entity.remove();
                            }
                        }
                    }
                    chunkFuture.complete(null);
                } catch (Throwable t) {
                    chunkFuture.completeExceptionally(t);
                }
            });
        }

        // The center fill runs only after every chunk restore completes, so it overwrites any
        // baseline center blocks just restored. A failed chunk makes allOf fail, and the fill is
        // skipped.
        CompletableFuture<Void> pipeline = CompletableFuture
                .allOf(futures.toArray(CompletableFuture[]::new))
                .thenCompose(ignored -> fillCenterNeutral(arena, arena.centerMaterial()));

        return new ErrorLogger(logger).handleFuture(pipeline, "resetting arena " + arena.id());
    }

    /**
     * Returns the configured neutral marker material for the center region: white
     * wool for {@link CenterMaterialType#WOOL}, white concrete otherwise.
     *
     * @param centerMaterial determines concrete vs wool neutral
     * @return the neutral material, never {@code null}
     */
    public static @NotNull Material neutralMaterial(@NotNull CenterMaterialType centerMaterial) {
        Objects.requireNonNull(centerMaterial, "centerMaterial");
        // Every value other than WOOL maps to white concrete.
        return centerMaterial == CenterMaterialType.WOOL
                ? Material.WHITE_WOOL
                : Material.WHITE_CONCRETE;
    }

    @Override
    public @NotNull CompletableFuture<Void> fillCenterNeutral(
            @NotNull ArenaDefinition arena,
            @NotNull CenterMaterialType centerMaterial) {
        Objects.requireNonNull(arena, "arena");
        Objects.requireNonNull(centerMaterial, "centerMaterial");

        // An arena without a center region has nothing to fill and completes at once.
        CuboidRegion center = arena.centerRegion();
        if (center == null) {
            return CompletableFuture.completedFuture(null);
        }

        World world = Bukkit.getWorld(arena.worldName());
        if (world == null) {
            logger.warning("Cannot fill center for arena '" + arena.id()
                    + "': world '" + arena.worldName() + "' is not loaded.");
            return CompletableFuture.completedFuture(null);
        }

        Material neutral = neutralMaterial(centerMaterial);

        List<BlockPos> positions = new ArrayList<>();
        // Positions are expanded from the cuboid up front so they can be grouped per chunk; an
        // empty expansion completes at once.
        center.forEachBlock(positions::add);
        if (positions.isEmpty()) {
            return CompletableFuture.completedFuture(null);
        }

        Map<Long, List<BlockPos>> byChunk = groupByChunk(positions);
        List<CompletableFuture<Void>> futures = new ArrayList<>(byChunk.size());
        for (Map.Entry<Long, List<BlockPos>> entry : byChunk.entrySet()) {
            int cx = CuboidRegion.unpackChunkX(entry.getKey());
            int cz = CuboidRegion.unpackChunkZ(entry.getKey());
            List<BlockPos> chunkBlocks = entry.getValue();
            CompletableFuture<Void> chunkFuture = new CompletableFuture<>();
            futures.add(chunkFuture);
            scheduler.runAtChunk(world, cx, cz, () -> {
                try {
                    for (BlockPos pos : chunkBlocks) {
                        // Passing false skips physics, as the restore path does.
                        world.getBlockAt(pos.x(), pos.y(), pos.z()).setType(neutral, false);
                    }
                    chunkFuture.complete(null);
                } catch (Throwable t) {
                    chunkFuture.completeExceptionally(t);
                }
            });
        }

        return new ErrorLogger(logger).handleFuture(
                CompletableFuture.allOf(futures.toArray(CompletableFuture[]::new)),
                "filling neutral center for arena " + arena.id());
    }

    /**
     * Gathers every center and gate block once. The set drops positions where a gate overlaps the
     * center or another team's gate, so each block is read only once. Teams without a gate region
     * add nothing.
     */
    private static @NotNull List<BlockPos> collectBaselinePositions(@NotNull ArenaDefinition arena) {
        Set<BlockPos> unique = new HashSet<>();
        if (arena.centerRegion() != null) {
            arena.centerRegion().forEachBlock(unique::add);
        }
        for (TeamArenaData teamData : arena.teams().values()) {
            if (teamData.gateRegion() != null) {
                teamData.gateRegion().forEachBlock(unique::add);
            }
        }
        return List.copyOf(unique);
    }

    /**
     * Buckets positions by packed chunk key, which callers unpack into the chunk coordinates
     * passed to runAtChunk. Within a bucket, positions keep their input order.
     */
    private static @NotNull Map<Long, List<BlockPos>> groupByChunk(@NotNull List<BlockPos> positions) {
        Map<Long, List<BlockPos>> map = new HashMap<>();
        for (BlockPos pos : positions) {
            long key = CuboidRegion.packChunkKey(pos.chunkX(), pos.chunkZ());
            map.computeIfAbsent(key, ignored -> new ArrayList<>()).add(pos);
        }
        return map;
    }
}
