/*
 * Exercises arena setup on one server shared by all tests: the static start builds it once with
 * eight arenas, four complete and four drafts, and captures its startup log before any test runs.
 * Each test joins its own player, drives the dashboard, the hotbar setup tools, the checklist and
 * settings menus or the enable and disable commands through scripted lines, then checks the stored
 * ArenaDefinition, files on disk, inventories and chat. Some arenas, such as fresh, are used by
 * more than one test, so arena state carries over between tests.
 */
package io.github.meldevio.battlebox1920.setup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.meldevio.battlebox1920.TestServer;
import io.github.meldevio.battlebox1920.arena.ArenaDefinition;
import io.github.meldevio.battlebox1920.arena.BlockPos;
import io.github.meldevio.battlebox1920.arena.CuboidRegion;
import io.github.meldevio.battlebox1920.arena.SpawnPoint;
import io.github.meldevio.battlebox1920.arena.TeamColor;
import io.github.meldevio.battlebox1920.config.CenterMaterialType;
import io.github.meldevio.battlebox1920.config.GameModeType;
import io.github.meldevio.battlebox1920.setup.gui.ArenaChecklistGui;
import io.github.meldevio.battlebox1920.setup.gui.ArenaDashboardGui;
import io.github.meldevio.battlebox1920.setup.gui.DeleteConfirmGui;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.sign.Side;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInBlock;
import standin.StandInPlayer;

/**
 * J3-J7 and J30 on one server: the setup dashboard and create dialog, the setup tools, the checklist
 * menu, /bb edit, /bb enable and /bb disable, and the spawn-protection warning.
 */
class SetupTest {

    @TempDir
    static Path root;
    static TestServer test;
    /**
     * Taken right after start, so the spawn-protection test sees the startup warnings whatever
     * later tests add to the log.
     */
    static List<String> startLog;

    @BeforeAll
    static void start() throws Exception {
        test = TestServer.start(root,
                // Complete and disabled; its bounds reach the spawn-protection square around (0, 0).
                TestServer.readyArena("atspawn", GameModeType.STANDALONE_4V4).withEnabled(false)
                        .withArenaBounds(new CuboidRegion(new BlockPos(0, 60, 0), new BlockPos(120, 80, 120))),
                TestServer.readyArena("fresh", GameModeType.STANDALONE_4V4).withEnabled(false),
                TestServer.readyArena("quick", GameModeType.STANDALONE_4V4),
                TestServer.readyArena("lobby", GameModeType.STANDALONE_4V4),
                draft("incomplete"), draft("tools"), draft("draft"), draft("guarded"));
        startLog = test.server.takeLog();
    }

    /**
     * Builds a bare arena through createDraft; the dashboard lists such drafts as INCOMPLETE and
     * /bb enable refuses them.
     */
    private static ArenaDefinition draft(String id) {
        return ArenaDefinition.createDraft(id, id, "world", GameModeType.STANDALONE_4V4, CenterMaterialType.WOOL, 60, 10, false);
    }

    /**
     * Looks the id up in the live ArenaManager, so assertions see saved edits; an unknown id
     * throws.
     */
    private static ArenaDefinition arena(String id) {
        return test.plugin.getArenaManager().find(id).orElseThrow();
    }

    private static Inventory menu(StandInPlayer player) {
        return player.openView().getTopInventory();
    }

    private static boolean inSetup(StandInPlayer player) {
        return test.plugin.getSetupSessionManager().isInSetup(player);
    }

    /**
     * Matches by substring, so a reply with a prefix or extra text still counts.
     */
    private static boolean said(List<String> chat, String text) {
        return chat.stream().anyMatch(line -> line.contains(text));
    }

