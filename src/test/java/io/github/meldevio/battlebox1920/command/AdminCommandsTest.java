/*
 * Shares one server across three tests, with a ready arena "alpha", an incomplete "draft", an
 * admin and a plain player. It checks bb list for each audience, and that reload rereads arena
 * files while a messages.yml or kits.yml with a syntax error is left untouched. It also checks
 * that tab completion follows permissions. The reload test deletes draft.yml from the shared
 * directory, which changes what bb list reports in any test that runs after it.
 */
package io.github.meldevio.battlebox1920.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.meldevio.battlebox1920.TestServer;
import io.github.meldevio.battlebox1920.arena.ArenaDefinition;
import io.github.meldevio.battlebox1920.config.CenterMaterialType;
import io.github.meldevio.battlebox1920.config.GameModeType;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J2 /bb reload, J9 /bb list and J31 tab completion, on one server with a ready and an incomplete arena. */
class AdminCommandsTest {

    @TempDir
    static Path root;
    static TestServer test;

    @BeforeAll
    static void start() throws Exception {
        // Only core settings are given and no bounds, spawns or centre, so this arena fails
        // validation and is listed as INCOMPLETE.
        ArenaDefinition draft = ArenaDefinition.createDraft("draft", "Draft", "world",
                GameModeType.ROUND_ROBIN_4X4, CenterMaterialType.WOOL, 60, 10, false);
        test = TestServer.start(root, TestServer.readyArena("alpha", GameModeType.STANDALONE_4V4), draft);
        test.join("Admin", true);
        test.join("Player", false);
    }

    @Test
    void listShowsStatusAndHidesUnreadyArenasFromPlayers() {
        List<String> admin = test.command("Admin", "bb list");
        assertEquals("BattleBox » Battle Box Arenas (2)", admin.get(0));
        // The admin line carries an [Edit] suffix that the player view below lacks.
        assertTrue(admin.contains("• Arena alpha (alpha) [4v4] WAITING 0/8 [Edit]"), admin.toString());
        // startsWith is used because the incomplete line goes on with details this test does not
        // fix.
        assertTrue(admin.stream().anyMatch(line -> line.startsWith("• Draft (draft) [4x4] INCOMPLETE (")), admin.toString());

        // Once the player has joined, alpha reports 1/8, and the player's list leaves out the
        // unready draft.
        test.command("Player", "bb join alpha");
        assertEquals(List.of("BattleBox » Battle Box Arenas (1)", "• Arena alpha (alpha) [4v4] WAITING 1/8"),
                test.command("Player", "bb arenas"));
        // Leaving returns alpha to 0/8 for the other tests on this server.
        test.command("Player", "bb leave");
    }

    @Test
    void reloadRereadsArenasAndKits() throws Exception {
        Files.delete(root.resolve("plugins/BattleBox1920/arenas/draft.yml"));
        // A typo in messages.yml or kits.yml leaves the file as written and keeps the kits loaded before.
        Path messages = root.resolve("plugins/BattleBox1920/messages.yml");
        Files.writeString(messages, "prefix: \"<gold>Box</gold> \"\nbroken: [\n");
        Files.writeString(root.resolve("plugins/BattleBox1920/kits.yml"), "kits: [\n");
        // One arena shows that arena files were read again from disk after draft.yml was removed.
        assertEquals(List.of("BattleBox » Reloaded BattleBox1920: 1 arena(s), 5 kit(s)."), test.command("Admin", "bb reload"));
        assertEquals("prefix: \"<gold>Box</gold> \"\nbroken: [\n", Files.readString(messages));
        // Without permission the player gets some other reply; only the missing success prefix is
        // checked.
        assertFalse(test.command("Player", "bb reload").getFirst().startsWith("BattleBox » Reloaded"));
    }

    @Test
    void tabCompletionFollowsPermissions() {
        List<String> admin = test.server.complete(test.player("Admin"), "bb ");
        List<String> player = test.server.complete(test.player("Player"), "bb ");
        assertTrue(admin.containsAll(List.of("setup", "reload", "join", "stats")), admin.toString());
        assertTrue(player.containsAll(List.of("join", "leave", "stats", "top")) && !player.contains("setup")
                && !player.contains("reload"), player.toString());
        // Only the ready arena is offered, followed by "random"; the draft is not listed.
        assertEquals(List.of("alpha", "random"), test.server.complete(test.player("Player"), "bb join "));
        // The "ki" prefix narrows the top categories to one.
        assertEquals(List.of("kills"), test.server.complete(test.player("Player"), "bb top ki"));
    }
}
