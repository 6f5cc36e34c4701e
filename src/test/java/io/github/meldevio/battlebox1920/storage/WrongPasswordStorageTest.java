package io.github.meldevio.battlebox1920.storage;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J25: a wrong database password is reported in the log, and the plugin does not enable. */
class WrongPasswordStorageTest extends ServerStorageTestBase {

    @Test
    void wrongPasswordIsLogged(@TempDir Path root) throws Exception {
        List<String> log = start(root, "POSTGRESQL", 5432, "wrong", "Error occurred while enabling BattleBox1920");
        assertTrue(log.stream().anyMatch(l -> l.contains("password authentication failed for user \"battlebox\"")), log.toString());
    }
}
