/*
 * Drives the import command against one server shared by every test in the class. Setup creates a
 * valid world folder, a folder with a plain-text level.dat, a zip of a world in the plugin's
 * worlds directory and an empty .mcworld file. The tests run by @Order because the second depends
 * on what the first leaves behind: the castle arena exists and keep.zip has been imported. Each
 * successful import gives a whole-world arena, loads the world with the void generator and time
 * frozen, moves the admin into it and opens a setup session, which assertImported checks.
 */
package io.github.meldevio.battlebox1920.arena.world;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.meldevio.battlebox1920.TestServer;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.bukkit.GameRules;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInWorld;

/** J8: /bb import of a world folder, a .zip and a .mcworld, with the name checks and the tab completion. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class WorldImportTest {

    @TempDir
    static Path root;
    static TestServer test;

    /** A Java world folder: a gzip level.dat (an empty NBT compound) and a region file. */
    static void worldFolder(Path dir) throws IOException {
        // The region directory is created first so the region file can be written into it.
        Files.createDirectories(dir.resolve("region"));
        try (OutputStream out = new GZIPOutputStream(Files.newOutputStream(dir.resolve("level.dat")))) {
            out.write(new byte[] {10, 0, 0, 0});
        }
        // The region file holds only zero bytes; these tests just need it to exist.
        Files.write(dir.resolve("region/r.0.0.mca"), new byte[16]);
    }

    @BeforeAll
    static void start() throws Exception {
        // castle sits at the server root, so it is offered and imported as a folder.
        worldFolder(root.resolve("castle"));
        Files.createDirectories(root.resolve("broken"));
        // A level.dat in plain text makes the gzip check fail, which the second test expects for
        // "broken".
        Files.writeString(root.resolve("broken/level.dat"), "not gzip");
        Path worlds = Files.createDirectories(root.resolve("plugins/BattleBox1920/worlds"));
        Path source = root.resolve("zipsource/keep");
        worldFolder(source);
        // Every entry sits under keep/, so the archive holds one top-level folder named like the
        // zip; after extraction the world appears at root/keep.
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(worlds.resolve("keep.zip")))) {
            for (String file : List.of("level.dat", "region/r.0.0.mca")) {
                zip.putNextEntry(new ZipEntry("keep/" + file));
                zip.write(Files.readAllBytes(source.resolve(file)));
                zip.closeEntry();
            }
        }
        // An empty file with the .mcworld extension is enough to reach the refusal checked below.
        Files.writeString(worlds.resolve("pe.mcworld"), "");
        test = TestServer.start(root);
        // Joined with true, the same flag every caller of admin commands uses in these tests.
        test.join("Admin", true);
    }

    private static void assertImported(String world) throws InterruptedException {
        StandInWorld loaded = (StandInWorld) test.server.getWorld(world);
        assertInstanceOf(VoidChunkGenerator.class, loaded.getGenerator());
        assertFalse(loaded.getGameRuleValue(GameRules.ADVANCE_TIME));
        assertEquals(loaded, test.player("Admin").getWorld());
        assertTrue(test.plugin.getSetupSessionManager().isInSetup(test.player("Admin")));
        assertTrue(test.plugin.getArenaManager().find(world).orElseThrow().wholeWorld());
    }

    @Test
    @Order(1)
    void importsFolderZipAndRefusesBedrockAndBadNames() throws Exception {
        // Offered are the root folders holding a level.dat plus the archives in the worlds
        // directory; plugins and zipsource have no level.dat at their top and are not listed.
        assertEquals(List.of("broken", "castle", "keep.zip", "pe.mcworld"), test.server.complete(test.player("Admin"), "bb import "));

        assertEquals(List.of("BattleBox » Imported whole-world arena 'castle' from world 'castle'.",
                "BattleBox » Entered setup for arena castle. Use the hotbar tools; /bb setup save saves, /bb setup exit leaves without saving."),
                test.command("Admin", "bb import castle"));
        assertImported("castle");
        // The setup session must be left before the next import; the second test shows an import
        // refused while one is open.
        test.command("Admin", "bb setup exit");

        // The archive is extracted on a worker thread: collect the chat until setup is entered.
        List<String> zipChat = new ArrayList<>(test.command("Admin", "bb import keep.zip"));
        // await polls until the lambda returns true; chat from the worker thread arrives later, so
        // each poll appends it to what the command returned.
        test.await(() -> {
            zipChat.addAll(test.player("Admin").takeChat());
            return String.join("\n", zipChat).contains("Entered setup");
        });
        assertEquals(List.of("BattleBox » Extracting keep.zip asynchronously...",
                "BattleBox » Imported whole-world arena 'keep' from world 'keep'."), zipChat.subList(0, 2));
        // The archive is extracted into the server root, next to the other world folders.
        assertTrue(Files.isDirectory(root.resolve("keep/region")));
        assertImported("keep");
        test.command("Admin", "bb setup exit");

        List<String> bedrock = test.command("Admin", "bb import pe.mcworld");
        assertTrue(bedrock.getFirst().contains(".mcworld is a Bedrock Edition archive (pe.mcworld)"), bedrock.toString());
        assertTrue(bedrock.get(1).contains("https://chunker.app"));
        assertEquals(List.of("BattleBox » Invalid world name a..b. Avoid '..' or path separators."),
                test.command("Admin", "bb import a..b"));
        assertEquals(List.of("BattleBox » Invalid world name ../castle. Avoid '..' or path separators."),
                test.command("Admin", "bb import \"../castle\""));
        // castle and keep.zip are no longer offered after their imports, while the refused broken
        // and pe.mcworld still are.
        assertEquals(List.of("broken", "pe.mcworld"), test.server.complete(test.player("Admin"), "bb import "));
    }

    @Test
    @Order(2)
    void refusesTakenIdsBadLevelDatAndASecondSession() {
        // The castle arena exists because the first test imported it.
        assertEquals(List.of("BattleBox » An arena with ID 'castle' already exists."), test.command("Admin", "bb import castle"));
        List<String> broken = test.command("Admin", "bb import broken");
        assertTrue(broken.getFirst().contains("World 'broken' has an invalid or non-GZIP level.dat"), broken.toString());
        // A failed import leaves no arena behind.
        assertTrue(test.plugin.getArenaManager().find("broken").isEmpty());

        test.command("Admin", "bb edit castle");
        // Opening an editor on castle starts a setup session; the session refusal comes back
        // whatever words follow the archive name.
        assertEquals(List.of("BattleBox » Exit your current setup session (/bb setup exit) first."),
                test.command("Admin", "bb import keep.zip again"));
    }
}
