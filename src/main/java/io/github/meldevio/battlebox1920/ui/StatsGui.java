/*
 * Read-only menu for /bb stats. It shows one player's head carrying the same lines that the chat
 * version in BattleBoxCommand.sendFormattedStats sends, taken from the same command.stats-* message
 * keys, so both layouts follow messages.yml. The menu is its own InventoryHolder, so MatchListener
 * recognises it and cancels every click and drag in it.
 */
package io.github.meldevio.battlebox1920.ui;

import io.github.meldevio.battlebox1920.config.MessageManager;
import io.github.meldevio.battlebox1920.setup.SetupMessages;
import io.github.meldevio.battlebox1920.storage.PlayerStats;

import java.util.List;
import java.util.Objects;

import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.SkullMeta;
import org.jetbrains.annotations.NotNull;

/**
 * Menu showing one player's stored stats on that player's head.
 */
public final class StatsGui implements InventoryHolder {

    /** Middle slot of the 27-slot menu. */
    private static final int HEAD_SLOT = 13;

    private final Inventory inventory;

    private StatsGui(@NotNull PlayerStats stats) {
        Objects.requireNonNull(stats, "stats");
        this.inventory = Bukkit.createInventory(this, 27,
                SetupMessages.parse("<gold><bold>Stats</bold></gold> <dark_gray>(<player>)</dark_gray>",
                        Placeholder.unparsed("player", stats.lastKnownName())));
        inventory.setItem(HEAD_SLOT, buildHead(stats));
    }

    public static void open(@NotNull Player viewer, @NotNull PlayerStats stats) {
        StatsGui gui = new StatsGui(stats);
        viewer.openInventory(gui.inventory);
    }

    @Override
    public @NotNull Inventory getInventory() {
        return inventory;
    }

    public void handleClick(@NotNull InventoryClickEvent event, @NotNull Player player) {
        // Read-only: MatchListener has already cancelled the click, and nothing here reacts to it.
    }

    private static @NotNull ItemStack buildHead(@NotNull PlayerStats stats) {
        ItemStack head = new ItemStack(Material.PLAYER_HEAD);
        // When the meta is not a SkullMeta, the plain head is returned without a name or lore.
        if (!(head.getItemMeta() instanceof SkullMeta meta)) {
            return head;
        }
        meta.setOwningPlayer(Bukkit.getOfflinePlayer(stats.uuid()));
        MessageManager msgs = MessageManager.global();
        // The texts are the chat keys read raw, so the prefix of the chat header is left out.
        meta.displayName(SetupMessages.guiText(msgs.raw("command.stats-header"),
                Placeholder.unparsed("player", stats.lastKnownName())));
        // A null or blank favourite kit is shown as "None", as in the chat version.
        String fav = stats.favoriteKit() == null || stats.favoriteKit().isBlank() ? "None" : stats.favoriteKit();
        meta.lore(List.of(
                SetupMessages.guiText(msgs.raw("command.stats-points"),
                        Placeholder.unparsed("points", String.valueOf(stats.points())),
                        Placeholder.unparsed("wins", String.valueOf(stats.matchWins())),
                        Placeholder.unparsed("matches", String.valueOf(stats.matchesPlayed()))),
                SetupMessages.guiText(msgs.raw("command.stats-kd"),
                        Placeholder.unparsed("kills", String.valueOf(stats.kills())),
                        Placeholder.unparsed("deaths", String.valueOf(stats.deaths())),
                        Placeholder.unparsed("round_wins", String.valueOf(stats.roundWins())),
                        Placeholder.unparsed("round_losses", String.valueOf(stats.roundLosses())),
                        Placeholder.unparsed("round_draws", String.valueOf(stats.roundDraws()))),
                SetupMessages.guiText(msgs.raw("command.stats-center-kit"),
                        Placeholder.unparsed("wool", String.valueOf(stats.woolPlaced())),
                        Placeholder.unparsed("kit", fav))));
        head.setItemMeta(meta);
        return head;
    }
}