    @Test
    void dashboardCreatesADisabledDraftAndEntersSetup() {
        StandInPlayer ann = test.join("Ann", true);
        test.command("Ann", "bb setup");
        Inventory dashboard = menu(ann);
        assertInstanceOf(ArenaDashboardGui.class, dashboard.getHolder());
        // Scans every slot: the emerald marks the create button, and any other item's lore is read
        // as an arena listing.
        int create = -1;
        boolean listed = false;
        for (int slot = 0; slot < dashboard.getSize(); slot++) {
            ItemStack item = dashboard.getItem(slot);
            if (item != null && item.getType() == Material.EMERALD) {
                create = slot;
            } else if (item != null) {
                List<String> lore = item.getItemMeta().lore().stream().map(PlainTextComponentSerializer.plainText()::serialize).toList();
                // The draft guarded must appear with its ID and the number of unmet checks in
                // plain lore text.
                listed |= lore.contains("ID: guarded") && lore.contains("Status: INCOMPLETE (6 missing)");
            }
        }
        assertTrue(listed);
        test.run("click Ann " + create);
        assertNotNull(ann.shownDialog());
        // Submits the dialog's first action with these fields; the ID Made is saved as made.yml
        // and found as made, so IDs end up lower-cased.
        test.run("dialog Ann 0 arena_id=Made display_name=Made_Here game_mode=STANDALONE_4V4 round_duration=90");

        assertTrue(Files.exists(root.resolve("plugins/BattleBox1920/arenas/made.yml")));
        ArenaDefinition made = arena("made");
        assertFalse(made.enabled());
        assertEquals("world", made.worldName());
        assertEquals(GameModeType.STANDALONE_4V4, made.gameMode());
        assertEquals(90, made.roundDurationSeconds());
        // Creating through the dialog also enters setup and puts the first tool, a blaze rod, in
        // slot 0.
        assertTrue(inSetup(ann));
        assertEquals(Material.BLAZE_ROD, ann.getInventory().getItem(0).getType());
    }

    @Test
    void createDialogRefusesEmptyAndTakenIds() {
        StandInPlayer bea = test.join("Bea", true);
        for (String answer : List.of("arena_id=", "arena_id=fresh")) {
            test.command("Bea", "bb setup");
            // Clicks the slot five before the menu's end, which this test treats as the create
            // button.
            test.run("click Bea " + (menu(bea).getSize() - 5));
            test.run("dialog Bea 0 " + answer);
            List<String> chat = bea.takeChat();
            // An empty arena_id is refused as invalid and a taken one by name; neither enters
            // setup.
            assertTrue(said(chat, answer.endsWith("=") ? "Invalid arena ID" : "An arena with ID fresh already exists"), chat.toString());
            assertFalse(inSetup(bea));
        }
        // The attempt to reuse fresh leaves that arena as it was.
        assertFalse(arena("fresh").enabled());
    }

