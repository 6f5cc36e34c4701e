/*
 * Applies the match rules to server events for players who are in a match, taking the player's
 * match from the match manager by UUID and leaving the event alone when there is none. Each
 * handler then cancels the event or lets it through, based on the match state, whether the player
 * is alive or spectating, and where a block sits in the arena. Lethal damage and deaths are
 * cancelled and turned into eliminations on the match. Block changes that are allowed are recorded
 * with the reset strategy before the world changes. Hotbar items and plugin GUIs are driven from
 * interact and inventory-click events.
 */
package io.github.meldevio.battlebox1920.game;

import io.github.meldevio.battlebox1920.arena.ArenaDefinition;
import io.github.meldevio.battlebox1920.arena.BlockPos;
import io.github.meldevio.battlebox1920.arena.CuboidRegion;
import io.github.meldevio.battlebox1920.arena.reset.ArenaResetStrategy;
import io.github.meldevio.battlebox1920.config.MessageManager;
import io.github.meldevio.battlebox1920.core.ErrorLogger;
import io.github.meldevio.battlebox1920.core.FoliaScheduler;
import io.github.meldevio.battlebox1920.ui.MatchHotbarItemType;
import io.github.meldevio.battlebox1920.ui.MatchHotbarItems;

import java.util.Objects;
import java.util.UUID;

import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.AbstractArrow;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.entity.FoodLevelChangeEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.entity.ProjectileLaunchEvent;
import org.bukkit.event.inventory.CraftItemEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.PlayerAdvancementDoneEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractAtEntityEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerSwapHandItemsEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * All Bukkit/match-related event handling in one listener. Each handler checks
 * whether the player is currently in a match and (where relevant) which state
 * the match is in, and either cancels the event or delegates to the match.
 */
public final class MatchListener implements Listener {

    private final MatchManager matchManager;
    /**
     * Receives the prior block data of every break or placement this listener lets through, so the
     * arena can be put back later.
     */
    private final ArenaResetStrategy resetStrategy;
    private final MatchHotbarItems hotbarItems;
    /**
     * Used to send the arrow-hit action bar on the shooter's own entity task, and passed on to the
     * spectator teleporter GUI.
     */
    private final FoliaScheduler scheduler;

    public MatchListener(@NotNull MatchManager matchManager,
                         @NotNull ArenaResetStrategy resetStrategy,
                         @NotNull MatchHotbarItems hotbarItems,
                         @NotNull FoliaScheduler scheduler) {
        // Every dependency is checked up front, so a missing one fails at construction and not
        // inside an event.
        this.matchManager = Objects.requireNonNull(matchManager, "matchManager");
        this.resetStrategy = Objects.requireNonNull(resetStrategy, "resetStrategy");
        this.hotbarItems = Objects.requireNonNull(hotbarItems, "hotbarItems");
        this.scheduler = Objects.requireNonNull(scheduler, "scheduler");
    }

    // ------------------------------------------------------------------
    // Membership lifecycle
    // ------------------------------------------------------------------

    @EventHandler
    public void onPlayerJoin(@NotNull PlayerJoinEvent event) {
        matchManager.handleJoin(event.getPlayer());
    }

    @EventHandler
    public void onPlayerQuit(@NotNull PlayerQuitEvent event) {
        // No match check here; the manager decides what a quit means for the player's match, if
        // any.
        matchManager.handleQuit(event.getPlayer());
    }

