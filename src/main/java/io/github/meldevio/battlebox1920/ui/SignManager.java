/*
 * Keeps an in-memory map from sign block coordinates to arena ids, mirrored to a YAML file. load
 * replaces the map from disk, while bindSign and unbindSign change it and rewrite the whole file.
 * The update methods redraw four lines on bound signs. Each sign's status comes from the arena
 * definition and its current match, if any. A redraw happens only while the sign's chunk is
 * loaded, and runs through the scheduler for that location. Lookups find nothing until load has
 * filled the map.
 */
package io.github.meldevio.battlebox1920.ui;

import io.github.meldevio.battlebox1920.arena.ArenaDefinition;
import io.github.meldevio.battlebox1920.arena.ArenaManager;
import io.github.meldevio.battlebox1920.arena.TeamColor;
import io.github.meldevio.battlebox1920.config.GameModeType;
import io.github.meldevio.battlebox1920.core.FoliaScheduler;
import io.github.meldevio.battlebox1920.game.BattleBoxMatch;
import io.github.meldevio.battlebox1920.game.MatchManager;
import io.github.meldevio.battlebox1920.game.MatchState;
import io.github.meldevio.battlebox1920.setup.SetupMessages;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.Sign;
import org.bukkit.block.sign.Side;
import org.bukkit.block.sign.SignSide;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Persists and updates Battle Box lobby join signs. */
public final class SignManager {

    private final Path signsFile;
    private final FoliaScheduler scheduler;
    private final Logger logger;

    /**
     * Compared by world name and block coordinates, so any Location inside the same block maps to
     * the same key.
     */
    public record SignKey(@NotNull String worldName, int x, int y, int z) {

        public static @NotNull SignKey fromLocation(@NotNull Location loc) {
            // A null world throws here; unbindSign and findArenaForSign check for it first,
            // bindSign does not.
            World world = Objects.requireNonNull(loc.getWorld(), "world");
            return new SignKey(world.getName(), loc.getBlockX(), loc.getBlockY(), loc.getBlockZ());
        }

        @Override
        public @NotNull String worldName() {
            return worldName;
        }
    }

    /**
     * Sign position to arena id; several signs may point at the same arena.
     */
    private final ConcurrentHashMap<SignKey, String> signToArena = new ConcurrentHashMap<>();

    public SignManager(@NotNull Path signsFile, @NotNull FoliaScheduler scheduler, @NotNull Logger logger) {
        this.signsFile = Objects.requireNonNull(signsFile, "signsFile");
        this.scheduler = Objects.requireNonNull(scheduler, "scheduler");
        this.logger = Objects.requireNonNull(logger, "logger");
    }

    /**
     * Clearing first means a reload drops signs deleted from the file; a missing file or a missing
     * "signs" section leaves the map empty.
     */
    public void load() {
        signToArena.clear();
        if (Files.notExists(signsFile)) {
            return;
        }
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(signsFile.toFile());
        ConfigurationSection section = yaml.getConfigurationSection("signs");
        if (section == null) {
            return;
        }
        for (String key : section.getKeys(false)) {
            ConfigurationSection entry = section.getConfigurationSection(key);
            if (entry == null) {
                continue;
            }
            String world = entry.getString("world");
            String arenaId = entry.getString("arena");
            // Entries without a world or arena are skipped; missing coordinates read as 0 through
            // getInt's default.
            if (world == null || world.isBlank() || arenaId == null || arenaId.isBlank()) {
                continue;
            }
            int x = entry.getInt("x");
            int y = entry.getInt("y");
            int z = entry.getInt("z");
            signToArena.put(new SignKey(world, x, y, z), arenaId);
        }
        logger.info("Loaded " + signToArena.size() + " Battle Box join sign(s) from signs.yml.");
    }

    /**
     * Synchronized so two saves never write the file at the same time; the entry snapshot lets the
     * map keep changing while the file is written.
     */
    public synchronized void save() {
        try {
            Path parent = signsFile.getParent();
            if (parent != null) {
                Files.createDirectories(parent);
            }
            YamlConfiguration yaml = new YamlConfiguration();
            List<Map.Entry<SignKey, String>> entries = new ArrayList<>(signToArena.entrySet());
            for (int i = 0; i < entries.size(); i++) {
                SignKey key = entries.get(i).getKey();
                // Keys are renumbered s0, s1, … on every save in map iteration order; load ignores
                // key names, so they carry no identity.
                String base = "signs.s" + i + ".";
                yaml.set(base + "world", key.worldName());
                yaml.set(base + "x", key.x());
                yaml.set(base + "y", key.y());
                yaml.set(base + "z", key.z());
                yaml.set(base + "arena", entries.get(i).getValue());
            }
            yaml.save(signsFile.toFile());
        } catch (IOException ex) {
            logger.warning("Failed to save signs.yml: " + ex.getMessage());
        }
    }

    public void bindSign(
            @NotNull Location location,
            @NotNull ArenaDefinition arena,
            @Nullable BattleBoxMatch match,
            int configuredTeamSize) {
        // An existing binding at the same block is overwritten, so rebinding a sign moves it to
        // the new arena.
        SignKey key = SignKey.fromLocation(location);
        signToArena.put(key, arena.id());
        // Saved before drawing, so the binding persists even when the chunk is unloaded and the
        // sign is not redrawn.
        save();
        updateSingleSign(key, arena.id(), arena, match, configuredTeamSize);
    }

