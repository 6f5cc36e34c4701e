package io.github.meldevio.battlebox1920.storage;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J25 (with J23, J24): storage.type MARIADB on the local server of .ci/databases.sh. */
class MariaDbStorageTest extends ServerStorageTestBase {

    @Test
    void matchResultsShowInStatsAndTop(@TempDir Path root) throws Exception {
        matchResultsShowInStatsAndTop(root, "MARIADB", 3306);
    }
}
