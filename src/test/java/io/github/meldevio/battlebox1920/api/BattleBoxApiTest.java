/*
 * Tests the public API the way another plugin would use it: lookups through the services manager
 * and the provider, its events at a foreign listener, and its removal when the plugin stops. All
 * three tests share one server, its players and the events list, built once in start, and they
 * must run in the given Order. The second test relies on Alice having joined "duel" in the first,
 * and the third stops the server, so nothing can run after it.
 */
package io.github.meldevio.battlebox1920.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.meldevio.battlebox1920.TestServer;
import io.github.meldevio.battlebox1920.api.event.BattleBoxKitSelectEvent;
import io.github.meldevio.battlebox1920.api.event.BattleBoxMatchEndEvent;
import io.github.meldevio.battlebox1920.api.event.BattleBoxMatchStartEvent;
import io.github.meldevio.battlebox1920.api.event.BattleBoxRoundEndEvent;
import io.github.meldevio.battlebox1920.api.event.BattleBoxRoundStartEvent;
import io.github.meldevio.battlebox1920.arena.ArenaDefinition;
import io.github.meldevio.battlebox1920.config.CenterMaterialType;
import io.github.meldevio.battlebox1920.config.GameModeType;
import io.github.meldevio.battlebox1920.item.CustomItemDefinition;
import io.github.meldevio.battlebox1920.item.CustomItemType;
import io.github.meldevio.battlebox1920.item.ItemEffectKind;
import io.github.meldevio.battlebox1920.item.TargetFilter;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.Material;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInPlayer;

