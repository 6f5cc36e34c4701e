/*
 * The spectator teleporter behind the SPECTATE_PLAYER hotbar item. It lists the match's living,
 * connected players as heads named in their team colour; a click teleports the spectator to the
 * chosen player. The target's location is read on the target's own entity thread through the
 * FoliaScheduler and the spectator is then moved with teleportAsync. The menu is its own
 * InventoryHolder, so MatchListener routes its clicks here after cancelling them.
 */
package io.github.meldevio.battlebox1920.ui;

import io.github.meldevio.battlebox1920.arena.TeamColor;
import io.github.meldevio.battlebox1920.core.ErrorLogger;
import io.github.meldevio.battlebox1920.core.FoliaScheduler;
import io.github.meldevio.battlebox1920.game.BattleBoxMatch;
import io.github.meldevio.battlebox1920.game.MatchPlayerState;
import io.github.meldevio.battlebox1920.setup.SetupMessages;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;
import org.jetbrains.annotations.NotNull;

/**
 * Menu of living players a spectator can teleport to.
 */
public final class SpectatorTeleporterGui implements InventoryHolder {

    private static final int COLUMNS = 9;
    private static final int MAX_ROWS = 6;
    /** Where the "nobody left" notice goes when there is no one to spectate. */
    private static final int EMPTY_NOTICE_SLOT = 4;

    private final Inventory inventory;
    private final Player viewer;
    private final BattleBoxMatch match;
    private final FoliaScheduler scheduler;
    /** Filled by refresh: head slot to the player it shows. */
    private final Map<Integer, UUID> slotToTarget = new HashMap<>();

    private SpectatorTeleporterGui(@NotNull Player viewer, @NotNull BattleBoxMatch match,
                                   @NotNull FoliaScheduler scheduler) {
        this.viewer = Objects.requireNonNull(viewer, "viewer");
        this.match = Objects.requireNonNull(match, "match");
        this.scheduler = Objects.requireNonNull(scheduler, "scheduler");
        // One row per nine players, between 1 and 6 rows; players past the 54th are not shown.
        int rows = Math.min(MAX_ROWS, Math.max(1, (targets().size() + COLUMNS - 1) / COLUMNS));
        this.inventory = Bukkit.createInventory(this, rows * COLUMNS,
                SetupMessages.parse("<aqua><bold>Spectate Player</bold></aqua>"));
        refresh();
    }

    public static void open(@NotNull Player player, @NotNull BattleBoxMatch match, @NotNull FoliaScheduler scheduler) {
        SpectatorTeleporterGui gui = new SpectatorTeleporterGui(player, match, scheduler);
        player.openInventory(gui.inventory);
    }

    @Override
    public @NotNull Inventory getInventory() {
        return inventory;
    }

    public void handleClick(@NotNull InventoryClickEvent event, @NotNull Player player) {
        UUID targetId = slotToTarget.get(event.getRawSlot());
        if (targetId == null) {
            return;
        }
        // A player revived for the next round is no longer a spectator and may not teleport.
        if (!match.isSpectating(player.getUniqueId())) {
            player.closeInventory();
            return;
        }
        Player target = Bukkit.getPlayer(targetId);
        boolean stillAlive = match.alivePlayers().stream().anyMatch(state -> state.uuid().equals(targetId));
        if (!stillAlive || target == null || !target.isOnline()) {
            // The shown player died or left since the menu was drawn: show the current list.
            refresh();
            return;
        }
        player.closeInventory();
        // The target's location belongs to the target's region, so it is read on its thread.
        scheduler.runForEntity(target, () -> {
            if (!target.isOnline() || !player.isOnline()) {
                return;
            }
            Location location = target.getLocation();
            ErrorLogger.global().handleFuture(player.teleportAsync(location),
                    "teleporting spectator " + player.getName() + " to " + target.getName());
        }, null);
    }

    private void refresh() {
        inventory.clear();
        slotToTarget.clear();
        List<MatchPlayerState> targets = targets();
        if (targets.isEmpty()) {
            inventory.setItem(EMPTY_NOTICE_SLOT, buildEmptyNotice());
            return;
        }
        int shown = Math.min(targets.size(), inventory.getSize());
        for (int slot = 0; slot < shown; slot++) {
            MatchPlayerState target = targets.get(slot);
            inventory.setItem(slot, buildHead(target));
            slotToTarget.put(slot, target.uuid());
        }
    }

    /** The living, connected players other than the viewer. */
    private @NotNull List<MatchPlayerState> targets() {
        return match.alivePlayers().stream()
                .filter(state -> !state.uuid().equals(viewer.getUniqueId()))
                .toList();
    }

    private static @NotNull ItemStack buildHead(@NotNull MatchPlayerState target) {
        TeamColor team = target.team();
        // A player without a team is shown in gray.
        String color = team != null ? "<color:" + team.textColor().asHexString() + ">" : "<color:gray>";
        ItemStack head = new ItemStack(Material.PLAYER_HEAD);
        ItemMeta meta = head.getItemMeta();
        if (meta instanceof SkullMeta skull) {
            Player online = Bukkit.getPlayer(target.uuid());
            skull.setOwningPlayer(online != null ? online : Bukkit.getOfflinePlayer(target.uuid()));
        }
        meta.displayName(SetupMessages.guiText(color + "<bold><name></bold></color>",
                Placeholder.unparsed("name", target.name())));
        meta.lore(List.of(
                SetupMessages.guiText("<gray>Team:</gray> " + color + (team != null ? team.displayName() : "None") + "</color>"),
                Component.empty(),
                SetupMessages.guiText("<yellow>Click to teleport</yellow>")));
        head.setItemMeta(meta);
        return head;
    }

    private static @NotNull ItemStack buildEmptyNotice() {
        ItemStack stack = new ItemStack(Material.BARRIER);
        ItemMeta meta = stack.getItemMeta();
        meta.displayName(SetupMessages.guiText("<gray>No players left to spectate</gray>"));
        stack.setItemMeta(meta);
        return stack;
    }
}
