/*
 * Holds one player's state while they edit an arena. It keeps the inventory, game mode and flight
 * flags given at construction unchanged for later reads. Alongside that it tracks the current
 * working ArenaDefinition, the selected team, and the corner selections for bounds, center and
 * gate. The selections start as null and are filled in step by step. It also owns an optional
 * particle task, which it can cancel.
 */
package io.github.meldevio.battlebox1920.setup;

import io.github.meldevio.battlebox1920.arena.ArenaDefinition;
import io.github.meldevio.battlebox1920.arena.BlockPos;
import io.github.meldevio.battlebox1920.arena.TeamColor;
import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.util.Objects;
import java.util.UUID;

import org.bukkit.GameMode;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * In-memory setup state for one player while editing an arena.
 */
public final class SetupSession {

    private final UUID playerId;
    /**
     * The saved arrays are stored and returned as given, without copying. Writing into an array
     * returned by savedStorage or savedArmor changes the session's saved copy.
     */
    private final ItemStack[] savedStorage;
    private final ItemStack[] savedArmor;
    private final ItemStack savedOffhand;
    private final GameMode savedGameMode;
    private final boolean savedAllowFlight;
    private final boolean savedFlying;

    /**
     * This is the working copy edited during setup; each edit and the settings dialog, when the
     * arena IDs match, replace it with an updated definition.
     */
    private ArenaDefinition workingArena;
    /**
     * Team-specific edits start on RED until setActiveTeam changes it.
     */
    private TeamColor activeTeam = TeamColor.RED;
    /**
     * Starts false. Toggling it also clears the center corner selections.
     */
    private boolean centerManualCornerMode;

    /**
     * Each position pair holds two chosen corners and stays null until that corner is set.
     */
    @Nullable
    private BlockPos boundsPos1;
    @Nullable
    private BlockPos boundsPos2;
    @Nullable
    private BlockPos centerPos1;
    @Nullable
    private BlockPos centerPos2;
    @Nullable
    private BlockPos gatePos1;
    @Nullable
    private BlockPos gatePos2;

    /**
     * The handle for the running particle task, or null when none is set.
     */
    @Nullable
    private ScheduledTask particleTask;

    /**
     * Only playerId, workingArena and savedGameMode are null-checked. The storage arrays and the
     * offhand item are stored without checks.
     */
    public SetupSession(
            @NotNull UUID playerId,
            @NotNull ArenaDefinition workingArena,
            @NotNull ItemStack[] savedStorage,
            @NotNull ItemStack[] savedArmor,
            @NotNull ItemStack savedOffhand,
            @NotNull GameMode savedGameMode,
            boolean savedAllowFlight,
            boolean savedFlying) {
        this.playerId = Objects.requireNonNull(playerId, "playerId");
        this.workingArena = Objects.requireNonNull(workingArena, "workingArena");
        this.savedStorage = savedStorage;
        this.savedArmor = savedArmor;
        this.savedOffhand = savedOffhand;
        this.savedGameMode = Objects.requireNonNull(savedGameMode, "savedGameMode");
        this.savedAllowFlight = savedAllowFlight;
        this.savedFlying = savedFlying;
    }

    @NotNull
    public UUID playerId() {
        return playerId;
    }

    @NotNull
    public ArenaDefinition workingArena() {
        return workingArena;
    }

    public void setWorkingArena(@NotNull ArenaDefinition workingArena) {
        this.workingArena = Objects.requireNonNull(workingArena, "workingArena");
    }

    @NotNull
    public TeamColor activeTeam() {
        return activeTeam;
    }

    public void setActiveTeam(@NotNull TeamColor activeTeam) {
        this.activeTeam = Objects.requireNonNull(activeTeam, "activeTeam");
    }

    public boolean isCenterManualCornerMode() {
        return centerManualCornerMode;
    }

    /**
     * Switching modes clears both center corners, so a corner picked in one mode is never combined
     * with a corner picked in the other.
     */
    public void toggleCenterManualCornerMode() {
        this.centerManualCornerMode = !this.centerManualCornerMode;
        this.centerPos1 = null;
        this.centerPos2 = null;
    }

    @Nullable
    public BlockPos boundsPos1() {
        return boundsPos1;
    }

    public void setBoundsPos1(@Nullable BlockPos boundsPos1) {
        this.boundsPos1 = boundsPos1;
    }

    @Nullable
    public BlockPos boundsPos2() {
        return boundsPos2;
    }

    public void setBoundsPos2(@Nullable BlockPos boundsPos2) {
        this.boundsPos2 = boundsPos2;
    }

    @Nullable
    public BlockPos centerPos1() {
        return centerPos1;
    }

    public void setCenterPos1(@Nullable BlockPos centerPos1) {
        this.centerPos1 = centerPos1;
    }

    @Nullable
    public BlockPos centerPos2() {
        return centerPos2;
    }

    public void setCenterPos2(@Nullable BlockPos centerPos2) {
        this.centerPos2 = centerPos2;
    }

    @Nullable
    public BlockPos gatePos1() {
        return gatePos1;
    }

    public void setGatePos1(@Nullable BlockPos gatePos1) {
        this.gatePos1 = gatePos1;
    }

    @Nullable
    public BlockPos gatePos2() {
        return gatePos2;
    }

    public void setGatePos2(@Nullable BlockPos gatePos2) {
        this.gatePos2 = gatePos2;
    }

    /**
     * Replaces the handle without cancelling any previous task. A task replaced this way can no
     * longer be reached through cancelParticleTask.
     */
    public void setParticleTask(@Nullable ScheduledTask particleTask) {
        this.particleTask = particleTask;
    }

    /**
     * Clearing the handle after cancelling makes repeated calls harmless; each task is cancelled
     * at most once here.
     */
    public void cancelParticleTask() {
        if (particleTask != null) {
            particleTask.cancel();
            particleTask = null;
        }
    }

    @NotNull
    public ItemStack[] savedStorage() {
        return savedStorage;
    }

    @NotNull
    public ItemStack[] savedArmor() {
        return savedArmor;
    }

    @NotNull
    public ItemStack savedOffhand() {
        return savedOffhand;
    }

    @NotNull
    public GameMode savedGameMode() {
        return savedGameMode;
    }

    public boolean savedAllowFlight() {
        return savedAllowFlight;
    }

    public boolean savedFlying() {
        return savedFlying;
    }
}
