/*
 * Immutable team settings in which spawn and gate may each be unset (null).
 */
package io.github.meldevio.battlebox1920.arena;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Per-team spawn and optional gate region.
 */
public record TeamArenaData(
        @Nullable SpawnPoint spawn,
        @Nullable CuboidRegion gateRegion
) {

    /**
     * Each with-method builds a new record and keeps the other field; passing null clears the
     * field.
     */
    @NotNull
    public TeamArenaData withSpawn(@Nullable SpawnPoint spawn) {
        return new TeamArenaData(spawn, gateRegion);
    }

    @NotNull
    public TeamArenaData withGateRegion(@Nullable CuboidRegion gateRegion) {
        return new TeamArenaData(spawn, gateRegion);
    }
}
