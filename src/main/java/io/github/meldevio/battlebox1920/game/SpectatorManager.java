/*
 * Tracks which participants are spectating and keeps entity visibility consistent: a spectator
 * sees every participant, alive players do not see spectators, and restored players become visible
 * again. Changes to the given player's own view run directly. Changes to another participant's
 * view of that player are scheduled on that participant's entity through runForEntity, and the
 * task rechecks that both are still online. applySpectatorState adds to the tracked set,
 * restoreCombatOrLobbyState removes from it, and clearTracking empties it.
 * syncVisibilityForAlivePlayer reads it to set what an alive player sees.
 */
package io.github.meldevio.battlebox1920.game;

import io.github.meldevio.battlebox1920.core.FoliaScheduler;
import io.github.meldevio.battlebox1920.core.PlatformSupport;
import io.github.meldevio.battlebox1920.ui.MatchHotbarItems;

import java.util.Collection;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.bukkit.util.Vector;
import org.jetbrains.annotations.NotNull;

/**
 * Spectator / alive visibility and arena-mode transitions.
 * Changes made on another participant run via {@link FoliaScheduler#runForEntity}
 * for that participant's entity.
 */
public final class SpectatorManager {

    private final Plugin plugin;
    private final FoliaScheduler scheduler;
    private final MatchHotbarItems hotbarItems;
    /**
     * A ConcurrentHashMap key set whose membership decides hide or show in every visibility method
     * here.
     */
    private final Set<UUID> spectators = ConcurrentHashMap.newKeySet();

    public SpectatorManager(
            @NotNull Plugin plugin,
            @NotNull FoliaScheduler scheduler,
            @NotNull MatchHotbarItems hotbarItems) {
        this.plugin = Objects.requireNonNull(plugin, "plugin");
        this.scheduler = Objects.requireNonNull(scheduler, "scheduler");
        this.hotbarItems = Objects.requireNonNull(hotbarItems, "hotbarItems");
    }

    public boolean isSpectating(@NotNull UUID playerId) {
        return spectators.contains(playerId);
    }

    public void clearTracking() {
        spectators.clear();
    }

    /**
     * Applies spectator gameplay state, cross-viewer entity visibility, and spectator hotbar.
     *
     * @param equipSpectatorHotbar false gives the waiting hotbar instead of the spectator hotbar.
     */
    public void applySpectatorState(
            @NotNull Player spectator,
            @NotNull Collection<UUID> participantIds,
            boolean equipSpectatorHotbar) {
        Objects.requireNonNull(spectator, "spectator");
        Objects.requireNonNull(participantIds, "participantIds");

        // Added before the loop, so a later syncVisibilityForAlivePlayer call for others hides
        // this player.
        spectators.add(spectator.getUniqueId());
        // Spectating uses adventure mode with flight rather than the spectator game mode, and the
        // player is also non-colliding and invulnerable.
        spectator.setGameMode(GameMode.ADVENTURE);
        spectator.setAllowFlight(true);
        spectator.setFlying(true);
        spectator.setCollidable(false);
        spectator.setInvulnerable(true);
        AttributeInstance maxAttr = spectator.getAttribute(Attribute.MAX_HEALTH);
        // Falls back to 20 when the max-health attribute is absent.
        double maxHealth = maxAttr != null ? maxAttr.getValue() : 20.0;
        spectator.setHealth(maxHealth);
        spectator.setFoodLevel(20);
        spectator.setSaturation(20.0f);
        spectator.setAbsorptionAmount(0.0);
        spectator.setArrowsInBody(0);
        spectator.setGlowing(false);
        spectator.setFreezeTicks(0);
        spectator.setVisualFire(false);
        spectator.setFireTicks(0);
        spectator.getActivePotionEffects()
                .forEach(effect -> spectator.removePotionEffect(effect.getType()));
        spectator.getInventory().clear();
        // Four empty armor slots and an empty offhand leave the spectator holding nothing besides
        // the hotbar items given next.
        spectator.getInventory().setArmorContents(new ItemStack[4]);
        spectator.getInventory().setItemInOffHand(ItemStack.empty());

        if (equipSpectatorHotbar) {
            hotbarItems.giveSpectatorHotbar(spectator);
        } else {
            hotbarItems.giveWaitingHotbar(spectator);
        }

        // The spectator sees every participant; others see the spectator only if they spectate too.
        for (UUID otherId : participantIds) {
            if (otherId.equals(spectator.getUniqueId())) {
                continue;
            }
            Player other = Bukkit.getPlayer(otherId);
            if (other == null || !other.isOnline()) {
                continue;
            }
            // Membership is read now, before scheduling, so the task uses the state at call time
            // rather than when it runs.
            boolean otherSpectating = spectators.contains(otherId);
            spectator.showPlayer(plugin, other);
            // When the plugin is disabled nothing is scheduled, so the other player's view of the
            // spectator stays unchanged.
            if (!plugin.isEnabled()) {
                continue;
            }
            scheduler.runForEntity(other, () -> {
                // The task runs later, so both players may have left by then.
                if (!other.isOnline() || !spectator.isOnline()) {
                    return;
                }
                if (otherSpectating) {
                    other.showPlayer(plugin, spectator);
                } else {
                    other.hidePlayer(plugin, spectator);
                }
            }, null);
        }
    }

