/*
 * The lobby team chooser behind the CHOOSE_TEAM hotbar item. One wool entry per team the arena's
 * mode plays, with its member count out of the team size and the members' names, plus a "random"
 * entry that drops the viewer's choice so the teams are filled at match start. The menu is its own
 * InventoryHolder, so MatchListener routes its clicks here. Picks go through BattleBoxMatch, which
 * also updates the hotbar team item and the HUD; every open chooser of the same match is then
 * redrawn so all counts stay current.
 */
package io.github.meldevio.battlebox1920.ui;

import io.github.meldevio.battlebox1920.arena.TeamColor;
import io.github.meldevio.battlebox1920.config.MessageManager;
import io.github.meldevio.battlebox1920.game.BattleBoxMatch;
import io.github.meldevio.battlebox1920.game.MatchPlayerState;
import io.github.meldevio.battlebox1920.game.MatchState;
import io.github.meldevio.battlebox1920.game.TeamRoster;
import io.github.meldevio.battlebox1920.setup.SetupMessages;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.jetbrains.annotations.NotNull;

/**
 * Lobby menu for picking a team, or "random".
 */
public final class TeamSelectorGui implements InventoryHolder {

    /**
     * Three rows: the teams spread over the middle row, every second slot, and the random entry
     * in the centre of the bottom row.
     */
    private static final int SIZE = 27;
    private static final int TEAM_ROW_START = 9;
    private static final int RANDOM_SLOT = 22;

    private final Inventory inventory;
    private final Player viewer;
    private final BattleBoxMatch match;
    /** Filled by refresh; slots without an entry (and the random slot) are not teams. */
    private final Map<Integer, TeamColor> slotToTeam = new HashMap<>();

    private TeamSelectorGui(@NotNull Player viewer, @NotNull BattleBoxMatch match) {
        this.viewer = Objects.requireNonNull(viewer, "viewer");
        this.match = Objects.requireNonNull(match, "match");
        this.inventory = Bukkit.createInventory(this, SIZE,
                SetupMessages.parse("<gold><bold>Choose Team</bold></gold>"));
        refresh();
    }

    /**
     * Teams can only be picked in WAITING and STARTING; at any other time the player gets the
     * "unavailable" message instead of the menu.
     */
    public static void open(@NotNull Player player, @NotNull BattleBoxMatch match) {
        if (!isLobby(match)) {
            MessageManager.global().send(player, "match.team-unavailable");
            return;
        }
        TeamSelectorGui gui = new TeamSelectorGui(player, match);
        player.openInventory(gui.inventory);
    }

    @Override
    public @NotNull Inventory getInventory() {
        return inventory;
    }

    public void handleClick(@NotNull InventoryClickEvent event, @NotNull Player player) {
        int slot = event.getRawSlot();
        if (slot == RANDOM_SLOT) {
            handleRandomClick(player);
            return;
        }
        TeamColor team = slotToTeam.get(slot);
        if (team == null) {
            return;
        }

        TeamRoster.LobbyTeamResult result = match.selectLobbyTeam(player, team);
        TagResolver teamTags = teamResolver(team);
        switch (result) {
            case JOINED -> {
                player.playSound(player.getLocation(), Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 0.9f, 1.3f);
                MessageManager.global().send(player, "match.team-joined", teamTags);
                refreshAllViewers(match);
            }
            case ALREADY_ON_TEAM -> MessageManager.global().send(player, "match.team-already-joined", teamTags);
            case TEAM_FULL -> {
                player.playSound(player.getLocation(), Sound.BLOCK_NOTE_BLOCK_BASS, 0.9f, 0.8f);
                MessageManager.global().send(player, "match.team-full", teamTags);
                // Shows the count that made the team full.
                refresh();
            }
            case INVALID_TEAM -> {
                // The lobby is over, or the player is no longer in this match.
                player.closeInventory();
                MessageManager.global().send(player, "match.team-unavailable");
            }
            default -> {
            }
        }
    }

    /**
     * Drops the viewer's team. False from clearLobbyTeam means either no team was set (already
     * random, which is still confirmed) or the lobby is over.
     */
    private void handleRandomClick(@NotNull Player player) {
        if (match.clearLobbyTeam(player)) {
            player.playSound(player.getLocation(), Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 0.9f, 1.3f);
            MessageManager.global().send(player, "match.team-random");
            refreshAllViewers(match);
            return;
        }
        if (!isLobby(match) || match.playerState(player.getUniqueId()).isEmpty()) {
            player.closeInventory();
            MessageManager.global().send(player, "match.team-unavailable");
            return;
        }
        MessageManager.global().send(player, "match.team-random");
    }