    // ------------------------------------------------------------------
    // Damage & death
    // ------------------------------------------------------------------

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onEntityDamage(@NotNull EntityDamageEvent event) {
        // Only players are handled; with ignoreCancelled, damage already cancelled by another
        // handler never reaches the match logic.
        if (!(event.getEntity() instanceof Player victim)) {
            return;
        }
        // Players who are not in any match take damage exactly as vanilla decides.
        BattleBoxMatch match = matchManager.matchForPlayer(victim.getUniqueId()).orElse(null);
        if (match == null) {
            return;
        }

        // Fall damage only applies to non-spectators during ACTIVE, and only
        // when enabled in the rules. Otherwise it is cancelled.
        if (event.getCause() == EntityDamageEvent.DamageCause.FALL
                && (match.state() != MatchState.ACTIVE
                || match.isSpectating(victim.getUniqueId())
                || !matchManager.configSupplier().get().rules().fallDamage())) {
            // For example, a fall during COUNTDOWN-like states, a spectator's fall, or any fall
            // when rules().fallDamage() is false is cancelled; only a living player's fall in
            // ACTIVE with the rule on goes on.
            event.setCancelled(true);
            return;
        }

        // Any other damage outside ACTIVE is cancelled.
        if (match.state() != MatchState.ACTIVE) {
            event.setCancelled(true);
            return;
        }

        MatchPlayerState victimState = match.playerState(victim.getUniqueId()).orElse(null);
        // A player with no state in the match, or one already eliminated, takes no damage at all.
        if (victimState == null || !victimState.isAlive()) {
            event.setCancelled(true);
            return;
        }

        // Resolve attacker and no-friendly-fire for player-on-player.
        UUID attackerUuid = resolveAttackerUuid(event);
        // The attacker may be absent (environment, mobs); only a known player UUID can be blocked
        // as a spectator.
        if (attackerUuid != null && match.isSpectating(attackerUuid)) {
            // Spectators cannot damage anyone.
            event.setCancelled(true);
            return;
        }
        // Self-damage, such as hitting yourself with your own arrow, skips the teammate check and
        // is not recorded as damage from an attacker.
        if (attackerUuid != null && !attackerUuid.equals(victim.getUniqueId())) {
            if (match.areTeammates(victim.getUniqueId(), attackerUuid)) {
                event.setCancelled(true);
                return;
            }
            // Stores the attacker with a wall-clock time in milliseconds on the victim's state.
            victimState.recordDamageFrom(attackerUuid, System.currentTimeMillis());
        }

        // Lethal when health after final damage reaches zero or below, e.g. health 4.0 and final
        // damage 5.0 gives -1.0; void damage always counts, whatever its amount.
        boolean lethal = victim.getHealth() - event.getFinalDamage() <= 0.0
                || event.getCause() == EntityDamageEvent.DamageCause.VOID;
        if (lethal) {
            // Cancelled so vanilla never kills the player; the match handles the elimination
            // instead, with a null attacker when none could be resolved.
            event.setCancelled(true);
            match.handleElimination(victim, attackerUuid);
            return;
        }

        // Non-lethal arrow hit by another player: send remaining hearts to the
        // shooter's action bar.
        if (event instanceof EntityDamageByEntityEvent byEntity
                && byEntity.getDamager() instanceof AbstractArrow arrow) {
            org.bukkit.projectiles.ProjectileSource shooter = arrow.getShooter();
            if (shooter instanceof Player arrowAttacker
                    && !arrowAttacker.getUniqueId().equals(victim.getUniqueId())) {
                // Health is in half-hearts, so health 20.0 and final damage 7.0 give 13.0 / 2 =
                // 6.5 hearts; the clamp keeps it from going negative.
                double remainingHearts = Math.max(0.0, victim.getHealth() - event.getFinalDamage()) / 2.0;
                // Locale.US fixes the decimal point, so the text reads "6.5" on any server locale.
                String formatted = String.format(java.util.Locale.US, "%.1f", remainingHearts);
                // The task may run after the shooter has quit, hence the online check before
                // sending.
                scheduler.runForEntity(arrowAttacker, () -> {
                    if (arrowAttacker.isOnline()) {
                        arrowAttacker.sendActionBar(MessageManager.global().formatRaw(
                                "match.hit-actionbar",
                                Placeholder.unparsed("victim", victim.getName()),
                                Placeholder.unparsed("hearts", formatted)));
                    }
                }, null);
            }
        }
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onPlayerDeath(@NotNull PlayerDeathEvent event) {
        // Any death of a match player is cancelled and routed to elimination; this handler has no
        // ignoreCancelled, so it runs even if an earlier handler cancelled the death.
        Player victim = event.getPlayer();
        BattleBoxMatch match = matchManager.matchForPlayer(victim.getUniqueId()).orElse(null);
        if (match == null) {
            return;
        }
        event.setCancelled(true);
        Player killer = victim.getKiller();
        // The killer is whatever the server reports, and null when there is none.
        match.handleElimination(victim, killer != null ? killer.getUniqueId() : null);
    }

    // ------------------------------------------------------------------
    // Break / place protection
    // ------------------------------------------------------------------

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onBlockBreak(@NotNull BlockBreakEvent event) {
        Player player = event.getPlayer();
        BattleBoxMatch match = matchManager.matchForPlayer(player.getUniqueId()).orElse(null);
        if (match == null) {
            return;
        }
        // Nothing may be broken outside the ACTIVE state.
        if (match.state() != MatchState.ACTIVE) {
            event.setCancelled(true);
            return;
        }
        MatchPlayerState mp = match.playerState(player.getUniqueId()).orElse(null);
        // Eliminated players, and players with no state in the match, cannot break anything.
        if (mp == null || !mp.isAlive()) {
            event.setCancelled(true);
            return;
        }

        Block block = event.getBlock();
        ArenaDefinition arena = match.arena();
        BlockPos pos = BlockPos.fromLocation(block.getLocation());
        // May be null, in which case no block counts as center foundation.
        CuboidRegion center = arena.centerRegion();

        // Center foundation.
        if (center != null && center.contains(pos) && isCenterMaterialBlock(block.getType(), arena.centerMaterial())) {
            // Recorded before the break completes, so the block data captured is the block as it
            // stands now.
            resetStrategy.recordBlockChange(block.getLocation(), block.getBlockData());
            // The block is removed without drops, so no center material reaches the player's
            // inventory from it.
            event.setDropItems(false);
            match.onCenterBlockBroken(pos);
            return;
        }

        // Cobwebs inside arena bounds (traps).
        if (block.getType() == Material.COBWEB && arena.containsBlock(block.getWorld().getName(), pos)) {
            resetStrategy.recordBlockChange(block.getLocation(), block.getBlockData());
            event.setDropItems(false);
            return;
        }

        // Every other block is protected while in a match.
        event.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onBlockPlace(@NotNull BlockPlaceEvent event) {
        Player player = event.getPlayer();
        BattleBoxMatch match = matchManager.matchForPlayer(player.getUniqueId()).orElse(null);
        if (match == null) {
            return;
        }
        // Same gate as breaking: only ACTIVE matches allow placement.
        if (match.state() != MatchState.ACTIVE) {
            event.setCancelled(true);
            return;
        }
        MatchPlayerState mp = match.playerState(player.getUniqueId()).orElse(null);
        if (mp == null || !mp.isAlive()) {
            event.setCancelled(true);
            return;
        }

        Block placed = event.getBlockPlaced();
        ArenaDefinition arena = match.arena();
        BlockPos pos = BlockPos.fromLocation(placed.getLocation());
        CuboidRegion center = arena.centerRegion();

        // Inside the center only the placer's own team material is accepted, e.g. with a WOOL
        // center a player can place only their team's woolMaterial(); another colour falls through
        // to the cobweb check and is then cancelled.
        if (center != null && center.contains(pos)) {
            Material expected = arena.centerMaterial() == io.github.meldevio.battlebox1920.config.CenterMaterialType.WOOL
                    ? mp.team().woolMaterial()
                    : mp.team().concreteMaterial();
            if (placed.getType() == expected) {
                // The replaced state (the block that was there before) is recorded, not the new
                // block, so a reset restores the old contents.
                resetStrategy.recordBlockChange(placed.getLocation(), event.getBlockReplacedState().getBlockData());
                match.onCenterBlockPlaced(pos, mp);
                return;
            }
        }

        // Trap placement: cobwebs inside arena.
        if (placed.getType() == Material.COBWEB && arena.containsBlock(placed.getWorld().getName(), pos)) {
            resetStrategy.recordBlockChange(placed.getLocation(), event.getBlockReplacedState().getBlockData());
            return;
        }

        // Any other placement by a match player is refused.
        event.setCancelled(true);
    }

    // ------------------------------------------------------------------
    // Item + projectile protection
    // ------------------------------------------------------------------

    @EventHandler(ignoreCancelled = true)
    public void onDropItem(@NotNull PlayerDropItemEvent event) {
        // Drops are blocked in every match state, spectators included.
        if (matchManager.matchForPlayer(event.getPlayer().getUniqueId()).isPresent()) {
            event.setCancelled(true);
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onPickupItem(@NotNull EntityPickupItemEvent event) {
        if (!(event.getEntity() instanceof Player player)) {
            return;
        }
        // Pickups are blocked for anyone in a match, whatever the state.
        if (matchManager.matchForPlayer(player.getUniqueId()).isPresent()) {
            event.setCancelled(true);
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onProjectileLaunch(@NotNull ProjectileLaunchEvent event) {
        if (!(event.getEntity() instanceof AbstractArrow arrow)) {
            return;
        }
        if (!(arrow.getShooter() instanceof Player shooter)) {
            return;
        }
        if (matchManager.matchForPlayer(shooter.getUniqueId()).isPresent()) {
            // Arrows shot by match players stay where they land and cannot be collected by anyone.
            arrow.setPickupStatus(AbstractArrow.PickupStatus.DISALLOWED);
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onFoodLevelChange(@NotNull FoodLevelChangeEvent event) {
        if (!(event.getEntity() instanceof Player player)) {
            return;
        }
        if (matchManager.matchForPlayer(player.getUniqueId()).isPresent()) {
            event.setCancelled(true);
            // Hunger never changes in a match; the level is also set back to full (20) each time a
            // change is attempted.
            player.setFoodLevel(20);
        }
    }

    // ------------------------------------------------------------------
    // Hotbar items
    // ------------------------------------------------------------------

    @EventHandler(priority = EventPriority.HIGH)
    public void onHotbarInteract(@NotNull PlayerInteractEvent event) {
        // Interact events can fire once per hand (HAND + OFF_HAND).
        // React to the main hand only so every button click runs its action once.
        if (event.getHand() != EquipmentSlot.HAND) {
            // Registered without ignoreCancelled, so it also sees interactions that arrive already
            // cancelled.
            return;
        }
        Player player = event.getPlayer();
        BattleBoxMatch match = matchManager.matchForPlayer(player.getUniqueId()).orElse(null);
        if (match == null) {
            return;
        }
        // Empty when the held item is not one of the match hotbar items.
        MatchHotbarItemType type = hotbarItems.identify(event.getItem()).orElse(null);
        Action action = event.getAction();
        // Only right clicks trigger a hotbar item; the vanilla use is cancelled first. Left clicks
        // with such an item fall through to the spectator check.
        if (type != null && (action == Action.RIGHT_CLICK_AIR || action == Action.RIGHT_CLICK_BLOCK)) {
            event.setCancelled(true);
            triggerHotbarAction(player, match, type);
            return;
        }
        // Spectators may still use hotbar items, but any other interaction is cancelled.
        if (match.isSpectating(player.getUniqueId())) {
            // Spectators cannot use other items.
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onSpectatorInteractEntity(@NotNull PlayerInteractEntityEvent event) {
        // Spectators cannot interact with entities.
        BattleBoxMatch match = matchManager.matchForPlayer(event.getPlayer().getUniqueId()).orElse(null);
        // Both entity-interaction events are checked, so spectators are blocked whichever of them
        // the server fires.
        if (match != null && match.isSpectating(event.getPlayer().getUniqueId())) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onSpectatorInteractAtEntity(@NotNull PlayerInteractAtEntityEvent event) {
        BattleBoxMatch match = matchManager.matchForPlayer(event.getPlayer().getUniqueId()).orElse(null);
        if (match != null && match.isSpectating(event.getPlayer().getUniqueId())) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onSwapHandItems(@NotNull PlayerSwapHandItemsEvent event) {
        Player player = event.getPlayer();
        BattleBoxMatch match = matchManager.matchForPlayer(player.getUniqueId()).orElse(null);
        if (match == null) {
            return;
        }
        // Hand swaps are allowed only for non-spectators while the match is ACTIVE; every other
        // case is cancelled.
        if (!match.isSpectating(player.getUniqueId()) && match.state() == MatchState.ACTIVE) {
            return;
        }
        event.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onPlayerAdvancement(@NotNull PlayerAdvancementDoneEvent event) {
        // Advancements (e.g. "Stone Age" when mining stone) normally
        // broadcast a gold chat message to the whole server. Suppress that
        // broadcast for players who are in a match.
        if (matchManager.isInMatch(event.getPlayer().getUniqueId())) {
            // Clears only the broadcast message; the advancement itself is still granted.
            event.message(null);
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onCraftItem(@NotNull CraftItemEvent event) {
        // Players in a match should never be crafting. Block all crafting —
        // including quick moves — so they can't try to make items mid-match.
        if (event.getWhoClicked() instanceof Player player
                && matchManager.isInMatch(player.getUniqueId())) {
            // Applies whatever the match state and whether the player is spectating.
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onInventoryClick(@NotNull InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player player)) {
            return;
        }
        // The top inventory's holder identifies the plugin GUIs, and these checks come before the
        // match lookup, so the GUIs work for players not in a match too.
        org.bukkit.inventory.Inventory top = event.getView().getTopInventory();
        org.bukkit.inventory.InventoryHolder holder = top.getHolder();
        // Spectator teleporter GUI: forward clicks to the GUI handler and
        // cancel everything, so only teleporting ever happens.
        if (holder instanceof io.github.meldevio.battlebox1920.ui.SpectatorTeleporterGui spectatorGui) {
            event.setCancelled(true);
            // All clicks in a GUI view are cancelled, but only clicks inside the GUI's own top
            // inventory are forwarded; clicks in the player's inventory below do nothing.
            if (event.getClickedInventory() != null && event.getClickedInventory().equals(top)) {
                spectatorGui.handleClick(event, player);
            }
            return;
        }
        if (holder instanceof io.github.meldevio.battlebox1920.ui.ArenaSelectorGui arenaGui) {
            event.setCancelled(true);
            if (event.getClickedInventory() != null && event.getClickedInventory().equals(top)) {
                arenaGui.handleClick(event, player);
            }
            return;
        }
        if (holder instanceof io.github.meldevio.battlebox1920.ui.TeamSelectorGui teamGui) {
            event.setCancelled(true);
            if (event.getClickedInventory() != null && event.getClickedInventory().equals(top)) {
                teamGui.handleClick(event, player);
            }
            return;
        }
        if (holder instanceof io.github.meldevio.battlebox1920.ui.StatsGui statsGui) {
            event.setCancelled(true);
            if (event.getClickedInventory() != null && event.getClickedInventory().equals(top)) {
                statsGui.handleClick(event, player);
            }
            return;
        }
        BattleBoxMatch match = matchManager.matchForPlayer(player.getUniqueId()).orElse(null);
        if (match == null) {
            return;
        }

        // Crafting-grid slots are closed to match players in every state.
        if (event.getSlotType() == org.bukkit.event.inventory.InventoryType.SlotType.CRAFTING) {
            event.setCancelled(true);
            return;
        }

        // Catch every way a hotbar item can be pulled out of place:
        //  - left/right click or shift-click on the hotbar slot,
        //  - number-key (hotbar swap) targeting that slot.
        MatchHotbarItemType clickedType = hotbarItems.identify(event.getCurrentItem()).orElse(null);
        // getHotbarButton() is -1 unless a number key was pressed; pressing key 3 gives button 2,
        // so the item in hotbar slot 2 is checked.
        MatchHotbarItemType hotbarSwapType = event.getHotbarButton() >= 0
                ? hotbarItems.identify(player.getInventory().getItem(event.getHotbarButton())).orElse(null)
                : null;
        boolean touchesMatchItem = clickedType != null || hotbarSwapType != null;
        // Outside ACTIVE every click is restricted; during ACTIVE only clicks that would move a
        // hotbar item are.
        boolean restricted = touchesMatchItem || match.state() != MatchState.ACTIVE;
        if (!restricted) {
            return;
        }

        // A holder that is not the player means another container such as a chest; a null holder
        // falls through to full cancellation.
        if (holder != null && !(holder instanceof Player)) {
            // Another container is open: cancel match item manipulation only,
            // leave the rest of the inventory alone.
            if (touchesMatchItem) {
                event.setCancelled(true);
            }
            return;
        }

        event.setCancelled(true);
        // Even though the click is cancelled (so vanilla won't do anything),
        // still treat the player's interaction as a button press on the
        // hotbar item — otherwise open-inventory clicks would never open the
        // team / spectator / kit choosers.
        if (clickedType != null
                && event.getClickedInventory() != null
                && event.getClickedInventory().equals(player.getInventory())) {
            triggerHotbarAction(player, match, clickedType);
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onInventoryDrag(@NotNull InventoryDragEvent event) {
        // Drags while one of the plugin GUIs is open are always cancelled.
        org.bukkit.inventory.InventoryHolder dragHolder = event.getView().getTopInventory().getHolder();
        // Drags in plugin GUIs are cancelled for every player, in a match or not.
        if (dragHolder instanceof io.github.meldevio.battlebox1920.ui.SpectatorTeleporterGui
                || dragHolder instanceof io.github.meldevio.battlebox1920.ui.ArenaSelectorGui
                || dragHolder instanceof io.github.meldevio.battlebox1920.ui.TeamSelectorGui
                || dragHolder instanceof io.github.meldevio.battlebox1920.ui.StatsGui) {
            event.setCancelled(true);
            return;
        }
        if (!(event.getWhoClicked() instanceof Player player)) {
            return;
        }
        // Checked before the match lookup, so dragging a hotbar item is cancelled even for a
        // player not in a match.
        if (hotbarItems.identify(event.getOldCursor()).isPresent()) {
            event.setCancelled(true);
            return;
        }
        BattleBoxMatch match = matchManager.matchForPlayer(player.getUniqueId()).orElse(null);
        // Outside ACTIVE, match players cannot drag anything; during ACTIVE ordinary drags are
        // allowed.
        if (match != null && match.state() != MatchState.ACTIVE) {
            event.setCancelled(true);
        }
    }

    private void triggerHotbarAction(@NotNull Player player, @NotNull BattleBoxMatch match,
                                     @NotNull MatchHotbarItemType type) {
        // Any failure while opening a GUI or leaving is caught here, logged and reported to the
        // player, so it does not propagate out of the event handler.
        try {
            switch (type) {
                case CHOOSE_TEAM -> io.github.meldevio.battlebox1920.ui.TeamSelectorGui.open(player, match);
                case SELECT_KIT -> match.openKitSelector(player);
                case SPECTATE_PLAYER ->
                        io.github.meldevio.battlebox1920.ui.SpectatorTeleporterGui.open(player, match, scheduler);
                case LEAVE_MATCH -> matchManager.leaveMatch(player);
                // Other item types have no action here.
                default -> {
                }
            }
        } catch (Throwable t) {
            ErrorLogger.global().logAndNotify(player, "handling match hotbar item " + type.name(),
                    "An unexpected error occurred handling that item.", t);
        }
    }

    // ------------------------------------------------------------------
    // Helpers
    // ------------------------------------------------------------------

    @Nullable
    private static UUID resolveAttackerUuid(@NotNull EntityDamageEvent event) {
        // The causing entity is checked first, so damage a player set off indirectly is still
        // credited to that player.
        var causing = event.getDamageSource().getCausingEntity();
        if (causing instanceof Player p) {
            return p.getUniqueId();
        }
        // Fallbacks: a player who hit directly, or the player who shot the projectile;
        // environmental and non-player sources give null.
        if (event instanceof EntityDamageByEntityEvent byEntity) {
            Entity damager = byEntity.getDamager();
            if (damager instanceof Player p) {
                return p.getUniqueId();
            }
            if (damager instanceof org.bukkit.entity.Projectile proj
                    && proj.getShooter() instanceof Player shooter) {
                return shooter.getUniqueId();
            }
        }
        return null;
    }

    private static boolean isCenterMaterialBlock(@NotNull Material mat,
                                                 @NotNull io.github.meldevio.battlebox1920.config.CenterMaterialType type) {
        // && binds tighter than ||, so this is WHITE_WOOL, or a team-colour material whose name
        // ends in _WOOL; any team's wool counts, not only an enemy's.
        if (type == io.github.meldevio.battlebox1920.config.CenterMaterialType.WOOL) {
            return mat == Material.WHITE_WOOL
                    || io.github.meldevio.battlebox1920.arena.TeamColor.fromBlockMaterial(mat).isPresent()
                    && mat.name().endsWith("_WOOL");
        }
        // Any center type other than WOOL is treated as concrete by the same rule: WHITE_CONCRETE,
        // or a team-colour material ending in _CONCRETE.
        return mat == Material.WHITE_CONCRETE
                || io.github.meldevio.battlebox1920.arena.TeamColor.fromBlockMaterial(mat).isPresent()
                && mat.name().endsWith("_CONCRETE");
    }
}
