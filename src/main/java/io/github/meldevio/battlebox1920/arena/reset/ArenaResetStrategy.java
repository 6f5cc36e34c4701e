/*
 * Defines the contract that keeps arena blocks in a known state between matches. captureBaseline
 * snapshots the center and gate regions. recordBlockChange journals the first original data of
 * each block that gameplay changes. resetArena later restores both and consumes the journal. The
 * block operations return CompletableFuture, so a caller can chain the reset and the neutral
 * center fill. A baseline must be captured first for the center and gate regions to be restored.
 */
package io.github.meldevio.battlebox1920.arena.reset;

import io.github.meldevio.battlebox1920.arena.ArenaDefinition;
import io.github.meldevio.battlebox1920.config.CenterMaterialType;

import java.util.concurrent.CompletableFuture;

import org.bukkit.Location;
import org.bukkit.block.data.BlockData;
import org.jetbrains.annotations.NotNull;

/**
 * Resets an arena's world state between matches.
 *
 * <p>Implementations include {@link InPlaceArenaResetStrategy} and
 * {@link SlimeArenaResetStrategy}, which delegates to an in-place strategy.
 */
public interface ArenaResetStrategy {

    /**
     * Stable identifier for diagnostics and config (for example {@code "IN_PLACE"}).
     */
    @NotNull
    String id();

    /**
     * Captures the baseline state of the arena's registered center and
     * per-team gate regions so a subsequent {@link #resetArena} knows
     * what to restore. Safe to call repeatedly; later calls replace the
     * stored baseline. Must not consume {@link #recordBlockChange} history.
     */
    @NotNull
    CompletableFuture<Void> captureBaseline(@NotNull ArenaDefinition arena);

    /**
     * Records that {@code location} was materially mutated by gameplay and
     * that {@code originalData} was the block data prior to that mutation.
     * Only the first-touch original is stored so repeated changes do not
     * overwrite the arena baseline.
     */
    void recordBlockChange(@NotNull Location location, @NotNull BlockData originalData);

    /**
     * Restores the arena to its baseline: tracked block changes are undone,
     * items and projectiles inside the arena are removed, and the
     * {@link #recordBlockChange} journal entries belonging to the arena are
     * consumed.
     */
    @NotNull
    CompletableFuture<Void> resetArena(@NotNull ArenaDefinition arena);

    /**
     * Fills the arena's configured center region with one neutral
     * mode-independent marker: {@code minecraft:white_concrete} by default or
     * {@code minecraft:white_wool} when {@link CenterMaterialType#WOOL} is
     * configured. The default implementation does nothing.
     *
     * @param arena          the arena whose center region to fill
     * @param centerMaterial the configured center material used to derive the
     *                       neutral marker
     */
    @NotNull
    default CompletableFuture<Void> fillCenterNeutral(@NotNull ArenaDefinition arena,
            @NotNull CenterMaterialType centerMaterial) {
        // Returning an already completed future lets callers compose or join this step like any
        // other. Implementations that do not override it leave the center untouched.
        return CompletableFuture.completedFuture(null);
    }
}
