/*
 * Handles the life cycle of lobby join signs through three block events. Writing a sign whose
 * first line is "[BattleBox]" binds it to the arena id on line two; this needs the admin
 * permission. Breaking a bound sign unbinds it, also only for admins. Right-clicking a bound sign
 * joins its arena. Binding state lives in SignManager, so these handlers only check permissions
 * and arguments before delegating.
 */
package io.github.meldevio.battlebox1920.ui;

import io.github.meldevio.battlebox1920.arena.ArenaDefinition;
import io.github.meldevio.battlebox1920.arena.ArenaManager;
import io.github.meldevio.battlebox1920.core.FoliaScheduler;
import io.github.meldevio.battlebox1920.game.BattleBoxMatch;
import io.github.meldevio.battlebox1920.game.MatchManager;
import io.github.meldevio.battlebox1920.setup.SetupMessages;

import java.util.Objects;

import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.block.Block;
import org.bukkit.block.Sign;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.SignChangeEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.jetbrains.annotations.NotNull;

/** Handles bind/unbind and join-on-use for Battle Box lobby join signs. */
public final class SignListener implements Listener {

    /**
     * Strips formatting so the sign text can be compared and used as an id regardless of colours
     * typed on it.
     */
    private static final PlainTextComponentSerializer PLAIN = PlainTextComponentSerializer.plainText();

    private final SignManager signManager;
    private final ArenaManager arenaManager;
    private final MatchManager matchManager;
    private final FoliaScheduler scheduler;

    public SignListener(
            @NotNull SignManager signManager,
            @NotNull ArenaManager arenaManager,
            @NotNull MatchManager matchManager,
            @NotNull FoliaScheduler scheduler) {
        this.signManager = Objects.requireNonNull(signManager, "signManager");
        this.arenaManager = Objects.requireNonNull(arenaManager, "arenaManager");
        this.matchManager = Objects.requireNonNull(matchManager, "matchManager");
        this.scheduler = Objects.requireNonNull(scheduler, "scheduler");
    }

    /**
     * HIGH priority with ignoreCancelled means this runs after lower-priority handlers and is
     * skipped when one of them has already cancelled the edit.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onSignChange(@NotNull SignChangeEvent event) {
        // A missing line counts as empty. The check is trimmed and case-insensitive, so "
        // [battlebox] " also starts the binding.
        String line0 = event.line(0) != null ? PLAIN.serialize(Objects.requireNonNull(event.line(0))).trim() : "";
        if (!line0.equalsIgnoreCase("[BattleBox]")) {
            return;
        }
        Player player = event.getPlayer();
        if (!player.hasPermission("battlebox1920.admin")) {
            // Cancelling keeps the typed text off the sign, so no unbound "[BattleBox]" sign is
            // left behind.
            event.setCancelled(true);
            SetupMessages.send(player, "<red>You need <white>battlebox1920.admin</white> to create Battle Box signs.</red>");
            return;
        }
        String arenaId = event.line(1) != null ? PLAIN.serialize(Objects.requireNonNull(event.line(1))).trim() : "";
        ArenaDefinition arena = arenaManager.find(arenaId).orElse(null);
        if (arena == null) {
            event.setCancelled(true);
            SetupMessages.send(
                    player,
                    "<red>Arena <yellow><id></yellow> not found. Put a valid arena ID on line 2.</red>",
                    Placeholder.unparsed("id", arenaId));
            return;
        }

        Block block = event.getBlock();
        // match is null when the arena has no match yet; SignManager then shows a WAITING status
        // with 0 players.
        BattleBoxMatch match = matchManager.matchForArena(arena.id()).orElse(null);
        // Clamped so a configured team size of 0 or less counts as 1 when computing the capacity
        // shown on the sign.
        int teamSize = Math.max(1, matchManager.configSupplier().get().rules().teamSize());
        // Binding and the confirmation go through the scheduler for the sign's location; bindSign
        // saves the file and then redraws all four lines.
        scheduler.runAtLocation(block.getLocation(), () -> {
            signManager.bindSign(block.getLocation(), arena, match, teamSize);
            SetupMessages.send(
                    player,
                    "<green>Bound lobby join sign to arena <yellow><id></yellow>.</green>",
                    Placeholder.unparsed("id", arena.id()));
        });
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onSignBreak(@NotNull BlockBreakEvent event) {
        Block block = event.getBlock();
        // Breaks of unregistered blocks pass through untouched, so ordinary signs are never
        // affected.
        String arenaId = signManager.findArenaForSign(block.getLocation()).orElse(null);
        if (arenaId == null) {
            return;
        }
        Player player = event.getPlayer();
        if (!player.hasPermission("battlebox1920.admin")) {
            // A refused break is cancelled, so the sign and its binding both stay.
            event.setCancelled(true);
            SetupMessages.send(player, "<red>You do not have permission to break Battle Box join signs.</red>");
            return;
        }
        // Unbinding removes the map entry and rewrites signs.yml.
        signManager.unbindSign(block.getLocation());
        SetupMessages.send(
                player,
                "<yellow>Removed Battle Box join sign for arena <white><id></white>.</yellow>",
                Placeholder.unparsed("id", arenaId));
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onSignInteract(@NotNull PlayerInteractEvent event) {
        // Interact fires once per hand; handling only the main hand keeps one click from joining
        // twice.
        if (event.getHand() != EquipmentSlot.HAND) {
            return;
        }
        if (event.getAction() != Action.RIGHT_CLICK_BLOCK) {
            return;
        }
        Block block = event.getClickedBlock();
        // The block state must still be a sign; a bound location now holding another block is
        // ignored.
        if (block == null || !(block.getState() instanceof Sign)) {
            return;
        }
        String arenaId = signManager.findArenaForSign(block.getLocation()).orElse(null);
        if (arenaId == null) {
            return;
        }
        // Cancelling suppresses the default sign interaction before the join request is sent to
        // MatchManager.
        event.setCancelled(true);
        matchManager.joinArena(event.getPlayer(), arenaId);
    }
}