    @Test
    void toolsMarkTheArenaAndSaveAndExitGivesTheInventoryBack() {
        StandInPlayer cid = test.join("Cid", true);
        // Placed before setup, to check that leaving it hands the player's own items back.
        cid.getInventory().setItem(4, new ItemStack(Material.GOLDEN_APPLE, 3));
        test.command("Cid", "bb edit tools");
        assertEquals(GameMode.CREATIVE, cid.getGameMode());
        // Slot 0 sets bounds corners, slot 1 the centre from one block, slot 2 records where the
        // player stands, slot 3 sets a spawn, slot 4 gate corners and slot 5 opens the checklist.
        for (String line : List.of(
                "hold Cid 0", "use Cid left 180 60 180", "use Cid right 220 80 220",
                "hold Cid 1", "use Cid right 200 64 200",
                "hold Cid 2", "move Cid 200 75 185", "use Cid left", "move Cid 200 78 200", "use Cid right",
                // The team comes from the floor block under the player.
                "setblock 210 63 200 blue_concrete", "move Cid 210.5 64 200.5", "hold Cid 3", "use Cid right",
                "hold Cid 4", "use Cid left 208 64 199", "use Cid right 208 66 201",
                "setblock 190 63 200 red_wool", "move Cid 190.5 64 200.5", "hold Cid 3", "use Cid right",
                "hold Cid 5", "use Cid right")) {
            test.run(line);
        }
        Inventory checklist = menu(cid);
        assertInstanceOf(ArenaChecklistGui.class, checklist.getHolder());
        // Checklist slots 0 to 6 must all show lime dye once every tool step above is done.
        for (int slot = 0; slot < 7; slot++) {
            assertEquals(Material.LIME_DYE, checklist.getItem(slot).getType(), "check " + slot);
        }
        cid.closeInventory();
        // Slot 8 saves and exits: the session ends, the tool in slot 0 is gone, the apples return
        // and the game mode goes back to survival.
        test.run("hold Cid 8");
        test.run("use Cid right");

        assertFalse(inSetup(cid));
        assertEquals(new ItemStack(Material.GOLDEN_APPLE, 3), cid.getInventory().getItem(4));
        assertEquals(null, cid.getInventory().getItem(0));
        assertEquals(GameMode.SURVIVAL, cid.getGameMode());
        ArenaDefinition tools = arena("tools");
        assertTrue(tools.validate().valid());
        // The spawn is the player's exact position with yaw and pitch 0, and BLUE comes from the
        // blue concrete at y 63 under them.
        assertEquals(new SpawnPoint(210.5, 64, 200.5, 0f, 0f), tools.teams().get(TeamColor.BLUE).spawn());
        assertEquals(new CuboidRegion(new BlockPos(208, 64, 199), new BlockPos(208, 66, 201)),
                tools.teams().get(TeamColor.BLUE).gateRegion());
        // One right-click with the centre tool at (200, 64, 200) gives the 3x3 region around that
        // block.
        assertEquals(CuboidRegion.fromCenter3x3(new BlockPos(200, 64, 200)), tools.centerRegion());
    }

    @Test
    void toolModesSwitchWithSneak() {
        StandInPlayer dan = test.join("Dan", true);
        test.command("Dan", "bb edit incomplete");
        test.run("hold Dan 3");
        // A sneaking right-click cycles the team tool, and its item turns to blue wool.
        test.run("use Dan right sneak");
        assertEquals(Material.BLUE_WOOL, dan.getInventory().getItem(3).getType());
        // On a floor of no team, the cycled team keeps the spawn.
        test.run("use Dan right");
        test.run("hold Dan 1");
        // Sneaking switches the centre tool to two corners: the clicks at (10, 64, 10) and (14,
        // 64, 11) become the region asserted below instead of a 3x3.
        test.run("use Dan right sneak");
        test.run("use Dan left 10 64 10");
        test.run("use Dan right 14 64 11");
        // Save comes before exit so the changes reach the stored arena; RED stays unset because
        // only BLUE was given a spawn.
        test.command("Dan", "bb setup save");
        test.command("Dan", "bb setup exit");

        ArenaDefinition saved = arena("incomplete");
        assertNotNull(saved.teams().get(TeamColor.BLUE).spawn());
        assertEquals(null, saved.teams().get(TeamColor.RED));
        assertEquals(new CuboidRegion(new BlockPos(10, 64, 10), new BlockPos(14, 64, 11)), saved.centerRegion());
    }

    @Test
    void setupBlocksItemMovesAndEndsOnExitOrQuit() {
        StandInPlayer eve = test.join("Eve", true);
        // Outside a session, save and exit both answer with the same refusal.
        assertTrue(said(test.command("Eve", "bb setup exit"), "You are not in an active setup session."));
        assertTrue(said(test.command("Eve", "bb setup save"), "You are not in an active setup session."));

        test.command("Eve", "bb edit guarded");
        // A second edit while already in setup is refused.
        assertTrue(said(test.command("Eve", "bb edit guarded"), "Exit your current setup session"));
        test.run("hold Eve 0");
        // Dropping the held tool and clicking slot 36 must both leave the blaze rod in slot 0 and
        // nothing on the cursor.
        test.run("drop Eve");
        test.run("click Eve 36");
        assertEquals(Material.BLAZE_ROD, eve.getInventory().getItem(0).getType());
        assertTrue(eve.getItemOnCursor().isEmpty());
        // Without a save, the exit keeps nothing of the tool work.
        test.run("hold Eve 1");
        test.run("use Eve right 50 64 50");
        test.command("Eve", "bb setup exit");
        // The centre click at (50, 64, 50) is lost because exit came without a save.
        assertEquals(null, arena("guarded").centerRegion());

        // Placed before the second edit; quitting must end the session and give the beef back in
        // slot 7.
        eve.getInventory().setItem(7, new ItemStack(Material.COOKED_BEEF));
        test.command("Eve", "bb edit guarded");
        test.run("quit Eve");
        assertFalse(inSetup(eve));
        assertEquals(new ItemStack(Material.COOKED_BEEF), eve.getInventory().getItem(7));
    }

