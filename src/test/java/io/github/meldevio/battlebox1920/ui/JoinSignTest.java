/*
 * Walks one join sign through its whole life on a test server that holds a single ready 4v4 arena.
 * A sign block is placed and binding is tried first by a non-admin, then for an unknown arena,
 * then for a real one. The sign text, a right-click join and the saved signs.yml are then checked,
 * and breaking the sign ends it. Each step reads the chat or block state that the step before it
 * left, so the steps only work in this order.
 */
package io.github.meldevio.battlebox1920.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.meldevio.battlebox1920.TestServer;
import io.github.meldevio.battlebox1920.config.GameModeType;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.block.sign.Side;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInBlock;

/** J12: a join sign binds for admins only, follows its arena, joins on right-click and unbinds when broken. */
class JoinSignTest {

    @TempDir
    Path root;

    private static String lines(StandInBlock sign) {
        // Joins the front side's lines as plain text with "|" between them, so an assertion can
        // find a player count without knowing which line holds it.
        return String.join("|", sign.lines(Side.FRONT).stream().map(PlainTextComponentSerializer.plainText()::serialize).toList());
    }

    @Test
    void signBindsFollowsAndJoins() throws Exception {
        TestServer test = TestServer.start(root, TestServer.readyArena("alpha", GameModeType.STANDALONE_4V4));
        test.join("Admin", true);
        test.join("Bob", false);
        test.run("setblock 5 64 5 OAK_SIGN");
        StandInBlock sign = test.server.mainWorld().getBlockAt(5, 64, 5);

        test.run("sign Bob 5 64 5 [BattleBox]|alpha");
        List<String> refused = test.player("Bob").takeChat();
        // Bob was joined with false, unlike Admin, and his bind attempt is answered with a message
        // naming the battlebox1920.admin permission instead of binding the sign.
        assertTrue(refused.getFirst().contains("battlebox1920.admin"), refused.toString());
        test.run("sign Admin 5 64 5 [BattleBox]|nope");
        List<String> notFound = test.player("Admin").takeChat();
        assertTrue(notFound.getFirst().contains("Arena nope not found"), notFound.toString());
        test.run("sign Admin 5 64 5 [BattleBox]|alpha");
        test.waitTicks(2);
        List<String> bound = test.player("Admin").takeChat();
        assertTrue(bound.contains("BattleBox » Bound lobby join sign to arena alpha."), bound.toString());
        String before = lines(sign);
        // The sign shows players over capacity: 0/8 for the empty 4v4 arena here, and 1/8 once Bob
        // has joined through it.
        assertTrue(before.contains("0/8"), before);

        test.run("use Bob right 5 64 5");
        test.waitTicks(2);
        assertEquals("alpha", test.plugin.getMatchManager().matchForPlayer(test.player("Bob").getUniqueId())
                .orElseThrow().arena().id());
        assertTrue(lines(sign).contains("1/8"));
        // The binding is saved to signs.yml in the plugin folder under the temporary server root,
        // and the arena id appears in that file.
        assertTrue(Files.readString(root.resolve("plugins/BattleBox1920/signs.yml")).contains("alpha"));

        test.run("break Admin 5 64 5");
        // Comparing the whole list rather than using contains also proves that breaking the sign
        // sent Admin no message besides this one.
        assertEquals(List.of("BattleBox » Removed Battle Box join sign for arena alpha."), test.player("Admin").takeChat());
    }
}