    /** Hides spectating participants from an alive player and shows the others. */
    public void syncVisibilityForAlivePlayer(
            @NotNull Player alivePlayer, @NotNull Collection<UUID> participantIds) {
        // An offline player gets no visibility changes.
        if (!alivePlayer.isOnline()) {
            return;
        }
        for (UUID otherId : participantIds) {
            if (otherId.equals(alivePlayer.getUniqueId())) {
                continue;
            }
            Player other = Bukkit.getPlayer(otherId);
            if (other == null || !other.isOnline()) {
                continue;
            }
            // Only tracked spectator membership matters: spectators are hidden and every other
            // online participant is shown.
            if (spectators.contains(otherId)) {
                alivePlayer.hidePlayer(plugin, other);
            } else {
                alivePlayer.showPlayer(plugin, other);
            }
        }
    }

    /**
     * Restores gameplay state and reveals participant entities (lobby or spawning).
     */
    public void restoreCombatOrLobbyState(
            @NotNull Player player,
            @NotNull Collection<UUID> participantIds,
            @NotNull GameMode targetMode) {
        Objects.requireNonNull(player, "player");
        Objects.requireNonNull(participantIds, "participantIds");
        Objects.requireNonNull(targetMode, "targetMode");

        // Removed first so that visibility checks made after this treat the player as not
        // spectating.
        spectators.remove(player.getUniqueId());
        player.setFallDistance(0f);
        player.setFireTicks(0);
        player.setVelocity(new Vector(0, 0, 0));
        // Creative and spectator targets keep their current flight flags, while other modes lose
        // flight before the mode switch.
        if (targetMode != GameMode.CREATIVE && targetMode != GameMode.SPECTATOR) {
            player.setFlying(false);
            player.setAllowFlight(false);
        }
        player.setGameMode(targetMode);
        // Same 20-tick damage grace that PlayerSnapshot.restoreTo applies.
        player.setNoDamageTicks(20);
        player.setCollidable(true);
        player.setInvulnerable(false);

        for (UUID otherId : participantIds) {
            if (otherId.equals(player.getUniqueId())) {
                continue;
            }
            Player other = Bukkit.getPlayer(otherId);
            if (other == null || !other.isOnline()) {
                continue;
            }
            player.showPlayer(plugin, other);
            // With the plugin disabled no task can be scheduled; off Folia the other viewer is
            // updated directly, and on Folia it is left unchanged.
            if (!plugin.isEnabled()) {
                // Without a scheduler, update the other viewer directly where that is allowed.
                if (!PlatformSupport.isFolia()) {
                    other.showPlayer(plugin, player);
                }
                continue;
            }
            scheduler.runForEntity(other, () -> {
                if (!other.isOnline() || !player.isOnline()) {
                    return;
                }
                other.showPlayer(plugin, player);
            }, null);
        }
    }
}