    @Test
    void checklistQuickTestJoinsAndForceStarts() {
        StandInPlayer fay = test.join("Fay", true);
        test.command("Fay", "bb edit quick");
        test.run("hold Fay 5");
        test.run("use Fay right");
        // Slot 6 of this ready arena's checklist is lime, and clicking 23 starts the quick test.
        assertEquals(Material.LIME_DYE, menu(fay).getItem(6).getType());
        test.run("click Fay 23");
        // After 40 ticks Fay has left setup and is the only player, 1 of 8, in the running match.
        test.waitTicks(40);

        assertFalse(inSetup(fay));
        assertTrue(said(fay.takeChat(), "Fay joined the match"));
        assertTrue(said(test.command("Fay", "bb list"), "(quick) [4v4] IN GAME 1/8"));
    }

    @Test
    void checklistSettingsAndDeleteMenus() {
        StandInPlayer gus = test.join("Gus", true);
        test.command("Gus", "bb edit draft");
        test.run("hold Gus 5");
        test.run("use Gus right");
        // Slot 1 is red on this draft, an unmet check.
        assertEquals(Material.RED_DYE, menu(gus).getItem(1).getType());
        test.run("click Gus 21");
        // The settings dialog applies the new display name even though enabling is refused, and
        // returns to the checklist.
        test.run("dialog Gus 0 enabled=true display_name=Renamed");
        assertTrue(said(gus.takeChat(), "cannot be enabled yet because setup is incomplete"));
        assertFalse(arena("draft").enabled());
        assertEquals("Renamed", arena("draft").displayName());
        assertInstanceOf(ArenaChecklistGui.class, menu(gus).getHolder());

        // 26 opens the delete confirmation, 15 backs out to the checklist, and 11 after a second
        // 26 deletes.
        test.run("click Gus 26");
        assertInstanceOf(DeleteConfirmGui.class, menu(gus).getHolder());
        test.run("click Gus 15");
        assertInstanceOf(ArenaChecklistGui.class, menu(gus).getHolder());
        test.run("click Gus 26");
        test.run("click Gus 11");
        // Deletion removes both the file and the loaded arena, ends the session and opens the
        // dashboard.
        assertFalse(Files.exists(root.resolve("plugins/BattleBox1920/arenas/draft.yml")));
        assertTrue(test.plugin.getArenaManager().find("draft").isEmpty());
        assertFalse(inSetup(gus));
        assertInstanceOf(ArenaDashboardGui.class, menu(gus).getHolder());
    }

