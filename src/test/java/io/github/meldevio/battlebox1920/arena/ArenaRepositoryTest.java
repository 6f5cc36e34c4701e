/*
 * Round-trips arena definitions through an ArenaRepository rooted at a fresh JUnit temporary
 * directory. The first test builds a draft with chained with… calls and sees validation fail while
 * the blue spawn is missing. It then adds that spawn and a blue gate, saves, loads the result
 * back, and compares bounds, centre, lobby spawn and teams. The second test reads the detail of
 * the centre-inside-bounds check. It also shows that loadAll skips a file whose YAML cannot be
 * parsed and still returns the arena that was saved properly.
 */
package io.github.meldevio.battlebox1920.arena;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.meldevio.battlebox1920.config.CenterMaterialType;
import io.github.meldevio.battlebox1920.config.GameModeType;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ArenaRepositoryTest {

    @TempDir
    Path dir;

    @Test
    void savedArenaLoadsBackAndValidates() throws Exception {
        // Each test gets its own directory, so loadAll only sees the files that this test writes.
        ArenaRepository repository = new ArenaRepository(dir, null);
        // The bounds corners are given max-first; the equality checks below rely on CuboidRegion
        // ordering corners itself, as CuboidRegionTest shows.
        ArenaDefinition arena = ArenaDefinition.createDraft("Box One", "Box One", "world",
                        GameModeType.STANDALONE_4V4, CenterMaterialType.WOOL, 120, 20, true)
                .withArenaBounds(new CuboidRegion(new BlockPos(20, 80, 20), new BlockPos(-20, 60, -20)))
                .withCenterRegion(CuboidRegion.fromCenter3x3(new BlockPos(0, 64, 0)))
                .withLobbySpawn(new SpawnPoint(0.5, 90, 0.5, 90f, 0f))
                .withSpectatorSpawn(new SpawnPoint(0.5, 75, 0.5, 0f, 45f))
                .withTeamSpawn(TeamColor.RED, new SpawnPoint(-15.5, 65, 0.5, -90f, 0f));
        assertFalse(arena.validate().valid(), "the blue spawn is missing");

        // The result is reassigned, so the definition that is saved and compared includes the blue
        // spawn and gate.
        arena = arena.withTeamSpawn(TeamColor.BLUE, new SpawnPoint(15.5, 65, 0.5, 90f, 0f))
                .withTeamGate(TeamColor.BLUE, new CuboidRegion(new BlockPos(12, 65, -1), new BlockPos(12, 67, 1)));
        repository.save(arena);

        List<ArenaDefinition> loaded = repository.loadAll();
        assertEquals(1, loaded.size());
        ArenaDefinition back = loaded.getFirst();
        // The file is named after sanitizeId of the id passed to createDraft, and the loaded id is
        // that sanitized form rather than the raw "Box One".
        assertTrue(Files.exists(dir.resolve(ArenaRepository.sanitizeId("Box One") + ".yml")));
        assertEquals(ArenaRepository.sanitizeId("Box One"), back.id());
        assertEquals(arena.arenaBounds(), back.arenaBounds());
        assertEquals(arena.centerRegion(), back.centerRegion());
        assertEquals(arena.lobbySpawn(), back.lobbySpawn());
        assertEquals(arena.teams(), back.teams());
        // The list of checks is the failure message, so a failing run shows which check did not
        // pass.
        assertTrue(back.validate().valid(), back.validate().checks().toString());
        assertTrue(back.isReadyAndEnabled());
    }

    @Test
    void centerOutsideBoundsAndBrokenFilesAreRejected() throws Exception {
        ArenaRepository repository = new ArenaRepository(dir, null);
        // The bounds cover x and z 0..10, while the 3x3 centre around (0,64,0) reaches x and z =
        // -1. The centre therefore pokes one block out of the bounds on the negative side.
        ArenaDefinition arena = ArenaDefinition.createDraft("edge", "Edge", "world",
                        GameModeType.STANDALONE_4V4, CenterMaterialType.WOOL, 120, 20, true)
                .withArenaBounds(new CuboidRegion(new BlockPos(0, 60, 0), new BlockPos(10, 70, 10)))
                .withCenterRegion(CuboidRegion.fromCenter3x3(new BlockPos(0, 64, 0)));
        ArenaValidationResult.ValidationCheck center = arena.validate().checks().stream()
                .filter(check -> check.key().equals("center_region")).findFirst().orElseThrow();
        assertFalse(center.passed());
        assertEquals("Must be inside Arena Bounds", center.detail());

        repository.save(arena);
        // The id value opens a YAML flow sequence that is never closed, so this file cannot be
        // parsed; loadAll must leave it out and still return "edge".
        Files.writeString(dir.resolve("broken.yml"), "id: [unclosed\n");
        assertEquals(List.of("edge"), repository.loadAll().stream().map(ArenaDefinition::id).toList());
    }
}