/** J27: the API through the provider and the services manager, and its events at another plugin's listener. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class BattleBoxApiTest {

    @TempDir
    static Path root;
    static TestServer test;
    static StandInPlayer alice;
    static StandInPlayer bob;
    /**
     * Filled only by OtherPlugin, in firing order; the second test compares the whole list, so
     * only events after the listener is registered appear.
     */
    static final List<String> events = new ArrayList<>();

    /** The other plugin's listener: notes each event and vetoes every pick of the medic kit. */
    public static final class OtherPlugin implements Listener {
        @EventHandler
        public void onMatchStart(BattleBoxMatchStartEvent e) {
            events.add("match start " + e.getArena().id() + " " + names(e.getParticipants()) + " " + e.getGameMode());
        }

        @EventHandler
        public void onKit(BattleBoxKitSelectEvent e) {
            // Only the medic kit is vetoed, but the pick is still recorded on the next line, which
            // is why "kit Bob BLUE medic" appears in the expected list.
            e.setCancelled(e.getKitId().equals("medic"));
            events.add("kit " + e.getPlayer().getName() + " " + e.getTeam() + " " + e.getKitId());
        }

        @EventHandler
        public void onRoundStart(BattleBoxRoundStartEvent e) {
            events.add("round start " + e.getRoundNumber() + "/" + e.getTotalRounds());
        }

        @EventHandler
        public void onRoundEnd(BattleBoxRoundEndEvent e) {
            events.add("round end " + e.getRoundNumber() + " " + e.getWinningTeam() + " " + e.getTeamOutcomes() + " " + e.isFullCapture());
        }

        @EventHandler
        public void onMatchEnd(BattleBoxMatchEndEvent e) {
            // A TreeMap orders the entries by name, so the printed map has a fixed order, such as
            // {Alice=175, Bob=0}.
            Map<String, Integer> scores = new TreeMap<>();
            e.getFinalPlayerScores().forEach((id, points) -> scores.put(Bukkit.getOfflinePlayer(id).getName(), points));
            events.add("match end " + e.getWinningTeam() + " " + scores);
        }
    }

    @BeforeAll
    static void start() throws Exception {
        // The settings give the arena the display name "Duel" that the first test checks. Carol
        // joins the server but never a match, so her match lookup is empty.
        test = TestServer.start(root, TestServer.readyArena("duel", GameModeType.STANDALONE_4V4)
                .withSettings("Duel", GameModeType.STANDALONE_4V4, CenterMaterialType.WOOL, 30, 3, true));
        alice = test.join("Alice", true);
        bob = test.join("Bob", false);
        test.join("Carol", false);
    }

    @Test
    @Order(1)
    void answersForArenasPlayersKitsAndItems() throws Exception {
        BattleBoxAPI api = Bukkit.getServer().getServicesManager().load(BattleBoxAPI.class);
        assertSame(BattleBoxAPIProvider.get(), api);
        assertEquals(List.of("duel"), api.getArenas().stream().map(ArenaDefinition::id).toList());
        assertEquals("Duel", api.getArena("duel").orElseThrow().displayName());
        assertTrue(api.getArena("nowhere").isEmpty());

        test.command("Alice", "bb join duel");
        assertEquals("duel", api.getPlayerMatch(alice.getUniqueId()).orElseThrow().arena().id());
        assertTrue(api.getPlayerMatch(test.player("Carol").getUniqueId()).isEmpty());
        assertEquals(4, api.getKit("archer").orElseThrow().items().size());
        assertTrue(api.getKit("nosuchkit").isEmpty());
        // The id is passed with spaces and in lower case, yet the strategy with id "IN_PLACE" is
        // expected back.
        assertEquals("IN_PLACE", api.getArenaResetStrategy(" in_place ").orElseThrow().id());
        assertEquals("Alice", api.getStatsRepository().findByUuid(alice.getUniqueId()).get(5, TimeUnit.SECONDS)
                .orElseThrow().lastKnownName());

        api.registerCustomItem(new CustomItemDefinition("SPARK_JUMP", CustomItemType.SPARK, Material.LIME_DYE,
                "<green>Jump Spark</green>", "Grants Jump Boost II.", ItemEffectKind.POTION_EFFECT, "jump_boost", 1, 100,
                0, 0, 0, TargetFilter.ALLIES_ONLY, false, Color.fromRGB(0x55FF55)));
        assertEquals(List.of("BattleBox » Gave 1x Jump Spark"), test.command("Alice", "bb giveitem SPARK_JUMP"));
        assertEquals(Material.LIME_DYE, alice.getInventory().getItem(1).getType());
    }

    @Test
    @Order(2)
    void eventsReachAnotherPluginWhichCanVetoAPick() {
        // Registered under the console example's plugin so the listener belongs to another plugin;
        // registering only now keeps the first test's activity out of events.
        Bukkit.getPluginManager().registerEvents(new OtherPlugin(), Bukkit.getPluginManager().getPlugin("ConsoleExample"));
        test.command("Bob", "bb join duel");
        test.command("Alice", "bb forcestart");
        test.waitTicks(40);
        var kits = BattleBoxAPIProvider.get().getPlayerMatch(bob.getUniqueId()).orElseThrow().kitTracker();
        var before = kits.getSelectedKitId(bob.getUniqueId());
        // Bob's click is the medic pick that OtherPlugin cancels, so his selected kit must stay as
        // it was.
        test.run("click Bob 28");
        assertEquals(before, kits.getSelectedKitId(bob.getUniqueId()));
        // Alice's click picks archer, as the expected event list shows.
        test.run("click Alice 10");
        test.waitTicks(80);
        test.run("hit Alice Bob 100");
        test.run("hold Alice 2");
        // The loop fills the 3x3 centre at y 64 with red wool: i / 3 steps x and i % 3 steps z, so
        // i = 5 places at (100, 64, 101). This gives the full capture reported as true in the
        // round end.
        test.run("move Alice 100 65 97");
        for (int i = 0; i < 9; i++) {
            test.run("place Alice " + (99 + i / 3) + " 64 " + (99 + i % 3) + " RED_WOOL");
        }
        test.waitTicks(400);
        // Participants come through names(), which sorts them, so the order of the match start
        // line does not depend on the collection.
        assertEquals(List.of("match start duel [Alice, Bob] STANDALONE_4V4", "kit Bob BLUE medic", "kit Alice RED archer",
                "round start 1/1", "round end 1 RED {RED=WIN, BLUE=LOSS} true", "match end RED {Alice=175, Bob=0}"), events);
        assertTrue(bob.takeChat().stream().noneMatch(line -> line.contains("Kit selected")));
    }

    @Test
    @Order(3)
    void isWithdrawnWhenThePluginStops() {
        test.server.stop();
        // Once the plugin stops, the API is gone from both the provider and the services manager.
        assertTrue(BattleBoxAPIProvider.find().isEmpty());
        assertNull(Bukkit.getServer().getServicesManager().load(BattleBoxAPI.class));
    }

    static String names(Collection<UUID> ids) {
        // Sorting the names makes the text stable however the participant collection is ordered.
        return ids.stream().map(id -> Bukkit.getOfflinePlayer(id).getName()).sorted().toList().toString();
    }
}