    @Test
    void editEntersSetupOnExistingArenasOnly() {
        StandInPlayer hal = test.join("Hal", true);
        // Both edit and setup with an id refuse unknown arenas; setup with a known id enters setup
        // as edit does.
        assertTrue(said(test.command("Hal", "bb edit nowhere"), "Arena nowhere not found."));
        assertTrue(said(test.command("Hal", "bb setup nowhere"), "Arena nowhere not found."));
        assertTrue(said(test.command("Hal", "bb setup fresh"), "Entered setup for arena fresh."));
        assertTrue(inSetup(hal));
        test.command("Hal", "bb setup exit");

        // A saved edit reaches the arena's next match, also once someone has joined it before.
        StandInPlayer ivy = test.join("Ivy", true);
        // Ivy joins and leaves first, so lobby has already had a match before the edit.
        test.command("Ivy", "bb join lobby");
        test.command("Ivy", "bb leave");
        test.command("Hal", "bb edit lobby");
        // Slot 2's left-click at (105.5, 70, 95.5) becomes where a joining player is put, as Ivy's
        // location shows after she joins again.
        for (String line : List.of("hold Hal 2", "move Hal 105.5 70 95.5", "use Hal left")) {
            test.run(line);
        }
        test.command("Hal", "bb setup save");
        test.command("Hal", "bb setup exit");
        test.command("Ivy", "bb join lobby");
        assertEquals(new Location(ivy.getWorld(), 105.5, 70, 95.5), ivy.getLocation());

        // Neither a player in a match nor an arena with a running match may enter setup.
        test.command("Ivy", "bb forcestart");
        // Ivy is now in a started match, so she cannot enter setup, and Hal cannot edit lobby
        // while that match runs.
        assertTrue(said(test.command("Ivy", "bb edit fresh"), "Leave your current match before entering setup."));
        assertTrue(said(test.command("Hal", "bb edit lobby"), "Arena lobby has a running match."));
        assertFalse(inSetup(hal));
    }

    @Test
    void enableChecksTheArenaAndDisableStopsItsMatch() {
        test.join("Jo", true);
        List<String> incomplete = test.command("Jo", "bb enable incomplete");
        assertTrue(said(incomplete, "cannot be enabled yet"), incomplete.toString());
        // The refusal lists each missing item as a bullet line, here the arena bounds.
        assertTrue(said(incomplete, "• Arena Bounds"), incomplete.toString());

        test.run("setblock 95 64 95 oak_sign");
        // The sign's lines are [BattleBox] and fresh; its third line, index 2, reads Waiting once
        // the arena is enabled and Offline after disable.
        test.run("sign Jo 95 64 95 [BattleBox]|fresh");
        StandInBlock sign = test.server.mainWorld().getBlockAt(95, 64, 95);
        // Empties Jo's chat before the enable command.
        test.player("Jo").takeChat();
        assertEquals(List.of("BattleBox » Enabled arena fresh. Players can join now."), test.command("Jo", "bb enable fresh"));
        assertTrue(said(test.command("Jo", "bb list"), "(fresh) [4v4] WAITING 0/8"));
        assertEquals("Waiting", PlainTextComponentSerializer.plainText().serialize(sign.lines(Side.FRONT).get(2)));
        assertTrue(said(test.command("Jo", "bb enable fresh"), "Arena fresh is already enabled."));

        test.join("Kim", false);
        test.command("Kim", "bb join fresh");
        // Disabling with Kim in the waiting match stops that match and tells Kim why.
        assertTrue(said(test.command("Jo", "bb disable fresh"), "Disabled arena fresh and stopped its running match."));
        assertTrue(said(test.player("Kim").takeChat(), "Arena fresh was disabled by an admin."));
        assertTrue(said(test.command("Jo", "bb list"), "(fresh) [4v4] DISABLED"));
        assertEquals("Offline", PlainTextComponentSerializer.plainText().serialize(sign.lines(Side.FRONT).get(2)));
    }

    @Test
    void arenaOverlappingSpawnProtectionIsWarnedAtStartAndOnEnable() {
        // The startup warning names the overlapping part, here the arena bounds.
        assertTrue(startLog.stream().anyMatch(line -> line.contains("Arena 'atspawn' (arena bounds) overlaps vanilla spawn protection")),
                startLog.toString());
        // fresh, another disabled ready arena, must not be warned about.
        assertFalse(startLog.stream().anyMatch(line -> line.contains("Arena 'fresh'")));
        test.join("Lou", true);
        // Enabling atspawn repeats the warning in the reply with the world name and radius.
        assertTrue(said(test.command("Lou", "bb enable atspawn"),
                "Spawn-Protection Warning: Arena atspawn (arena bounds) overlaps vanilla spawn protection on world (radius=16)"));
    }
}
