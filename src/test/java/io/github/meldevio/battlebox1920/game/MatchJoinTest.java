/*
 * Starts one server with a ready 4v4 "duel", a ready 4x4 "quad" and a disabled "draft", all with
 * team size 1, so duel holds two players and quad four. It checks the lobby state after a join and
 * random joining with a mode filter. It then checks each refusal: already in a match, unknown or
 * disabled arena, unknown mode, full arena, and a player in setup mode.
 */
package io.github.meldevio.battlebox1920.game;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.meldevio.battlebox1920.TestServer;
import io.github.meldevio.battlebox1920.config.GameModeType;

import java.nio.file.Path;
import java.util.List;

import org.bukkit.GameMode;
import org.bukkit.Material;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInPlayer;

/** J10: /bb join into a ready arena's lobby, /bb join random [mode], and the refusals. */
class MatchJoinTest {

    @TempDir
    Path root;

    @Test
    void joinsReadyArenasAndRefusesTheRest() throws Exception {
        // Team size 1: the 4v4 arena holds two players.
        TestServer test = TestServer.start(root, "rules:\n  team-size: 1\nbstats-enabled: false\nupdate-checker:\n  enabled: false\n", TestServer.readyArena("duel", GameModeType.STANDALONE_4V4),
                TestServer.readyArena("quad", GameModeType.ROUND_ROBIN_4X4),
                TestServer.readyArena("draft", GameModeType.STANDALONE_4V4).withEnabled(false));
        StandInPlayer alice = test.join("Alice", false);
        test.join("Bob", false);
        test.join("Carol", false);
        // Dave joins with true so he can enter setup mode at the end.
        test.join("Dave", true);

        assertEquals(List.of("BattleBox » Alice joined the match (1/2)"), test.command("Alice", "bb join duel"));
        test.waitTicks(2);
        // 100.5, 75 is the lobby spawn of the arenas built by readyArena.
        assertEquals(100.5, alice.getLocation().getX());
        assertEquals(75.0, alice.getLocation().getY());
        assertEquals(GameMode.ADVENTURE, alice.getGameMode());
        // Slot 0 holds the team chooser as white wool while no team is picked; slot 8 holds the
        // red bed leave item.
        assertEquals(Material.WHITE_WOOL, alice.getInventory().getItem(0).getType());
        assertEquals(Material.RED_BED, alice.getInventory().getItem(8).getType());
        assertEquals(List.of("Waiting for players... [100%]"), alice.bossBars());

        // The mode filter wins over the fuller 4v4 arena.
        assertEquals(List.of("BattleBox » Bob joined the match (1/4)"), test.command("Bob", "bb join random 4x4"));
        // Bob is already in quad, so any further join is refused.
        assertEquals(List.of("BattleBox » You are already in a match. Use /bb leave first."),
                test.command("Bob", "bb join duel"));
        assertEquals(List.of("BattleBox » Arena nope does not exist or is not ready."), test.command("Carol", "bb join nope"));
        // A disabled arena gets the same reply as an id that does not exist.
        assertEquals(List.of("BattleBox » Arena draft does not exist or is not ready."), test.command("Carol", "bb join draft"));
        assertEquals(List.of("BattleBox » Unknown mode 5v5. Use 4v4 or 4x4."), test.command("Carol", "bb join random 5v5"));

        assertEquals(List.of("BattleBox » Carol joined the match (2/2)"), test.command("Carol", "bb join duel"));
        // Alice, already in duel, receives the same join broadcast.
        assertEquals(List.of("BattleBox » Carol joined the match (2/2)"), alice.takeChat());
        // Dave's join is refused because duel is at 2/2.
        assertEquals(List.of("BattleBox » Arena duel is full or already in game."), test.command("Dave", "bb join duel"));
        test.command("Dave", "bb setup quad");
        assertEquals(List.of("BattleBox » Leave setup mode first with /bb setup exit."), test.command("Dave", "bb join quad"));
        // The refused join left Dave outside every match.
        assertTrue(test.plugin.getMatchManager().matchForPlayer(test.player("Dave").getUniqueId()).isEmpty());
    }
}
