/*
 * Runs one duel lobby with team size 1 through the team chooser, the start countdown, its
 * cancellation, leaving by item and by command, and a forced start. In the chooser, slot 12 picks
 * Red and slot 22 goes back to a random team, and a pick of a full team is refused. When Bob
 * leaves during the countdown, it is cancelled. A player who leaves gets back their items,
 * location and survival mode, with no boss bar.
 */
package io.github.meldevio.battlebox1920.game;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.meldevio.battlebox1920.TestServer;
import io.github.meldevio.battlebox1920.config.GameModeType;
import io.github.meldevio.battlebox1920.ui.TeamSelectorGui;

import java.nio.file.Path;
import java.util.List;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInPlayer;

/** J13: the lobby's team chooser, countdown, /bb forcestart, and leaving by item or command. */
class MatchLobbyTest {

    @TempDir
    Path root;

    @Test
    void teamChooserCountdownForceStartAndLeave() throws Exception {
        // Team size 1, so one pick fills a team.
        TestServer test = TestServer.start(root, "rules:\n  team-size: 1\nbstats-enabled: false\nupdate-checker:\n  enabled: false\n", TestServer.readyArena("duel", GameModeType.STANDALONE_4V4));
        StandInPlayer alice = test.join("Alice", true);
        StandInPlayer bob = test.join("Bob", false);
        // Bob's location and emerald before joining are what leaving must restore.
        Location home = bob.getLocation();
        bob.getInventory().setItem(0, new ItemStack(Material.EMERALD));
        test.command("Alice", "bb join duel");
        test.command("Bob", "bb join duel");
        // Join broadcasts are cleared so the next checks see only chooser replies.
        alice.takeChat();

        test.run("use Alice right");
        // The open view's top inventory holder tells which GUI the right-click opened.
        assertInstanceOf(TeamSelectorGui.class, alice.openView().getTopInventory().getHolder());
        test.run("click Alice 12");
        assertEquals(List.of("BattleBox » You joined team Red."), alice.takeChat());
        // The chooser item in slot 0 turns to red wool to show the pick.
        assertEquals(Material.RED_WOOL, alice.getInventory().getItem(0).getType());
        test.run("use Bob right");
        test.run("click Bob 12");
        // With team size 1, Alice alone fills Red.
        assertEquals(List.of("BattleBox » Team Red is full."), bob.takeChat());
        // Alice going back to random frees Red, so Bob's next click on it succeeds.
        test.run("click Alice 22");
        assertEquals(List.of("BattleBox » You will be put on a random team when the match starts."), alice.takeChat());
        assertEquals(Material.WHITE_WOOL, alice.getInventory().getItem(0).getType());
        test.run("click Bob 12");
        assertEquals(List.of("BattleBox » You joined team Red."), bob.takeChat());

        test.waitTicks(20);
        // Twenty ticks into the countdown the title reads 10.
        assertEquals("10", alice.title());
        assertEquals("The match is starting", alice.subtitle());
        test.command("Bob", "bb leave");
        // Bob's leave drops the lobby to one player, which cancels the countdown; Alice sees both
        // lines.
        assertEquals(List.of("BattleBox » Bob left the match.", "BattleBox » Not enough players. The countdown was cancelled."),
                alice.takeChat());
        test.waitTicks(2);
        assertEquals(Material.EMERALD, bob.getInventory().getItem(0).getType());
        assertEquals(home, bob.getLocation());
        assertEquals(GameMode.SURVIVAL, bob.getGameMode());
        assertEquals(List.of(), bob.bossBars());

        // The leave item does what /bb leave does.
        test.run("hold Alice 8");
        test.run("use Alice right");
        test.waitTicks(2);
        assertEquals(home, alice.getLocation());
        assertTrue(test.plugin.getMatchManager().matchForPlayer(alice.getUniqueId()).isEmpty());
        // Once out of every match, forcestart is refused.
        assertEquals(List.of("BattleBox » Join a waiting arena first with /bb join."), test.command("Alice", "bb forcestart"));

        test.command("Alice", "bb join duel");
        test.command("Bob", "bb join duel");
        assertEquals("BattleBox » Force-started Battle Box match!", test.command("Alice", "bb forcestart").getLast());
        test.waitTicks(2);
        // A forced start skips the countdown; two ticks later the match is in KIT_SELECTION.
        assertEquals(MatchState.KIT_SELECTION,
                test.plugin.getMatchManager().matchForArena("duel").orElseThrow().state());
    }
}