    public @NotNull Optional<String> unbindSign(@NotNull Location location) {
        if (location.getWorld() == null) {
            return Optional.empty();
        }
        String removed = signToArena.remove(SignKey.fromLocation(location));
        if (removed != null) {
            save();
        }
        return Optional.ofNullable(removed);
    }

    public @NotNull Optional<String> findArenaForSign(@NotNull Location location) {
        if (location.getWorld() == null) {
            return Optional.empty();
        }
        return Optional.ofNullable(signToArena.get(SignKey.fromLocation(location)));
    }

    public void updateSignsForArena(
            @NotNull String arenaId,
            @NotNull ArenaManager arenaManager,
            @NotNull MatchManager matchManager) {
        ArenaDefinition arena = arenaManager.find(arenaId).orElse(null);
        BattleBoxMatch match = matchManager.matchForArena(arenaId).orElse(null);
        // Read once for all matching signs, clamped to at least 1 as in the listener.
        int teamSize = Math.max(1, matchManager.configSupplier().get().rules().teamSize());
        for (Map.Entry<SignKey, String> entry : signToArena.entrySet()) {
            // Linear scan over every bound sign, since the map is keyed by position and not by
            // arena.
            if (entry.getValue().equals(arenaId)) {
                updateSingleSign(entry.getKey(), arenaId, arena, match, teamSize);
            }
        }
    }

    public void updateAllSigns(@NotNull ArenaManager arenaManager, @NotNull MatchManager matchManager) {
        int teamSize = Math.max(1, matchManager.configSupplier().get().rules().teamSize());
        for (Map.Entry<SignKey, String> entry : signToArena.entrySet()) {
            String arenaId = entry.getValue();
            ArenaDefinition arena = arenaManager.find(arenaId).orElse(null);
            BattleBoxMatch match = matchManager.matchForArena(arenaId).orElse(null);
            updateSingleSign(entry.getKey(), arenaId, arena, match, teamSize);
        }
    }

    private void updateSingleSign(
            @NotNull SignKey key,
            @NotNull String arenaId,
            @Nullable ArenaDefinition arena,
            @Nullable BattleBoxMatch match,
            int configuredTeamSize) {
        World world = Bukkit.getWorld(key.worldName());
        if (world == null) {
            return;
        }
        // An arithmetic shift by 4 turns a block coordinate into a chunk coordinate, also for
        // negatives: x = 37 gives 2, and x = -1 gives -1.
        int chunkX = key.x() >> 4;
        int chunkZ = key.z() >> 4;
        // Unloaded chunks are skipped so updates never load them; the check repeats inside the
        // task because the chunk may unload before it runs.
        if (!world.isChunkLoaded(chunkX, chunkZ)) {
            return;
        }
        scheduler.runAtLocation(new Location(world, key.x(), key.y(), key.z()), () -> {
            if (!world.isChunkLoaded(chunkX, chunkZ)) {
                return;
            }
            Block block = world.getBlockAt(key.x(), key.y(), key.z());
            if (!(block.getState() instanceof Sign sign)) {
                return;
            }
            // Without a definition the raw arena id is shown instead of a display name.
            String arenaLabel = arena != null ? arena.displayName() : arenaId;
            String statusLine;
            String countLine;
            // A deleted arena, or one that is not ready and enabled, is shown as Offline whatever
            // its match state.
            if (arena == null || !arena.isReadyAndEnabled()) {
                statusLine = "<dark_gray>Offline</dark_gray>";
                countLine = "<gray>Unavailable</gray>";
            } else {
                int players = match != null ? match.playerCount() : 0;
                // Without a match, capacity is required teams times team size; for example, 2
                // teams of 4 shows "0/8".
                int maxPlayers = match != null
                        ? match.maxPlayers()
                        : TeamColor.requiredTeams(arena.gameMode()).size() * configuredTeamSize;
                MatchState state = match != null ? match.state() : MatchState.WAITING;
                statusLine = switch (state) {
                    // Full appears only while WAITING, once players reach the capacity; later
                    // states show their own label.
                    case WAITING -> players >= maxPlayers ? "<gold>Full</gold>" : "<green>Waiting</green>";
                    case STARTING -> "<gold>Starting</gold>";
                    case ACTIVE, KIT_SELECTION, ROUND_END -> "<red>In Game</red>";
                    case RESETTING, MATCH_END -> "<yellow>Resetting</yellow>";
                };
                // Only ROUND_ROBIN_4X4 shows "4x4"; every other mode is labelled "4v4".
                String modeTag = arena.gameMode() == GameModeType.ROUND_ROBIN_4X4 ? "4x4" : "4v4";
                countLine = "<white>" + players + "/" + maxPlayers + "</white> <dark_gray>|</dark_gray> <aqua>" + modeTag + "</aqua>";
            }
            SignSide front = sign.getSide(Side.FRONT);
            front.line(0, SetupMessages.parse("<gradient:#ff5555:#ffaa00><bold>[BattleBox]</bold></gradient>"));
            front.line(1, SetupMessages.parse("<white><name></white>", Placeholder.unparsed("name", arenaLabel)));
            front.line(2, SetupMessages.parse(statusLine));
            front.line(3, SetupMessages.parse(countLine));
            // Neither forced nor with physics: the state is written only if the block is still
            // this sign, and neighbours are not updated.
            sign.update(false, false);
        });
    }
}
