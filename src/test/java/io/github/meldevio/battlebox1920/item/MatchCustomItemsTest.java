package io.github.meldevio.battlebox1920.item;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.meldevio.battlebox1920.TestServer;
import io.github.meldevio.battlebox1920.config.CenterMaterialType;
import io.github.meldevio.battlebox1920.config.GameModeType;
import io.github.meldevio.battlebox1920.game.BattleBoxMatch;
import io.github.meldevio.battlebox1920.game.MatchState;

import java.nio.file.Path;
import java.util.List;

import org.bukkit.potion.PotionEffect;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInPlayer;

/** J16: /bb giveitem, then a spark, an orb and a timed orb used in a round, each landing on the right players. */
class MatchCustomItemsTest {

    @TempDir
    Path root;

    @Test
    void sparkOrbAndTimedOrbAffectTheRightPlayers() throws Exception {
        TestServer test = TestServer.start(root, "rules:\n  team-size: 2\n  rounds: 1\nbstats-enabled: false\nupdate-checker:\n  enabled: false\n", TestServer.readyArena("duel", GameModeType.STANDALONE_4V4)
                .withSettings("Duel", GameModeType.STANDALONE_4V4, CenterMaterialType.WOOL, 10, 5, true));
        // Joined in this order Alice and Carol are Red, Bob is Blue.
        StandInPlayer alice = test.join("Alice", true);
        StandInPlayer bob = test.join("Bob", false);
        StandInPlayer carol = test.join("Carol", false);
        for (String name : List.of("Alice", "Bob", "Carol")) {
            test.command(name, "bb join duel");
        }
        alice.takeChat();
        assertEquals(List.of("BattleBox » Unknown custom item NOPE."), test.command("Alice", "bb giveitem NOPE"));
        assertEquals(List.of("BattleBox » Gave 2x Harming Orb"), test.command("Alice", "bb giveitem ORB_HARMING 2"));
        // Outside a running round the orb cannot be thrown.
        test.run("hold Alice 1");
        test.run("use Alice right");
        assertEquals(2, alice.getInventory().getItem(1).getAmount());
        BattleBoxMatch match = test.plugin.getMatchManager().matchForArena("duel").orElseThrow();
        test.command("Alice", "bb forcestart");
        for (int i = 0; i < 300 && match.state() != MatchState.ACTIVE; i++) {
            test.waitTicks(1);
        }
        test.waitTicks(2);
        for (String id : List.of("ORB_HARMING", "TIMED_ORB_HARMING", "SPARK_HEAL", "SPARK_SLOWNESS")) {
            test.command("Alice", "bb giveitem " + id);
        }
        // Alice throws towards +z: Bob stands in the way, her teammate Carol next to him.
        test.run("move Alice 100 64 90");
        test.run("move Bob 100 64 95");
        test.run("move Carol 101 64 96");

        test.run("hold Alice 5");
        test.run("use Alice right");
        test.waitTicks(10);
        assertEquals(14.0, bob.getHealth());
        assertEquals(20.0, carol.getHealth());

        Thread.sleep(200); // the items' shared cooldown is 150 ms of real time
        test.run("hold Alice 6");
        test.run("use Alice right");
        test.waitTicks(30);
        assertEquals(14.0, bob.getHealth());
        test.waitTicks(25);
        assertEquals(2.0, bob.getHealth());
        assertEquals(20.0, carol.getHealth());

        test.run("hit Bob Alice 5");
        Thread.sleep(200);
        test.run("hold Alice 7");
        test.run("use Alice right");
        assertEquals(20.0, alice.getHealth());

        // The slowness spark works by hitting an enemy; a teammate is neither hit nor slowed.
        Thread.sleep(200);
        test.run("hold Alice 8");
        test.run("hit Alice Carol 1");
        assertEquals(List.of(), effects(carol));
        test.run("hit Alice Bob 1");
        assertEquals(List.of("slowness"), effects(bob));
        assertEquals(List.of(), effects(alice));
        assertTrue(alice.getInventory().getItem(8) == null || alice.getInventory().getItem(8).isEmpty());
    }

    private static List<String> effects(StandInPlayer player) {
        return player.getActivePotionEffects().stream().map(PotionEffect::getType).map(t -> t.getKey().getKey()).toList();
    }
}
