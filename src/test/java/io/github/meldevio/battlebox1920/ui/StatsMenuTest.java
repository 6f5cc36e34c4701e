/*
 * Plays one short match once for the whole class, then checks what it recorded through the stats
 * menu, player chat, the console and the top list. The setup writes a config with a single round
 * before the server starts. It then has Alice and Bob join the arena while Carol only joins the
 * server, forces the start, lets Alice hit Bob for 100 and waits out the round. Three helpers read
 * replies in the three ways used: statsMenu reads the opened inventory, chat collects a player's
 * new messages and console returns the console output from the header on.
 */
package io.github.meldevio.battlebox1920.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.meldevio.battlebox1920.TestServer;
import io.github.meldevio.battlebox1920.config.CenterMaterialType;
import io.github.meldevio.battlebox1920.config.GameModeType;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.inventory.InventoryView;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInInventoryView;
import standin.StandInItemMeta;

/**
 * J23 /bb stats and J24 /bb top, read after a real one-round match (10 s round) in which Alice
 * killed Bob and the round ran out as a draw: Alice 15 + 60 points, Bob 60.
 */
class StatsMenuTest {

    @TempDir
    static Path root;
    /**
     * Shared by the three tests, which set no order among themselves.
     */
    static TestServer test;

    @BeforeAll
    static void playShortMatch() throws Exception {
        Path data = Files.createDirectories(root.resolve("plugins/BattleBox1920"));
        try (InputStream bundled = StatsMenuTest.class.getResourceAsStream("/config.yml")) {
            String config = new String(bundled.readAllBytes(), StandardCharsets.UTF_8);
            // The bundled config is copied with its rounds: 3 line turned into rounds: 1, before
            // the server starts and loads it. replace matches only that exact two-space-indented
            // line; if the line is absent, the file is written unchanged.
            Files.writeString(data.resolve("config.yml"), config.replace("\n  rounds: 3\n", "\n  rounds: 1\n"));
        }
        test = TestServer.start(root, TestServer.readyArena("alpha", GameModeType.STANDALONE_4V4)
                .withSettings("Arena alpha", GameModeType.STANDALONE_4V4, CenterMaterialType.WOOL, 10, 5, true));
        test.join("Alice", true);
        test.join("Bob", false);
        test.join("Carol", false);
        test.command("Alice", "bb join alpha");
        test.command("Bob", "bb join alpha");
        test.command("Alice", "bb forcestart");
        test.waitTicks(6 * 20);
        test.run("hit Alice Bob 100");
        // This wait outlasts the 10-second round, so by the time Bob's chat is read the match has
        // ended and sent its ranking.
        test.waitTicks(25 * 20);
        List<String> bob = test.player("Bob").takeChat();
        assertTrue(bob.contains("BattleBox » #2 Bob - 60 points, 0 kills"), bob.toString());
        // Alice's match messages are discarded, so that the chat helper, which waits for any new
        // line, later sees only replies to its own command.
        test.player("Alice").takeChat();
    }

    /** The open stats menu as title, head name and lore lines. */
    private static List<String> statsMenu(String viewer) throws InterruptedException {
        // Waits until some view is open. The view is closed right after being read, so the next
        // call waits for a newly opened menu instead of reading this one again.
        test.await(() -> test.player(viewer).openView() != null);
        InventoryView view = test.player(viewer).openView();
        assertNotNull(view, "no menu opened");
        test.player(viewer).closeInventory();
        // Slot 13 of the menu holds the player head whose name and lore carry the stats.
        StandInItemMeta head = (StandInItemMeta) view.getTopInventory().getItem(13).getItemMeta();
        List<String> lines = new ArrayList<>(List.of(PlainTextComponentSerializer.plainText()
                .serialize(((StandInInventoryView) view).title()), PlainTextComponentSerializer.plainText().serialize(head.displayName())));
        head.lore().forEach(l -> lines.add(PlainTextComponentSerializer.plainText().serialize(l)));
        return lines;
    }

    private static List<String> chat(String player, String line) throws InterruptedException {
        test.run("do " + player + " " + line);
        List<String> chat = new ArrayList<>();
        // addAll returns true only when it added lines, so the wait ends as soon as the player has
        // received at least one chat message.
        test.await(() -> chat.addAll(test.player(player).takeChat()));
        return chat;
    }

    /** The console's reply: its lines from the header on. */
    private static String console(String line) throws InterruptedException {
        String all = String.join("\n", test.console(line, "BattleBox » "));
        // Output before the first header is dropped. If no line holds the header, indexOf gives -1
        // and substring throws.
        return all.substring(all.indexOf("BattleBox » "));
    }

    @Test
    void statsMenuShowsWhatTheMatchWrote() throws Exception {
        test.run("do Alice bb stats");
        assertEquals(List.of("Stats (Alice)", "Battle Box stats - Alice",
                "Points: 75 | Match wins: 1 | Matches: 1",
                "Kills: 1 | Deaths: 0 | Rounds won/lost/drawn: 0/0/1"), statsMenu("Alice").subList(0, 4));
        test.run("do Alice bb stats Bob");
        assertEquals(List.of("Stats (Bob)", "Battle Box stats - Bob",
                "Points: 60 | Match wins: 0 | Matches: 1",
                "Kills: 0 | Deaths: 1 | Rounds won/lost/drawn: 0/0/1"), statsMenu("Alice").subList(0, 4));
        // When Alice asks for a name the server has never seen, she gets this single chat line
        // instead of a menu.
        assertEquals(List.of("BattleBox » Nobody has never joined this server."), chat("Alice", "bb stats Nobody"));
        String lines = console("bb stats Bob");
        // The reply is checked only up to Favorite kit:, so the kit shown after it is not part of
        // the assertion.
        assertTrue(lines.contains("BattleBox » Battle Box stats - Bob\nPoints: 60 | Match wins: 0 | Matches: 1\n"
                + "Kills: 0 | Deaths: 1 | Rounds won/lost/drawn: 0/0/1\nCenter blocks placed: 0 | Favorite kit: "), lines);
    }

    @Test
    void topListsThePlayersByMetric() throws Exception {
        // Carol has a zeroed row: the plugin stores every player who joins the server.
        assertEquals(List.of("BattleBox » Top 10 - Points", "#1 Alice - 75", "#2 Bob - 60", "#3 Carol - 0"),
                chat("Alice", "bb top"));
        // With one kill, Alice leads the kills table; only its header and first entry are checked.
        assertTrue(console("bb top kills").startsWith("BattleBox » Top 10 - Kills\n#1 Alice - 1\n"));
    }

    @Test
    void offlinePlayerIsFoundThroughTheNameCache() throws Exception {
        test.run("quit Carol");
        // The name is typed in lower case yet the menu shows Carol, so the offline lookup ignores
        // case and reports the name as stored.
        test.run("do Alice bb stats carol");
        assertEquals(List.of("Stats (Carol)", "Battle Box stats - Carol", "Points: 0 | Match wins: 0 | Matches: 0"),
                statsMenu("Alice").subList(0, 3));
    }
}
