package io.github.meldevio.battlebox1920;

import io.github.meldevio.battlebox1920.arena.ArenaDefinition;
import io.github.meldevio.battlebox1920.arena.ArenaRepository;
import io.github.meldevio.battlebox1920.arena.BlockPos;
import io.github.meldevio.battlebox1920.arena.CuboidRegion;
import io.github.meldevio.battlebox1920.arena.SpawnPoint;
import io.github.meldevio.battlebox1920.arena.TeamColor;
import io.github.meldevio.battlebox1920.config.CenterMaterialType;
import io.github.meldevio.battlebox1920.config.GameModeType;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.bukkit.Bukkit;

import standin.Console;
import standin.StandInPlayer;
import standin.StandInPluginManager;
import standin.StandInServer;

/**
 * Test helper: the stand-in server with the plugin of this build, driven by the console example's
 * lines. Bukkit holds one server per JVM, and the build forks a JVM per test class.
 */
public final class TestServer {

    public final StandInServer server;
    public final Console console;
    public final BattleBox1920Plugin plugin;

    private TestServer(Path root) throws Exception {
        server = new StandInServer(root);
        server.addPlugin(Path.of(BattleBox1920Plugin.class.getProtectionDomain().getCodeSource().getLocation().toURI()));
        server.start();
        server.tick(1);
        console = new Console(server);
        plugin = (BattleBox1920Plugin) ((StandInPluginManager) Bukkit.getPluginManager()).getPlugin("BattleBox1920");
    }

    /** Starts the server with this config.yml and these arenas already in the plugin's data folder. */
    public static TestServer start(Path root, String configYaml, ArenaDefinition... arenas) throws Exception {
        Files.createDirectories(root.resolve("plugins/BattleBox1920"));
        Files.writeString(root.resolve("plugins/BattleBox1920/config.yml"), configYaml);
        return start(root, arenas);
    }

    /** Starts the server with these arenas already saved in the plugin's data folder. */
    public static TestServer start(Path root, ArenaDefinition... arenas) throws Exception {
        ArenaRepository repository = new ArenaRepository(root.resolve("plugins/BattleBox1920/arenas"), null);
        for (ArenaDefinition arena : arenas) {
            repository.save(arena);
        }
        return new TestServer(root);
    }

    /** Runs one console line, e.g. "do Alice bb list" or "click Alice 11 shift". */
    public void run(String line) {
        console.run(line);
    }

    public StandInPlayer join(String name, boolean op) {
        run("join " + name + (op ? " op" : ""));
        return player(name);
    }

    public StandInPlayer player(String name) {
        return (StandInPlayer) server.getPlayerExact(name);
    }

    /** Runs a command as the player and returns the chat lines it received since its last look. */
    public List<String> command(String name, String commandLine) {
        run("do " + name + " " + commandLine);
        return player(name).takeChat();
    }

    /**
     * Lets ticks and a little real time pass until the check holds, at most 10 s: replies from the
     * plugin's own threads (storage, HTTP, archive extraction) arrive in real time.
     */
    public boolean await(BooleanSupplier check) throws InterruptedException {
        for (int i = 0; i < 500 && !check.getAsBoolean(); i++) {
            Thread.sleep(20);
            server.tick(1);
        }
        return check.getAsBoolean();
    }

    /** Runs a console command and returns the console lines up to the first that contains the text. */
    public List<String> console(String commandLine, String until) throws InterruptedException {
        server.takeLog();
        run("console " + commandLine);
        List<String> log = new ArrayList<>();
        await(() -> {
            log.addAll(server.takeLog());
            return log.stream().anyMatch(line -> line.contains(until));
        });
        return log;
    }

    /** Lets time pass; unlike the console's "wait", the players' chat stays unread. */
    public void waitTicks(int ticks) {
        server.tick(ticks);
    }

    /**
     * A complete, enabled arena in the main world around (100, 64, 100), clear of the spawn
     * protection square: bounds, a 3x3 centre, lobby and spectator spawns and every required team's
     * spawn and gate.
     */
    public static ArenaDefinition readyArena(String id, GameModeType mode) {
        ArenaDefinition arena = ArenaDefinition.createDraft(id, "Arena " + id, "world", mode,
                        CenterMaterialType.WOOL, 60, 10, true)
                .withArenaBounds(new CuboidRegion(new BlockPos(80, 60, 80), new BlockPos(120, 80, 120)))
                .withCenterRegion(CuboidRegion.fromCenter3x3(new BlockPos(100, 64, 100)))
                .withLobbySpawn(new SpawnPoint(100.5, 75, 85.5, 0f, 0f))
                .withSpectatorSpawn(new SpawnPoint(100.5, 78, 100.5, 0f, 90f));
        int[][] spots = {{90, 100}, {110, 100}, {100, 90}, {100, 110}};
        List<TeamColor> teams = TeamColor.requiredTeams(mode);
        for (int i = 0; i < teams.size(); i++) {
            int x = spots[i][0];
            int z = spots[i][1];
            // The gate is a 3-wide wall two blocks from the spawn, towards the centre.
            int gx = x + Integer.signum(100 - x) * 2;
            int gz = z + Integer.signum(100 - z) * 2;
            arena = arena.withTeamSpawn(teams.get(i), new SpawnPoint(x + 0.5, 64, z + 0.5, 0f, 0f))
                    .withTeamGate(teams.get(i), new CuboidRegion(
                            new BlockPos(gx == x ? x - 1 : gx, 64, gz == z ? z - 1 : gz),
                            new BlockPos(gx == x ? x + 1 : gx, 66, gz == z ? z + 1 : gz)));
        }
        return arena;
    }
}