    /**
     * Rebuilds every entry from the match's current roster, from the viewer's perspective.
     */
    private void refresh() {
        inventory.clear();
        slotToTeam.clear();

        List<TeamColor> teams = TeamColor.requiredTeams(match.arena().gameMode());
        int maxTeamSize = match.maxTeamSize();
        TeamColor viewerTeam = match.lobbyTeamOf(viewer.getUniqueId());
        // Centres the entries: 2 teams land on slots 12 and 14, 4 teams on 10, 12, 14 and 16.
        int firstSlot = TEAM_ROW_START + (9 - (teams.size() * 2 - 1)) / 2;
        for (int i = 0; i < teams.size(); i++) {
            TeamColor team = teams.get(i);
            int slot = firstSlot + i * 2;
            inventory.setItem(slot, buildTeamItem(team, match.teamMembers(team), maxTeamSize, team == viewerTeam));
            slotToTeam.put(slot, team);
        }
        inventory.setItem(RANDOM_SLOT, buildRandomItem(viewerTeam == null));
    }

    private @NotNull ItemStack buildTeamItem(@NotNull TeamColor team, @NotNull List<UUID> members,
                                             int maxTeamSize, boolean isViewerTeam) {
        ItemStack stack = new ItemStack(team.woolMaterial());
        ItemMeta meta = stack.getItemMeta();
        String color = "<color:" + team.textColor().asHexString() + ">";
        meta.displayName(SetupMessages.guiText(color + "<bold>Team " + team.displayName() + "</bold></color>"));

        List<Component> lore = new ArrayList<>();
        lore.add(SetupMessages.guiText("<gray>Players:</gray> <white>" + members.size() + "/" + maxTeamSize + "</white>"));
        for (UUID member : members) {
            lore.add(SetupMessages.guiText("<dark_gray>-</dark_gray> " + color + "<name></color>",
                    Placeholder.unparsed("name", memberName(member))));
        }
        lore.add(Component.empty());
        if (isViewerTeam) {
            lore.add(SetupMessages.guiText("<green><bold>Your team</bold></green>"));
            meta.setEnchantmentGlintOverride(true);
        } else if (members.size() >= maxTeamSize) {
            lore.add(SetupMessages.guiText("<red><bold>Full</bold></red>"));
        } else {
            lore.add(SetupMessages.guiText("<yellow>Click to join</yellow>"));
        }
        meta.lore(lore);
        stack.setItemMeta(meta);
        return stack;
    }

    private static @NotNull ItemStack buildRandomItem(boolean selected) {
        ItemStack stack = new ItemStack(Material.NETHER_STAR);
        ItemMeta meta = stack.getItemMeta();
        meta.displayName(SetupMessages.guiText("<white><bold>Random Team</bold></white>"));
        List<Component> lore = new ArrayList<>();
        lore.add(SetupMessages.guiText("<gray>You are put on a team when the match starts</gray>"));
        lore.add(Component.empty());
        lore.add(selected
                ? SetupMessages.guiText("<green><bold>Selected</bold></green>")
                : SetupMessages.guiText("<yellow>Click to select</yellow>"));
        meta.lore(lore);
        stack.setItemMeta(meta);
        return stack;
    }

    /**
     * The name the match knows for the member, then the server's name for the UUID, then "?".
     */
    private @NotNull String memberName(@NotNull UUID member) {
        return match.playerState(member)
                .map(MatchPlayerState::name)
                .orElseGet(() -> {
                    String name = Bukkit.getOfflinePlayer(member).getName();
                    return name != null ? name : "?";
                });
    }

    /** {@code <team_color>} is an opening colour tag (close it with {@code </color>}). */
    private static @NotNull TagResolver teamResolver(@NotNull TeamColor team) {
        return TagResolver.resolver(
                Placeholder.parsed("team_color", "<color:" + team.textColor().asHexString() + ">"),
                Placeholder.unparsed("team", team.displayName()));
    }

    private static boolean isLobby(@NotNull BattleBoxMatch match) {
        MatchState state = match.state();
        return state == MatchState.WAITING || state == MatchState.STARTING;
    }

    /**
     * Redraws every open chooser of the given match, so other players see the new counts.
     */
    private static void refreshAllViewers(@NotNull BattleBoxMatch match) {
        for (Player online : Bukkit.getOnlinePlayers()) {
            if (online.getOpenInventory().getTopInventory().getHolder() instanceof TeamSelectorGui openGui
                    && openGui.match == match) {
                openGui.refresh();
            }
        }
    }
}
