package io.github.meldevio.battlebox1920;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.meldevio.battlebox1920.config.GameModeType;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInPlayer;

/** J1: the start lays the data files and logs the startup line; the stop gives players in a lobby or in setup their own things back, also with a join sign bound. */
class StartStopTest {

    @TempDir
    Path root;

    @Test
    void startsAndStopsRestoringPlayers() throws Exception {
        TestServer test = TestServer.start(root, TestServer.readyArena("alpha", GameModeType.STANDALONE_4V4));
        for (String file : List.of("config.yml", "messages.yml", "scoreboard.yml", "tab.yml", "kits.yml")) {
            assertTrue(Files.exists(root.resolve("plugins/BattleBox1920").resolve(file)), file);
        }
        assertTrue(test.server.takeLog().stream().anyMatch(line -> line.contains("BattleBox1920 v1.0.0 enabled on Paper")
                && line.contains("serverMode=MULTI_ARENA") && line.contains("storage=SQLITE")));

        StandInPlayer alice = test.join("Alice", false);
        alice.getInventory().setItem(4, new ItemStack(Material.GOLDEN_APPLE, 3));
        Location before = alice.getLocation();
        test.command("Alice", "bb join alpha");
        assertEquals(new Location(alice.getWorld(), 100.5, 75, 85.5), alice.getLocation());
        StandInPlayer admin = test.join("Admin", true);
        admin.getInventory().setItem(0, new ItemStack(Material.EMERALD));
        // A join sign makes the stop refresh it, which must not be scheduled while disabling.
        test.run("setblock 5 64 5 OAK_SIGN");
        test.run("sign Admin 5 64 5 [BattleBox]|alpha");
        test.command("Admin", "bb edit alpha");
        assertEquals(GameMode.CREATIVE, admin.getGameMode());

        test.server.stop();
        assertEquals(new ItemStack(Material.GOLDEN_APPLE, 3), alice.getInventory().getItem(4));
        assertEquals(before, alice.getLocation());
        assertEquals(new ItemStack(Material.EMERALD), admin.getInventory().getItem(0));
        assertEquals(GameMode.SURVIVAL, admin.getGameMode());
        assertTrue(test.server.takeLog().contains("[BattleBox1920] BattleBox1920 disabled cleanly."));
    }
}
