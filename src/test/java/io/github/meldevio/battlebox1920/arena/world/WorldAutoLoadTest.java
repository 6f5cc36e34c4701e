/*
 * Starts a server with two whole-world arena drafts whose worlds are folders directly under the
 * server root. Only the folder holding a level.dat is loaded at start. It must come up with the
 * plugin's void generator, autosave off and time 6000, and log an auto-load line. The folder with
 * only a region directory must stay unloaded.
 */
package io.github.meldevio.battlebox1920.arena.world;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.meldevio.battlebox1920.TestServer;
import io.github.meldevio.battlebox1920.arena.ArenaDefinition;
import io.github.meldevio.battlebox1920.config.CenterMaterialType;
import io.github.meldevio.battlebox1920.config.GameModeType;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInWorld;

/** J8: at the next start, the worlds of saved arenas load again (as a restart after an import leaves them). */
class WorldAutoLoadTest {

    @TempDir
    Path root;

    /**
     * The id doubles as display name and world name, so each draft points at the root folder of
     * that name.
     */
    private static ArenaDefinition wholeWorldDraft(String id) {
        return ArenaDefinition.createDraft(id, id, id, GameModeType.ROUND_ROBIN_4X4, CenterMaterialType.WOOL,
                60, 15, false, true);
    }

    @Test
    void arenaWorldsLoadAtStart() throws Exception {
        // Reuses the import test's helper to lay out a world folder with a gzip level.dat and one
        // region file.
        WorldImportTest.worldFolder(root.resolve("mapx"));
        // A folder without level.dat is not a world and stays unloaded.
        Files.createDirectories(root.resolve("ghost/region"));
        TestServer test = TestServer.start(root, wholeWorldDraft("mapx"), wholeWorldDraft("ghost"));

        StandInWorld world = (StandInWorld) test.server.getWorld("mapx");
        assertInstanceOf(VoidChunkGenerator.class, world.getGenerator());
        assertFalse(world.isAutoSave());
        assertEquals(6000, world.getTime());
        // takeLog returns the server log collected so far; the exact line, prefix included, is
        // matched.
        assertTrue(test.server.takeLog().contains("[BattleBox1920] Auto-loaded Battle Box arena world 'mapx'."));
        assertNull(test.server.getWorld("ghost"));
    }
}
