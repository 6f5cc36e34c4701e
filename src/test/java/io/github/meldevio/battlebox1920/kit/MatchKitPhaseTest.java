/*
 * Drives one round's kit phase on a two-team arena: four players join, a listener that cancels
 * Bob's picks is registered, and a forced start opens the kit selector for everyone. Clicks, a
 * duplicate pick, reopening the selector, a leave and the wait for ACTIVE are then checked in that
 * order. The assertions after the round starts read the hotbars and armour handed out, so the
 * picks made earlier decide what they expect.
 */
package io.github.meldevio.battlebox1920.kit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;

import io.github.meldevio.battlebox1920.TestServer;
import io.github.meldevio.battlebox1920.api.event.BattleBoxKitSelectEvent;
import io.github.meldevio.battlebox1920.arena.TeamColor;
import io.github.meldevio.battlebox1920.config.CenterMaterialType;
import io.github.meldevio.battlebox1920.config.GameModeType;
import io.github.meldevio.battlebox1920.game.MatchState;

import java.nio.file.Path;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.LeatherArmorMeta;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInItemMeta;
import standin.StandInPlayer;

/** J14: the kit phase of a round on a two-team arena with the bundled kits.yml. */
class MatchKitPhaseTest {

    /**
     * The same refusal answers /bb kit both before the forced start and once the round is ACTIVE.
     */
    private static final String REFUSED = "BattleBox » You can only pick a kit before the round starts.";

    @TempDir
    Path root;

    /** Another plugin that vetoes every pick of Bob's. */
    public static final class VetoBob implements Listener {
        /**
         * Decides by name alone; for every other player it writes false rather than leaving the
         * flag as it was.
         */
        @EventHandler
        public void onPick(BattleBoxKitSelectEvent event) {
            event.setCancelled(event.getPlayer().getName().equals("Bob"));
        }
    }

    @Test
    void pickRefuseDefaultAndLoadout() throws Exception {
        TestServer test = TestServer.start(root, "rules:\n  team-size: 2\n  rounds: 1\nbstats-enabled: false\nupdate-checker:\n  enabled: false\n", TestServer.readyArena("duel", GameModeType.STANDALONE_4V4)
                .withSettings("Duel", GameModeType.STANDALONE_4V4, CenterMaterialType.WOOL, 10, 5, true));
        // Joined in this order the teams are Red: Alice, Carol and Blue: Bob, Dave.
        List<StandInPlayer> players = List.of(test.join("Alice", true), test.join("Bob", false),
                test.join("Carol", false), test.join("Dave", false));
        StandInPlayer alice = players.get(0);
        StandInPlayer bob = players.get(1);
        StandInPlayer carol = players.get(2);
        players.forEach(p -> test.command(p.getName(), "bb join duel"));
        // Empties Bob's chat before his first /bb kit.
        bob.takeChat();
        assertEquals(List.of(REFUSED), test.command("Bob", "bb kit"));
        // Registered only after the pre-start refusal, so the veto first matters for Bob's click
        // in the kit phase.
        Bukkit.getPluginManager().registerEvents(new VetoBob(), test.plugin);

        test.command("Alice", "bb forcestart");
        // The match is expected to be in KIT_SELECTION three ticks after the forced start; nothing
        // retries this check.
        test.waitTicks(3);
        var match = test.plugin.getMatchManager().matchForArena("duel").orElseThrow();
        assertEquals(MatchState.KIT_SELECTION, match.state());
        players.forEach(p -> assertInstanceOf(KitSelectorGui.class, p.openView().getTopInventory().getHolder()));
        // Drains the phase-start messages so each click below is compared against its own reply
        // alone.
        players.forEach(StandInPlayer::takeChat);

        test.run("click Alice 19");
        assertEquals(List.of("BattleBox » Kit selected: Crossbowman"), alice.takeChat());
        // Carol is on Alice's team and clicks the slot that gave Alice the Crossbowman, so her
        // pick is refused as taken within the team.
        test.run("click Carol 19");
        assertEquals(List.of("BattleBox » A teammate already took that kit. Pick another one."), carol.takeChat());
        // Bob's click fires the select event, which VetoBob cancels, so no confirmation reaches
        // his chat.
        test.run("click Bob 28");
        assertEquals(List.of(), bob.takeChat());
        // The kit item opens the selector again once it is closed.
        alice.closeInventory();
        // Right-clicking with the held kit item after the close must open a KitSelectorGui again.
        test.run("use Alice right");
        assertInstanceOf(KitSelectorGui.class, alice.openView().getTopInventory().getHolder());
        // Leaving in the kit phase closes the selector, which the teleport home keeps open.
        test.command("Carol", "bb leave");
        assertNull(carol.openView());

        // Waits up to 140 ticks, one at a time, for the kit phase to end; the next line fails if
        // it never does.
        for (int i = 0; i < 140 && match.state() != MatchState.ACTIVE; i++) {
            test.waitTicks(1);
        }
        assertEquals(MatchState.ACTIVE, match.state());
        alice.takeChat();
        assertEquals(List.of(REFUSED), test.command("Alice", "bb kit"));
        assertNull(alice.openView());
        // Team armour, base weapon (the crossbow kit has no sword), tool, centre blocks, then the kit items.
        assertEquals(List.of(Material.STONE_SWORD, Material.SHEARS, Material.RED_WOOL, Material.CROSSBOW,
                Material.ARROW, Material.SNOWBALL, Material.COOKED_BEEF), hotbar(alice));
        // Reads slot 2 by its index, unlike the gap-skipping hotbar list above.
        assertEquals(64, alice.getInventory().getItem(2).getAmount());
        // Maps each enchantment on slot 1's item to its plain key string, so the result compares
        // to {efficiency=2} without the namespace.
        assertEquals(java.util.Map.of("efficiency", 2), ((StandInItemMeta) alice.getInventory().getItem(1).getItemMeta())
                .getEnchants().entrySet().stream().collect(java.util.stream.Collectors.toMap(e -> e.getKey().getKey().getKey(), java.util.Map.Entry::getValue)));
        // Every armour piece must be leather dyed with the red team's dust colour.
        for (ItemStack piece : alice.getInventory().getArmorContents()) {
            assertEquals(TeamColor.RED.dustColor(), ((LeatherArmorMeta) piece.getItemMeta()).getColor());
        }
        // Dave picked nothing and got his team's default; Bob's pick was vetoed.
        assertEquals(List.of(Material.SHEARS, Material.BLUE_WOOL, Material.IRON_SWORD, Material.SHIELD,
                Material.COOKED_BEEF), hotbar(bob));
        // players.get(3) is Dave, who never clicked a kit, so the bow in his slot 3 comes from his
        // team's default.
        assertEquals(Material.BOW, players.get(3).getInventory().getItem(3).getType());
    }

    /**
     * Lists the types of slots 0 to 8 in order and drops null and empty slots, so gaps vanish:
     * sword, empty, shears reads [STONE_SWORD, SHEARS].
     */
    private static List<Material> hotbar(StandInPlayer player) {
        return java.util.stream.IntStream.range(0, 9).mapToObj(player.getInventory()::getItem)
                .filter(item -> item != null && !item.isEmpty()).map(ItemStack::getType).toList();
    }
}
