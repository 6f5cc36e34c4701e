/*
 * Turns Java world folders, .zip archives and already loaded worlds into whole-world arenas.
 * discoverImportableWorlds lists candidates from loaded worlds, the server world container and the
 * plugin worlds folder. importWorld, importZipAsync or importAndEnterSetup then carry a chosen
 * entry through name checks, optional archive extraction, world loading and arena saving. Every
 * import path ends in finalizeWorldImport, which loads the world with a VoidChunkGenerator when it
 * is not already loaded, applies fixed minigame settings and saves an ArenaDefinition draft
 * through the shared ArenaManager. Bedrock layouts and .mcworld names are never loaded; they end
 * in a failed result whose message carries CHUNKER_URL, which the player-facing path detects to
 * show a clickable conversion notice. Outside Folia, world loading must happen on the main thread;
 * on Folia, only worlds that are already loaded can be imported.
 */
package io.github.meldevio.battlebox1920.arena.world;

import io.github.meldevio.battlebox1920.arena.ArenaDefinition;
import io.github.meldevio.battlebox1920.arena.ArenaManager;
import io.github.meldevio.battlebox1920.arena.ArenaRepository;
import io.github.meldevio.battlebox1920.config.BattleBoxConfig;
import io.github.meldevio.battlebox1920.core.ErrorLogger;
import io.github.meldevio.battlebox1920.core.FoliaScheduler;
import io.github.meldevio.battlebox1920.core.PlatformSupport;
import io.github.meldevio.battlebox1920.setup.SetupMessages;
import io.github.meldevio.battlebox1920.setup.SetupSessionManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.ForkJoinPool;
import java.util.function.Supplier;
import java.util.logging.Logger;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;

import org.bukkit.Bukkit;
import org.bukkit.Difficulty;
import org.bukkit.GameRule;
import org.bukkit.GameRules;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.WorldCreator;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Imports existing Minecraft Java Edition world folders as whole-world minigame arenas.
 *
 * <p>World folder lifecycle only — this class does not reset arena state.</p>
 */
public final class WorldImportManager {

    /** Maximum archive entries allowed via zip extraction. */
    public static final int MAX_ZIP_ENTRIES = 50_000;
    /** Maximum total uncompressed bytes allowed via zip extraction (1 GiB). */
    public static final long MAX_ZIP_UNCOMPRESSED_BYTES = 1L * 1024 * 1024 * 1024;
    /** Bedrock .mcworld / .zip conversion service (linked to players). */
    public static final String CHUNKER_URL = "https://chunker.app";

    /**
     * Matches letters, digits, space, underscore, dot and hyphen over the whole trimmed name;
     * isValidWorldName also rejects any '..', so 'my.map' passes but 'a..b' does not.
     */
    private static final Pattern SAFE_WORLD_NAME = Pattern.compile("^[A-Za-z0-9 _.-]+$");

    /**
     * Records where discoverImportableWorlds found an entry; the label is display text only and is
     * never used to build a path.
     */
    public enum WorldSource {
        SERVER_CONTAINER("Server World Folder"),
        PLUGIN_WORLDS("plugins/BattleBox1920/worlds"),
        LOADED_ONLY("Loaded World");

        private final String label;

        WorldSource(final @NotNull String label) {
            this.label = label;
        }

        public @NotNull String label() {
            return label;
        }
    }

    /** How an importable entry in the wizard/GUI will be ingested. */
    public enum WorldImportSource {
        /** Standard Java world folder on disk. */
        FOLDER("World Folder"),
        /** .zip archive containing a single Java world (staged + extracted). */
        ZIP(".zip Archive"),
        /** Bedrock .mcworld — unsupported; convert at {@link #CHUNKER_URL}. */
        MCWORLD("Bedrock .mcworld (Unsupported)"),
        /** Already loaded in Bukkit (no disk ingest needed beyond arena save). */
        LOADED_WORLD("Loaded World");

        private final String label;

        WorldImportSource(final @NotNull String label) {
            this.label = label;
        }

        public @NotNull String label() {
            return label;
        }
    }

    /**
     * One discovery entry. For ZIP entries the name keeps its .zip extension, because the import
     * methods strip it themselves. loaded is true for loaded worlds and for folders whose name
     * Bukkit currently has loaded.
     */
    public record ImportableWorld(
            @NotNull String name,
            @NotNull WorldSource source,
            @NotNull WorldImportSource importSource,
            boolean loaded) {
        /**
         * Derives importSource from the source alone: LOADED_ONLY maps to LOADED_WORLD and every
         * other source maps to FOLDER. ZIP and MCWORLD entries must therefore use the canonical
         * constructor, as scanDirectory does.
         */
        public ImportableWorld(final @NotNull String name, final @NotNull WorldSource source, final boolean loaded) {
            this(
                    name,
                    source,
                    source == WorldSource.LOADED_ONLY
                            ? WorldImportSource.LOADED_WORLD
                            : WorldImportSource.FOLDER,
                    loaded);
        }

        public @NotNull String name() {
            return name;
        }

        public @NotNull WorldSource source() {
            return source;
        }

        public @NotNull WorldImportSource importSource() {
            return importSource;
        }
    }

    /**
     * Outcome of an import; arena is non-null only on success. importAndEnterSetup also inspects
     * message and treats any message containing CHUNKER_URL as a Bedrock rejection.
     */
    public record ImportResult(boolean success, @NotNull String message, @Nullable ArenaDefinition arena) {
        public @NotNull String message() {
            return message;
        }

        public @Nullable ArenaDefinition arena() {
            return arena;
        }
    }

    /**
     * Signals a Bedrock layout inside an archive. Extending IOException lets extractZipArchive
     * throw it through its IOException signature, while callers still catch it first and answer
     * with bedrockConversionResult instead of a generic failure.
     */
    private static final class BedrockArchiveException extends IOException {
        BedrockArchiveException(final @NotNull String message) {
            super(message);
        }
    }

    /**
     * Worlds are staged into and loaded from serverWorldsDir; pluginWorldsDir is only read from,
     * as a drop folder for folders and archives.
     */
    private final Path serverWorldsDir;
    private final Path pluginWorldsDir;
    private final ArenaManager arenaManager;
    private final Supplier<BattleBoxConfig> configSupplier;
    /**
     * May be null; errorLogger() then falls back to ErrorLogger.global().
     */
    private final @Nullable Logger logger;

    /**
     * Uses Bukkit's world container as the server root and the worlds subfolder of the plugin data
     * path as the drop folder, so it needs a running server for Bukkit.getWorldContainer().
     */
    public WorldImportManager(
            final @NotNull Plugin plugin,
            final @NotNull ArenaManager arenaManager,
            final @NotNull Supplier<BattleBoxConfig> configSupplier,
            final @Nullable Logger logger) {
        this(
                Bukkit.getWorldContainer().toPath(),
                Objects.requireNonNull(plugin, "plugin").getDataPath().resolve("worlds"),
                arenaManager,
                configSupplier,
                logger);
    }

    /**
     * Path-based constructor that needs no plugin instance; every argument except the logger is
     * checked for null.
     */
    public WorldImportManager(
            final @NotNull Path serverWorldsDir,
            final @NotNull Path pluginWorldsDir,
            final @NotNull ArenaManager arenaManager,
            final @NotNull Supplier<BattleBoxConfig> configSupplier,
            final @Nullable Logger logger) {
        // Normalising matters because resolved children are normalised too: with a root of '.',
        // resolving 'arena' and normalising gives 'arena', which does not start with '.', so every
        // containment check would fail.
        this.serverWorldsDir = Objects.requireNonNull(serverWorldsDir, "serverWorldsDir")
                .toAbsolutePath()
                .normalize();
        this.pluginWorldsDir = Objects.requireNonNull(pluginWorldsDir, "pluginWorldsDir")
                .toAbsolutePath()
                .normalize();
        this.arenaManager = Objects.requireNonNull(arenaManager, "arenaManager");
        this.configSupplier = Objects.requireNonNull(configSupplier, "configSupplier");
        this.logger = logger;
    }

    public @NotNull Path pluginWorldsDir() {
        return pluginWorldsDir;
    }

    /** Creates {@code plugins/BattleBox1920/worlds/} on disk if missing. */
    public void ensurePluginWorldsDirExists() {
        // createDirectories does nothing when the folder already exists; a failure is logged and
        // swallowed, so later scans simply find no plugin worlds.
        try {
            Files.createDirectories(pluginWorldsDir);
        } catch (final IOException ex) {
            errorLogger().log("creating plugin worlds directory " + pluginWorldsDir, ex);
        }
    }

    /**
     * Discovers importable worlds that are not the default world and not already bound to an arena.
     * Directory scans use valid {@code level.dat} to skip lobby/plugin/internal folders.
     */
    public @NotNull List<ImportableWorld> discoverImportableWorlds() {
        // Holds lower-cased world names already used by arenas, so skip checks ignore case: an
        // arena on 'Arena1' hides a folder named 'arena1'.
        final Set<String> boundWorlds = new HashSet<>();
        for (final ArenaDefinition arena : this.arenaManager.all()) {
            boundWorlds.add(arena.worldName().toLowerCase(Locale.ROOT));
        }
        // The first loaded world, or 'world' when there is no server or no world; it is always
        // excluded from discovery.
        final String defaultWorld = resolveDefaultWorldName();

        // Keyed by lower-cased name, in insertion order. Loaded worlds go in first with put and
        // the directory scans use putIfAbsent, so a loaded world wins over a folder of the same
        // name, and the server container wins over the plugin folder.
        final Map<String, ImportableWorld> discovered = new LinkedHashMap<>();
        // Lets discovery run without a Bukkit server; only the disk scans contribute then.
        if (Bukkit.getServer() != null) {
            for (final World loaded : Bukkit.getWorlds()) {
                final String name = loaded.getName();
                if (shouldSkipWorld(name, defaultWorld, boundWorlds)) {
                    continue;
                }
                discovered.put(
                        name.toLowerCase(Locale.ROOT),
                        new ImportableWorld(
                                name, WorldSource.LOADED_ONLY, WorldImportSource.LOADED_WORLD, true));
            }
        }

        scanDirectory(this.serverWorldsDir, WorldSource.SERVER_CONTAINER, defaultWorld, boundWorlds, discovered);
        scanDirectory(this.pluginWorldsDir, WorldSource.PLUGIN_WORLDS, defaultWorld, boundWorlds, discovered);

        // The returned order is alphabetical ignoring case, independent of which source found each
        // entry first.
        return discovered.values().stream()
                .sorted(Comparator.comparing(ImportableWorld::name, String.CASE_INSENSITIVE_ORDER))
                .toList();
    }

    /**
     * Stages and imports a world synchronously.
     *
     * <p><strong>Folia:</strong> Bukkit world loading is not supported — worlds must already be
     * loaded before they can be imported.</p>
     */
    public @NotNull ImportResult importWorld(final @NotNull String rawWorldFolder, final @Nullable String requestedArenaId) {
        // The raw input is checked before anything else; the name rules reject separators and
        // '..', so the name can later be resolved under a root without leaving it.
        if (!isValidWorldName(rawWorldFolder)) {
            return new ImportResult(
                    false,
                    "Invalid world name '" + rawWorldFolder + "'. Avoid '..' or path separators.",
                    null);
        }
        final String trimmedInput = rawWorldFolder.trim();
        // .mcworld is rejected by name alone, without touching disk.
        if (isMcWorld(trimmedInput)) {
            return bedrockConversionResult(trimmedInput);
        }
        // Removes one trailing .zip or .mcworld, ignoring case: 'Castle.ZIP' becomes 'Castle',
        // which then names both the target folder and the loaded world.
        final String worldName = stripArchiveExtension(trimmedInput);
        // Checked again because stripping can leave an invalid name; for example '.zip' becomes an
        // empty string.
        if (!isValidWorldName(worldName)) {
            return new ImportResult(false, "Invalid target world name derived from '" + trimmedInput + "'.", null);
        }
        // A null or blank requested ID falls back to the world name. sanitizeArenaId lower-cases
        // it and replaces spaces, so input 'My Map.zip' with no ID reaches
        // ArenaRepository.sanitizeId as 'my_map'.
        final String arenaId =
                sanitizeArenaId(requestedArenaId == null || requestedArenaId.isBlank() ? worldName : requestedArenaId);
        if (arenaId.isEmpty()) {
            return new ImportResult(false, "Could not derive a valid arena ID from '" + worldName + "'.", null);
        }
        // Duplicate IDs are refused before any extraction, so a clash never leaves an extracted
        // folder behind.
        if (this.arenaManager.find(arenaId).isPresent()) {
            return new ImportResult(false, "An arena with ID '" + arenaId + "' already exists.", null);
        }

        // Only archives go through extraction; plain folder names fall straight through to
        // finalizeWorldImport.
        if (isZipArchive(trimmedInput)) {
            // Looks in the plugin worlds folder first, then in the server root.
            final Path zipPath = resolveZipSourcePath(trimmedInput);
            if (zipPath == null) {
                return new ImportResult(
                        false,
                        "Archive '" + trimmedInput + "' was not found in plugins/BattleBox1920/worlds/ or server root.",
                        null);
            }
            // On Folia an archive is accepted only when a world with the stripped name is already
            // loaded.
            if (PlatformSupport.isFolia() && (Bukkit.getServer() == null || Bukkit.getWorld(worldName) == null)) {
                return new ImportResult(
                        false,
                        "Folia does not support dynamic runtime world loading. Pre-load '"
                                + worldName
                                + "' on startup first, then re-run /bb import.",
                        null);
            }
            try {
                // Resolving under serverWorldsDir and checking the prefix keeps the extraction
                // target inside the server root.
                final Path targetDir = this.serverWorldsDir.resolve(worldName).normalize();
                if (!targetDir.startsWith(this.serverWorldsDir)) {
                    throw new IOException("Path traversal detected for archive target: " + worldName);
                }
                // Fails if the target folder already exists with content, so re-importing an
                // archive whose world folder is still present stops here.
                extractZipArchive(zipPath, targetDir);
            } catch (final BedrockArchiveException ex) {
                errorLogger().log("importing Bedrock-structured archive '" + trimmedInput + "'", ex);
                return bedrockConversionResult(trimmedInput);
            } catch (final Throwable t) {
                errorLogger().log("extracting zip archive '" + trimmedInput + "'", t);
                return new ImportResult(
                        false,
                        "Failed to extract archive '"
                                + trimmedInput
                                + "' ("
                                + describeThrowable(t)
                                + "). Check console for details.",
                        null);
            }
        }
        // Folder imports and freshly extracted archives both finish here on the calling thread;
        // outside Folia, finalizeWorldImport refuses to load an unloaded world off the main
        // thread.
        return finalizeWorldImport(worldName, arenaId);
    }

    /**
     * Imports a {@code .zip} archive without blocking the server tick: extraction runs on an async
     * worker, then world load and arena save run on Bukkit's global/main thread.
     */
    public @NotNull CompletableFuture<ImportResult> importZipAsync(
            final @NotNull String zipFileName, final @Nullable String requestedArenaId, final @Nullable FoliaScheduler scheduler) {
        // Follows the same validation order as importWorld, but every early failure comes back as
        // an already completed future, so callers always have a future to chain on.
        if (!isValidWorldName(zipFileName)) {
            return CompletableFuture.completedFuture(
                    new ImportResult(false, "Invalid archive name '" + zipFileName + "'.", null));
        }
        final String trimmed = zipFileName.trim();
        final String worldName = stripArchiveExtension(trimmed);
        if (!isValidWorldName(worldName)) {
            return CompletableFuture.completedFuture(
                    new ImportResult(false, "Invalid world name derived from archive '" + trimmed + "'.", null));
        }
        final String arenaId =
                sanitizeArenaId(requestedArenaId == null || requestedArenaId.isBlank() ? worldName : requestedArenaId);
        if (arenaId.isEmpty()) {
            return CompletableFuture.completedFuture(
                    new ImportResult(false, "Could not derive a valid arena ID from '" + trimmed + "'.", null));
        }
        if (this.arenaManager.find(arenaId).isPresent()) {
            return CompletableFuture.completedFuture(
                    new ImportResult(false, "An arena with ID '" + arenaId + "' already exists.", null));
        }
        // Resolved on the caller's thread, before any work is scheduled.
        final Path zipPath = resolveZipSourcePath(trimmed);
        if (zipPath == null) {
            return CompletableFuture.completedFuture(new ImportResult(
                    false,
                    "Archive '" + trimmed + "' was not found in plugins/BattleBox1920/worlds/ or server root.",
                    null));
        }

        // On Folia this proceeds only for a world already loaded under the stripped name; the
        // extraction step below then skips the archive entirely.
        if (PlatformSupport.isFolia() && (Bukkit.getServer() == null || Bukkit.getWorld(worldName) == null)) {
            return CompletableFuture.completedFuture(new ImportResult(
                    false,
                    "Folia does not support dynamic runtime world loading. Pre-load '"
                            + worldName
                            + "' on startup first, then re-run /bb import.",
                    null));
        }

        // Computed up front, so the traversal check fails immediately instead of inside the
        // worker.
        final Path targetDir = this.serverWorldsDir.resolve(worldName).normalize();
        if (!targetDir.startsWith(this.serverWorldsDir)) {
            return CompletableFuture.completedFuture(
                    new ImportResult(false, "Path traversal detected for archive target '" + worldName + "'.", null));
        }

        // With a scheduler, extraction runs through its runAsync; without one, it uses the common
        // ForkJoinPool, so the method still works when no FoliaScheduler is passed.
        final Executor asyncExecutor = scheduler != null ? scheduler::runAsync : ForkJoinPool.commonPool();

        // Extraction is skipped when a world of that name is already loaded, so the loaded world
        // is used as it is and its folder is never written to.
        final CompletableFuture<Path> extractFuture = CompletableFuture.supplyAsync(() -> {
            try {
                if (Bukkit.getServer() == null || Bukkit.getWorld(worldName) == null) {
                    extractZipArchive(zipPath, targetDir);
                }
                return targetDir;
            } catch (final Throwable t) {
                // supplyAsync cannot throw checked exceptions, so every failure is wrapped in
                // CompletionWrapper and unwrapped again by unwrapWrapper in the exceptionally
                // stage.
                throw new CompletionWrapper(t);
            }
        }, asyncExecutor);

        // Runs only after extraction succeeds. finalizeWorldImport may load a world, so it is
        // handed to the scheduler's global thread when a scheduler exists and either the platform
        // is Folia or the current thread is not the primary one.
        final CompletableFuture<ImportResult> pipeline = extractFuture.thenCompose(ignored -> {
            if (scheduler != null && Bukkit.getServer() != null
                    && (PlatformSupport.isFolia() || !Bukkit.isPrimaryThread())) {
                // Bridges the callback-based runGlobal into the future chain; completing
                // exceptionally sends failures to the same exceptionally handler as extraction
                // errors.
                final CompletableFuture<ImportResult> resultFuture = new CompletableFuture<>();
                scheduler.runGlobal(
                        () -> {
                            try {
                                resultFuture.complete(finalizeWorldImport(worldName, arenaId));
                            } catch (final Throwable t) {
                                resultFuture.completeExceptionally(t);
                            }
                        });
                return resultFuture;
            }
            // Runs inline on the thread that finished extraction. Without a scheduler that is a
            // common-pool thread, where finalizeWorldImport returns a main-thread failure unless
            // the world is already loaded.
            return CompletableFuture.completedFuture(finalizeWorldImport(worldName, arenaId));
        });

        // The exceptionally stage turns every failure into a failed ImportResult before the future
        // is passed to handleFuture with a descriptive label.
        return errorLogger()
                .handleFuture(
                        pipeline.exceptionally(error -> {
                            // Failures arrive wrapped in CompletionException and, from extraction,
                            // also in CompletionWrapper; both layers are removed so the Bedrock
                            // test and the message see the real cause.
                            final Throwable root = unwrapWrapper(error);
                            errorLogger().log("importing archive '" + trimmed + "'", root);
                            // Bedrock archives yield the conversion result, whose message contains
                            // CHUNKER_URL for the player-facing path to detect.
                            if (root instanceof BedrockArchiveException) {
                                return bedrockConversionResult(trimmed);
                            }
                            return new ImportResult(
                                    false,
                                    "Failed to import archive '"
                                            + trimmed
                                            + "' ("
                                            + describeThrowable(root)
                                            + "). Check console for details.",
                                    null);
                        }),
                        "async zip import of '" + trimmed + "'");
    }

    /**
     * Import and enter setup on the global region thread (Folia-safe). Bedrock {@code .mcworld}
     * files are rejected with a conversion link — they cannot be staged or loaded on the server.
     */
    public void importAndEnterSetup(
            final @NotNull Player player,
            final @NotNull String worldFolder,
            final @Nullable String requestedArenaId,
            final @NotNull SetupSessionManager setupManager,
            final @NotNull FoliaScheduler scheduler) {
        // Outside Folia, a call from a non-main thread resubmits itself to the global thread and
        // returns; the rerun is skipped if the player has left. Everything below therefore runs on
        // the main thread, or on the calling thread under Folia.
        if (!PlatformSupport.isFolia() && !Bukkit.isPrimaryThread()) {
            scheduler.runGlobal(() -> {
                if (player.isOnline()) {
                    importAndEnterSetup(player, worldFolder, requestedArenaId, setupManager, scheduler);
                }
            });
            return;
        }

        // String.valueOf keeps the placeholder from receiving null, a value isValidWorldName
        // always rejects.
        if (!isValidWorldName(worldFolder)) {
            SetupMessages.send(
                    player,
                    "<red>Invalid world name <yellow><name></yellow>. Avoid '..' or path separators.</red>",
                    Placeholder.unparsed("name", String.valueOf(worldFolder)));
            return;
        }

        final String trimmed = worldFolder.trim();
        // Bedrock names get the clickable conversion notice instead of a plain failure line.
        if (isMcWorld(trimmed)) {
            sendMcWorldNotice(player, trimmed);
            return;
        }

        // A player already in a setup session is refused before any disk work.
        if (setupManager.isInSetup(player)) {
            SetupMessages.send(
                    player,
                    "<red>Exit your current setup session (<white>/bb setup exit</white>) first.</red>");
            return;
        }

        // A draft built from the stripped name lets canEnterSetup run its checks before anything
        // is imported. 'import' is used as its ID when the preview ID sanitises to empty, and this
        // code never saves the draft.
        final String strippedName = stripArchiveExtension(trimmed);
        final String previewId = sanitizeArenaId(
                requestedArenaId == null || requestedArenaId.isBlank() ? strippedName : requestedArenaId);
        final ArenaDefinition guardPlaceholder = ArenaDefinition.createDraft(
                previewId.isEmpty() ? "import" : previewId,
                strippedName,
                strippedName,
                this.configSupplier.get().gameMode(),
                this.configSupplier.get().rules().defaultCenterMaterial(),
                60,
                15,
                false,
                true);
        // A refusal ends the call with nothing written to disk.
        if (!setupManager.canEnterSetup(player, guardPlaceholder)) {
            return;
        }

        // Archives take the async path, so extraction never blocks the thread running this method.
        if (isZipArchive(trimmed)) {
            SetupMessages.send(
                    player,
                    "<aqua>Extracting <white><archive></white> asynchronously...</aqua>",
                    Placeholder.unparsed("archive", trimmed));
            // Passes the raw requested ID rather than previewId, so importZipAsync derives and
            // checks the ID itself.
            importZipAsync(trimmed, requestedArenaId, scheduler)
                    .whenComplete((importResult, error) -> scheduler.runForEntity(
                            player,
                            () -> {
                                // Runs on the player's scheduler through runForEntity. A player
                                // who logged out meanwhile gets no reply, and a successful import
                                // stays saved.
                                if (!player.isOnline()) {
                                    return;
                                }
                                // Rarely set, because importZipAsync already converts its own
                                // failures into results; it covers anything thrown past that
                                // handler.
                                if (error != null) {
                                    errorLogger().logAndNotify(
                                            player,
                                            "importing zip world '" + trimmed + "'",
                                            "Failed to import '" + trimmed + "'.",
                                            error);
                                    return;
                                }
                                // Only a successful result that carries an arena moves the player
                                // into the world and then into setup.
                                if (importResult != null && importResult.success() && importResult.arena() != null) {
                                    teleportAdminIntoImportedArena(player, importResult, setupManager, scheduler);
                                    return;
                                }
                                final String msg = importResult != null
                                        ? importResult.message()
                                        : "Unknown import failure.";
                                // Detects the Bedrock case by the CHUNKER_URL inside
                                // bedrockConversionResult's message, and shows the clickable
                                // notice in place of the raw text.
                                if (msg.contains(CHUNKER_URL)) {
                                    sendMcWorldNotice(player, trimmed);
                                } else {
                                    SetupMessages.send(
                                            player,
                                            "<red><msg></red>",
                                            Placeholder.unparsed("msg", msg));
                                }
                            },
                            () -> {
                                // The offline callback only logs unexpected errors; ordinary
                                // failed results are dropped.
                                if (error != null) {
                                    errorLogger().log("importing zip world '" + trimmed + "' (player offline)", error);
                                }
                            }));
            return;
        }

        // Folder imports run synchronously on this thread, which the check at the start of the
        // method has made the main thread outside Folia.
        final ImportResult result;
        try {
            result = importWorld(trimmed, requestedArenaId);
        } catch (final Throwable t) {
            errorLogger().logAndNotify(
                    player,
                    "importing world '" + trimmed + "'",
                    "Failed to import world '" + trimmed + "'.",
                    t);
            return;
        }
        if (result.success() && result.arena() != null) {
            teleportAdminIntoImportedArena(player, result, setupManager, scheduler);
            return;
        }

        if (result.message().contains(CHUNKER_URL)) {
            sendMcWorldNotice(player, trimmed);
        } else {
            SetupMessages.send(
                    player,
                    "<red><msg></red>",
                    Placeholder.unparsed("msg", result.message()));
        }
    }

    /**
     * Auto-loads imported arena worlds on startup (Paper / non-Folia only).
     * On Folia only the plugin worlds directory is ensured; no worlds are loaded.
     */
    public void loadArenaWorldsOnStartup() {
        // The drop folder is created on every platform, before the Folia early return.
        ensurePluginWorldsDirExists();
        if (PlatformSupport.isFolia()) {
            return;
        }

        // Tracks world names exactly as stored, so several arenas on one world load it once;
        // unlike discovery, this comparison is case-sensitive.
        final Set<String> seen = new HashSet<>();
        for (final ArenaDefinition arena : this.arenaManager.all()) {
            final String worldName = arena.worldName();
            if (worldName.isBlank() || !seen.add(worldName)) {
                continue;
            }
            // An already loaded world is not reloaded; whole-world arenas still get the minigame
            // settings, while other arenas leave the world untouched.
            final World existing = Bukkit.getWorld(worldName);
            if (existing != null) {
                if (arena.wholeWorld()) {
                    applyMinigameSettings(existing);
                }
                continue;
            }

            // Stored names are checked again before being resolved under the server root, and
            // folders without a level.dat file are skipped silently.
            if (!isValidWorldName(worldName)) {
                continue;
            }
            final Path worldDir = this.serverWorldsDir.resolve(worldName).normalize();
            if (!isValidWorldDirectory(worldDir)) {
                continue;
            }

            try {
                // Checks the GZIP header first, then removes uid.dat and session.lock at the
                // folder root, before WorldCreator opens the folder.
                validateGzipLevelDat(worldDir.resolve("level.dat"));
                deleteStaleWorldLocks(worldDir);
                // Uses the same generator as finalizeWorldImport.
                final World loaded = new WorldCreator(worldName).generator(new VoidChunkGenerator()).createWorld();
                if (loaded != null) {
                    applyMinigameSettings(loaded, errorLogger());
                    if (this.logger != null) {
                        this.logger.info("Auto-loaded Battle Box arena world '" + worldName + "'.");
                    }
                }
            } catch (final Throwable t) {
                // One failing world is logged, and the loop moves on to the next arena.
                errorLogger().log("auto-loading arena world '" + worldName + "' on startup", t);
            }
        }
    }

    /**
     * Stages a world folder in the server root (copying from plugin staging if needed), cleans locks,
     * and verifies the layout. Does not load the world into Bukkit.
     */
    public boolean prepareWorldFiles(final @NotNull String rawWorldName) throws IOException {
        // Throws IllegalArgumentException for a bad name instead of returning false, so callers
        // can tell a bad name from a missing world.
        if (!isValidWorldName(rawWorldName)) {
            throw new IllegalArgumentException("Invalid world folder name: " + rawWorldName);
        }
        final String worldName = rawWorldName.trim();
        final Path serverTarget = this.serverWorldsDir.resolve(worldName).normalize();
        final Path pluginSource = this.pluginWorldsDir.resolve(worldName).normalize();

        // Both candidate paths must stay under their roots; the name rules already forbid
        // separators, so this is a second guard.
        if (!serverTarget.startsWith(this.serverWorldsDir) || !pluginSource.startsWith(this.pluginWorldsDir)) {
            throw new IllegalArgumentException("Path traversal detected for world: " + worldName);
        }

        // Copies from the plugin folder only when the server root lacks a valid world and the
        // plugin folder has one. A valid copy in the server root is never overwritten, and lock
        // files are left out of the copy.
        if (!isValidWorldDirectory(serverTarget) && isValidWorldDirectory(pluginSource)) {
            copyDirectoryExcludingLocks(pluginSource, serverTarget);
        }

        // Lock cleanup also runs for folders that were already in the server root.
        if (Files.isDirectory(serverTarget)) {
            deleteStaleWorldLocks(serverTarget);
        }

        // True means the server root now has a folder holding a level.dat file; the file's
        // contents are not checked here.
        return isValidWorldDirectory(serverTarget);
    }

    // ── Zip extraction (security-hardened) ────────────────────────────────

    /**
     * Extracts a Java world {@code .zip} into {@code destWorldDir} with full security hardening:
     *
     * <ul>
     *   <li><strong>Zip-Slip:</strong> every entry is path-normalised and rejected if
     *       it escapes the staging directory.</li>
     *   <li><strong>Partial-file safety:</strong> extraction goes to a sibling staging
     *       directory; only on success is it moved to {@code destWorldDir}.</li>
     *   <li><strong>Size limits:</strong> entry count and total uncompressed bytes are capped.</li>
     *   <li><strong>Sanitisation:</strong> {@code __MACOSX/}, {@code ._*}, {@code .DS_Store},
     *       {@code uid.dat}, and {@code session.lock} entries are silently skipped.</li>
     *   <li><strong>Structure detection:</strong> supports zips with a wrapper directory
     *       (e.g. {@code WorldName/level.dat}) and direct layouts ({@code level.dat} at root).</li>
     * </ul>
     *
     * @param zipFile      Java {@code .zip} archive on disk
     * @param destWorldDir final world folder inside the server world container
     * @throws IOException on extraction failure, structure violation, or security limit breach
     */
    public static void extractZipArchive(final @NotNull Path zipFile, final @NotNull Path destWorldDir)
            throws IOException {
        Objects.requireNonNull(zipFile, "zipFile");
        Objects.requireNonNull(destWorldDir, "destWorldDir");

        // Anything that is not a regular file fails here, including a missing path or a directory
        // with the archive's name.
        if (!Files.isRegularFile(zipFile)) {
            throw new IOException("Archive does not exist: " + zipFile);
        }

        // The parent is needed as the home of the staging sibling; a root path such as '/' has
        // none and is refused.
        final Path normalizedDest = destWorldDir.toAbsolutePath().normalize();
        final Path destParent = normalizedDest.getParent();
        if (destParent == null) {
            throw new IOException("Invalid destination world directory: " + normalizedDest);
        }

        // An existing empty folder is allowed and is replaced later; any content makes the call
        // fail before anything is written.
        if (Files.exists(normalizedDest) && !isEmptyDirectory(normalizedDest)) {
            throw new IOException(
                    "Target world folder '" + normalizedDest.getFileName() + "' already exists on disk.");
        }
        Files.createDirectories(destParent);

        // Extract into a sibling staging directory first, so a failure never leaves partial files.
        final Path stagingDir = Files.createTempDirectory(destParent, ".bb_import_staging_");
        // Set only after the move succeeds, so the finally block deletes the staging directory on
        // every other exit, including limit breaches and Bedrock rejections.
        boolean moved = false;

        // Reads entry names as UTF-8. The entries are enumerated twice: once to inspect the
        // archive and once to write.
        try (ZipFile zip = new ZipFile(zipFile.toFile(), StandardCharsets.UTF_8)) {

            // Pre-scan to detect structure and validate limits before any writes.
            boolean hasRootLevelDat = false;
            // Top-level folders that hold a level.dat file directly; 'MyWorld/level.dat' adds
            // 'MyWorld'.
            final Set<String> wrapperDirsWithLevelDat = new HashSet<>();
            boolean hasBedrockDb = false;
            boolean hasBedrockLevelName = false;
            // Counts every entry, skipped junk included, so the cap applies to the archive as
            // stored.
            int entryCount = 0;

            final Enumeration<? extends ZipEntry> scanEntries = zip.entries();
            while (scanEntries.hasMoreElements()) {
                final ZipEntry entry = scanEntries.nextElement();
                if (++entryCount > MAX_ZIP_ENTRIES) {
                    throw new IOException("Archive exceeds maximum allowed entry count ("
                            + MAX_ZIP_ENTRIES + ").");
                }
                // Absolute names and '..' segments abort during the scan, before anything is
                // written.
                final String normalized = validateAndNormalizeZipPath(entry.getName());
                if (isMacJunkPath(normalized) || normalized.isEmpty()) {
                    continue;
                }
                final String withoutTrailingSlash = normalized.endsWith("/")
                        ? normalized.substring(0, normalized.length() - 1)
                        : normalized;
                if (withoutTrailingSlash.isEmpty()) {
                    continue;
                }
                // A root level.dat file marks the direct layout; a directory entry with that name
                // does not count.
                if ("level.dat".equals(withoutTrailingSlash) && !entry.isDirectory()) {
                    hasRootLevelDat = true;
                } else {
                    final String[] parts = withoutTrailingSlash.split("/");
                    if (parts.length == 2 && "level.dat".equals(parts[1]) && !entry.isDirectory()) {
                        wrapperDirsWithLevelDat.add(parts[0]);
                    }
                    // Bedrock hints are a 'db' entry at the root or one level down, and
                    // levelname.txt at the same depths; both must be present for the archive to be
                    // treated as Bedrock.
                    if ("db".equals(parts[0]) || parts.length >= 2 && "db".equals(parts[1])) {
                        hasBedrockDb = true;
                    }
                    if ("levelname.txt".equals(withoutTrailingSlash)
                            || parts.length == 2 && "levelname.txt".equals(parts[1])) {
                        hasBedrockLevelName = true;
                    }
                }
            }

            // A Java level.dat at the root outranks Bedrock hints; the rejection applies only when
            // both Bedrock markers exist and no root level.dat does.
            if (hasBedrockDb && hasBedrockLevelName && !hasRootLevelDat) {
                throw new BedrockArchiveException(
                        "Detected Bedrock Edition world structure (db/ + levelname.txt) inside archive."
                                + " Convert it at " + CHUNKER_URL + " first.");
            }

            // Decides what to strip from entry names: nothing for the direct layout, or the single
            // wrapper folder plus '/'.
            final String commonPrefix;
            if (hasRootLevelDat) {
                commonPrefix = "";
            } else if (wrapperDirsWithLevelDat.size() == 1) {
                commonPrefix = wrapperDirsWithLevelDat.iterator().next() + "/";
            } else if (wrapperDirsWithLevelDat.size() > 1) {
                // Two wrappers that each hold a level.dat are ambiguous and refused rather than
                // merged.
                throw new IOException("Archive contains multiple world folders ("
                        + String.join(", ", wrapperDirsWithLevelDat) + "); package one world per zip.");
            } else if (hasBedrockDb && hasBedrockLevelName) {
                throw new BedrockArchiveException(
                        "Detected Bedrock Edition world structure (db/ + levelname.txt) inside archive."
                                + " Convert it at " + CHUNKER_URL + " first.");
            } else {
                // No layout was recognised, so nothing is extracted.
                throw new IOException("Archive '" + zipFile.getFileName()
                        + "' does not contain a valid Java Edition level.dat.");
            }

            // Extract to staging with size limit enforcement.
            long totalUncompressedBytes = 0L;
            // A single 8 KiB buffer is reused for every entry.
            final byte[] buffer = new byte[8192];
            final Enumeration<? extends ZipEntry> extractEntries = zip.entries();

            while (extractEntries.hasMoreElements()) {
                final ZipEntry entry = extractEntries.nextElement();
                String normalized = validateAndNormalizeZipPath(entry.getName());
                if (isMacJunkPath(normalized) || normalized.isEmpty()) {
                    continue;
                }
                // With a wrapper, entries outside it are dropped: 'MyWorld/region/r.0.0.mca'
                // becomes 'region/r.0.0.mca', while a top-level 'readme.txt' is skipped.
                if (!commonPrefix.isEmpty()) {
                    if (!normalized.startsWith(commonPrefix)) {
                        continue;
                    }
                    normalized = normalized.substring(commonPrefix.length());
                }
                // Removes slashes left after the prefix is cut off; for example, 'MyWorld//x'
                // leaves '/x'.
                while (normalized.startsWith("/")) {
                    normalized = normalized.substring(1);
                }
                // The wrapper folder's own entry becomes empty here and is skipped.
                if (normalized.isEmpty()) {
                    continue;
                }
                final String fileName = leafName(normalized);
                // Lock files are dropped at any depth; directories with those names are still
                // created.
                if (!entry.isDirectory() && ("uid.dat".equals(fileName) || "session.lock".equals(fileName))) {
                    continue;
                }

                // Zip-Slip guard: resolved path must be within the staging directory.
                final Path resolvedTarget = stagingDir.resolve(normalized).normalize();
                // stagingDir is absolute and the target is normalised, so any name that climbs out
                // fails this prefix test even if it got past the segment check.
                if (!resolvedTarget.startsWith(stagingDir)) {
                    throw new IOException("Zip-Slip path traversal rejected: " + entry.getName());
                }

                if (entry.isDirectory()) {
                    Files.createDirectories(resolvedTarget);
                    continue;
                }

                // Parents are created as needed, because an archive need not list its directory
                // entries.
                final Path parent = resolvedTarget.getParent();
                if (parent != null) {
                    Files.createDirectories(parent);
                }

                try (InputStream in = zip.getInputStream(entry);
                        OutputStream out = Files.newOutputStream(resolvedTarget)) {
                    int read;
                    // The byte cap is checked after each buffer, summed over all entries, so it
                    // counts bytes actually decompressed rather than sizes the archive declares. A
                    // breach stops mid-file, and the finally block discards the staging directory.
                    while ((read = in.read(buffer)) != -1) {
                        totalUncompressedBytes += read;
                        if (totalUncompressedBytes > MAX_ZIP_UNCOMPRESSED_BYTES) {
                            throw new IOException("Archive exceeds maximum uncompressed size limit (1 GiB).");
                        }
                        out.write(buffer, 0, read);
                    }
                }
            }

            // Runs before the move, so the published folder never has lock files at its root.
            deleteStaleWorldLocks(stagingDir);
            try {
                // If the extracted level.dat is missing or not GZIP and a Bedrock marker was seen,
                // the failure is reported as Bedrock instead of as a format error.
                validateGzipLevelDat(stagingDir.resolve("level.dat"));
            } catch (IOException ex) {
                if (hasBedrockDb || hasBedrockLevelName) {
                    throw new BedrockArchiveException(
                            "Detected Bedrock Edition level.dat inside archive. Convert it to Java Edition at "
                                    + CHUNKER_URL + '.');
                }
                throw ex;
            }

            // Given the earlier check, only an empty folder can exist here; it is removed so the
            // staging directory can be moved into its place.
            if (Files.exists(normalizedDest)) {
                Files.deleteIfExists(normalizedDest);
            }
            // Moving the whole staging directory publishes the world in one step under the final
            // name.
            Files.move(stagingDir, normalizedDest, StandardCopyOption.REPLACE_EXISTING);
            moved = true;

        } finally {
            if (!moved) {
                deleteRecursivelyQuietly(stagingDir);
            }
        }
    }

    /**
     * Resolves the source path of a {@code .zip} archive in {@code plugins/BattleBox1920/worlds/}
     * first, then falls back to the server root.
     *
     * @param rawArchiveName archive file name
     * @return resolved {@link Path}, or {@code null} if the file cannot be found
     */
    public @Nullable Path resolveZipSourcePath(final @NotNull String rawArchiveName) {
        if (!isValidWorldName(rawArchiveName)) {
            return null;
        }
        final String trimmed = rawArchiveName.trim();

        // Primary: plugins/BattleBox1920/worlds/
        final Path pluginArchive = this.pluginWorldsDir.resolve(trimmed).normalize();
        // A file in the plugin folder wins over a file of the same name in the server root; null
        // means neither root has a regular file of that name.
        if (pluginArchive.startsWith(this.pluginWorldsDir) && Files.isRegularFile(pluginArchive)) {
            return pluginArchive;
        }

        // Fallback: server root
        final Path serverArchive = this.serverWorldsDir.resolve(trimmed).normalize();
        if (serverArchive.startsWith(this.serverWorldsDir) && Files.isRegularFile(serverArchive)) {
            return serverArchive;
        }

        return null;
    }

    /** Sends a conversion notice for a rejected .mcworld file. */
    public static void sendMcWorldNotice(final @NotNull CommandSender sender, final @NotNull String fileName) {
        SetupMessages.send(
                sender,
                "<red><bold>.mcworld is a Bedrock Edition archive</bold></red>"
                        + " <gray>(<white><file></white>) and cannot be loaded directly on Java/Paper servers.</gray>",
                Placeholder.unparsed("file", fileName));
        // Sends a second message made of three parsed pieces, where only the CHUNKER_URL piece
        // opens the link on click and shows hover text.
        sender.sendMessage(
                SetupMessages.parse("<yellow>Convert it to a Java Edition 26.1+ <white>.zip</white> first using </yellow>")
                        .append(SetupMessages.parse("<aqua><underlined>" + CHUNKER_URL + "</underlined></aqua>")
                                .clickEvent(ClickEvent.openUrl(CHUNKER_URL))
                                .hoverEvent(HoverEvent.showText(
                                        SetupMessages.parse("<green>Click to open Chunker World Converter</green>"))))
                        .append(SetupMessages.parse(
                                "<yellow>, then place the converted <white>.zip</white> into <aqua>plugins/BattleBox1920/worlds/</aqua>.</yellow>")));
    }

    /**
     * Convenience overload that reports game rule failures to ErrorLogger.global().
     */
    public static void applyMinigameSettings(final @NotNull World world) {
        applyMinigameSettings(world, ErrorLogger.global());
    }

    /**
     * Turns off autosave, then fixes difficulty, time and clear weather. Game rules are set one at
     * a time through setGameRuleSafely, so a rule the server rejects is logged without skipping
     * the rest.
     */
    public static void applyMinigameSettings(final @NotNull World world, final @NotNull ErrorLogger errorLogger) {
        world.setAutoSave(false);
        world.setDifficulty(Difficulty.NORMAL);
        world.setTime(6000);
        world.setStorm(false);
        world.setThundering(false);
        setGameRuleSafely(world, GameRules.ADVANCE_TIME, false, errorLogger);
        setGameRuleSafely(world, GameRules.ADVANCE_WEATHER, false, errorLogger);
        setGameRuleSafely(world, GameRules.SPAWN_MOBS, false, errorLogger);
        setGameRuleSafely(world, GameRules.FIRE_SPREAD_RADIUS_AROUND_PLAYER, 0, errorLogger);
        setGameRuleSafely(world, GameRules.SHOW_ADVANCEMENT_MESSAGES, false, errorLogger);
        setGameRuleSafely(world, GameRules.KEEP_INVENTORY, true, errorLogger);
    }

    /**
     * Reads only the first two bytes and compares them with the GZIP magic bytes 0x1F 0x8B; the
     * file is not decompressed, so a damaged body still passes.
     */
    public static void validateGzipLevelDat(final @NotNull Path levelDat) throws IOException {
        if (!Files.isRegularFile(levelDat)) {
            throw new IOException("Missing level.dat file at " + levelDat);
        }
        final long size = Files.size(levelDat);
        // Files under two bytes are refused before any read.
        if (size < 2) {
            throw new IOException("level.dat is empty or truncated (" + size + " bytes)");
        }
        final byte[] header = new byte[2];
        try (InputStream in = Files.newInputStream(levelDat)) {
            final int read = in.readNBytes(header, 0, 2);
            if (read < 2 || header[0] != (byte) 0x1F || header[1] != (byte) 0x8B) {
                // Each byte is masked with 0xFF, so a negative byte prints as two hex digits.
                final String hex = String.format(Locale.ROOT, "0x%02X 0x%02X", header[0] & 0xFF, header[1] & 0xFF);
                throw new IOException("level.dat is not in GZIP format (header bytes: " + hex + ")");
            }
        }
    }

    /**
     * Works on the trimmed name: 'Arena 1' and ' Arena 1 ' both pass. Null, blank, any '..', '/'
     * or '\\', and characters outside the pattern all fail. '.' alone would match the pattern,
     * hence the explicit test; callers trim again before using the name.
     */
    public static boolean isValidWorldName(final @Nullable String name) {
        if (name == null) {
            return false;
        }
        final String trimmed = name.trim();
        if (trimmed.isEmpty() || trimmed.equals(".") || trimmed.equals("..")) {
            return false;
        }
        if (trimmed.contains("..") || trimmed.contains("/") || trimmed.contains("\\")) {
            return false;
        }
        return SAFE_WORLD_NAME.matcher(trimmed).matches();
    }

    /**
     * A folder counts as a Java world only if level.dat is a regular file directly inside it.
     */
    public static boolean isValidWorldDirectory(final @NotNull Path dir) {
        return Files.isDirectory(dir) && Files.isRegularFile(dir.resolve("level.dat"));
    }

    /**
     * Bedrock layout test: a db directory together with a levelname.txt file.
     */
    public static boolean isBedrockWorldDirectory(final @NotNull Path dir) {
        return Files.isDirectory(dir)
                && Files.isDirectory(dir.resolve("db"))
                && Files.isRegularFile(dir.resolve("levelname.txt"));
    }

    /**
     * Case-insensitive suffix test after trimming; null gives false.
     */
    public static boolean isZipArchive(final @Nullable String name) {
        return name != null && name.trim().toLowerCase(Locale.ROOT).endsWith(".zip");
    }

    /**
     * Same test as isZipArchive for the .mcworld suffix.
     */
    public static boolean isMcWorld(final @Nullable String name) {
        return name != null && name.trim().toLowerCase(Locale.ROOT).endsWith(".mcworld");
    }

    /**
     * Removes one suffix only, so 'a.zip.zip' becomes 'a.zip'; 4 and 8 are the lengths of '.zip'
     * and '.mcworld'.
     */
    public static @NotNull String stripArchiveExtension(final @NotNull String name) {
        final String trimmed = name.trim();
        final String lower = trimmed.toLowerCase(Locale.ROOT);
        if (lower.endsWith(".zip")) {
            return trimmed.substring(0, trimmed.length() - 4);
        }
        if (lower.endsWith(".mcworld")) {
            return trimmed.substring(0, trimmed.length() - 8);
        }
        return trimmed;
    }

    /**
     * Deletes only at the folder root; missing files are fine, and other I/O errors propagate.
     */
    public static void deleteStaleWorldLocks(final @NotNull Path worldDir) throws IOException {
        Files.deleteIfExists(worldDir.resolve("uid.dat"));
        Files.deleteIfExists(worldDir.resolve("session.lock"));
    }

    /**
     * Returns an empty string for null, which every caller treats as failure.
     */
    public static @NotNull String sanitizeArenaId(final @Nullable String raw) {
        if (raw == null) {
            return "";
        }
        final String normalized = stripArchiveExtension(raw)
                .trim()
                .toLowerCase(Locale.ROOT)
                .replace(' ', '_');
        return ArenaRepository.sanitizeId(normalized);
    }

    // ── Private helpers ───────────────────────────────────────────────────

    @NotNull
    private ImportResult finalizeWorldImport(final @NotNull String worldName, final @NotNull String arenaId) {
        // An already loaded world skips all disk steps and thread checks and goes straight to
        // settings and saving.
        World world = Bukkit.getServer() != null ? Bukkit.getWorld(worldName) : null;

        if (world == null) {
            final Path serverCandidate = this.serverWorldsDir.resolve(worldName).normalize();
            final Path pluginCandidate = this.pluginWorldsDir.resolve(worldName).normalize();
            // Bedrock folders under either root end the import with the conversion result before
            // anything is copied.
            if ((serverCandidate.startsWith(this.serverWorldsDir) && isBedrockWorldDirectory(serverCandidate))
                    || pluginCandidate.startsWith(this.pluginWorldsDir) && isBedrockWorldDirectory(pluginCandidate)) {
                return bedrockConversionResult(worldName);
            }

            // Outside Folia, world creation needs the main thread; this is how the async archive
            // path without a scheduler ends in a failed result.
            if (Bukkit.getServer() != null
                    && !PlatformSupport.isFolia()
                    && !Bukkit.isPrimaryThread()) {
                final IllegalStateException threadEx =
                        new IllegalStateException(
                                "World import for '" + worldName + "' must execute on the server main thread.");
                errorLogger().log("/bb import main-thread assertion for " + worldName, threadEx);
                return new ImportResult(false, "World import must run on the main server thread.", null);
            }

            boolean readyOnDisk;
            try {
                // Runs before the Folia check, so on Folia a plugin-folder world is still copied
                // into the server root even though loading is then refused.
                readyOnDisk = prepareWorldFiles(worldName);
            } catch (final IOException ex) {
                errorLogger().log("preparing world files for '" + worldName + "'", ex);
                return new ImportResult(
                        false,
                        "Failed to prepare world files for '" + worldName + "'. Check console for details.",
                        null);
            }

            if (PlatformSupport.isFolia()) {
                return new ImportResult(
                        false,
                        "Folia does not support dynamic runtime world loading. Pre-load '"
                                + worldName
                                + "' on startup first, then re-run /bb import.",
                        null);
            }

            // False here means neither root produced a folder containing level.dat.
            if (!readyOnDisk) {
                return new ImportResult(
                        false,
                        "World '" + worldName
                                + "' with level.dat was not found in the server root or"
                                + " plugins/BattleBox1920/worlds/.",
                        null);
            }

            // level.dat is validated again even after extraction, because folder imports and
            // plugin-folder copies never went through the archive path.
            final Path serverTarget = this.serverWorldsDir.resolve(worldName).normalize();
            try {
                validateGzipLevelDat(serverTarget.resolve("level.dat"));
            } catch (final IOException ex) {
                errorLogger().log("validating level.dat for world '" + worldName + "'", ex);
                return new ImportResult(
                        false,
                        "World '" + worldName
                                + "' has an invalid or non-GZIP level.dat (" + ex.getMessage()
                                + "). Check console for details.",
                        null);
            }

            if (Bukkit.getServer() == null) {
                return new ImportResult(false, "Bukkit server is not available to load world '" + worldName + "'.", null);
            }

            // Any Throwable from world creation becomes a failed result whose text carries the
            // cause's simple class name and message from describeThrowable.
            try {
                world = new WorldCreator(worldName)
                        .generator(new VoidChunkGenerator())
                        .createWorld();
            } catch (final Throwable t) {
                errorLogger().log("loading world '" + worldName + "' via WorldCreator", t);
                return new ImportResult(
                        false,
                        "Paper failed to load world '" + worldName + "' (" + describeThrowable(t) + "). Check server console for full stack trace.",
                        null);
            }

            if (world == null) {
                final IllegalStateException nullEx =
                        new IllegalStateException(
                                "WorldCreator returned null for '" + worldName + "'.");
                errorLogger().log("loading world '" + worldName + "'", nullEx);
                return new ImportResult(
                        false,
                        "Paper failed to load world '" + worldName + "'. Check server console.",
                        null);
            }
        }

        // Settings are applied on every import, including worlds that were loaded beforehand.
        applyMinigameSettings(world, errorLogger());

        // Reads the config once; this draft takes round and kit durations from it, unlike the
        // draft built in importAndEnterSetup.
        final BattleBoxConfig cfg = this.configSupplier.get();
        final ArenaDefinition draft = ArenaDefinition.createDraft(
                arenaId,
                worldName,
                world.getName(),
                cfg.gameMode(),
                cfg.rules().defaultCenterMaterial(),
                cfg.rules().roundDurationSeconds(),
                cfg.rules().kitSelectionSeconds(),
                false,
                true);

        try {
            // The result carries the arena returned by save, not the draft, so callers see the ID
            // as the manager stored it.
            final ArenaDefinition saved = this.arenaManager.save(draft);
            return new ImportResult(
                    true,
                    "Imported whole-world arena '" + saved.id() + "' from world '" + world.getName() + "'.",
                    saved);
        } catch (final IOException ex) {
            // A save failure leaves the world loaded and configured; only the arena record is
            // missing.
            errorLogger().log("saving imported arena '" + arenaId + "'", ex);
            return new ImportResult(false, "Failed to save arena '" + arenaId + "'. Check server console for details.", null);
        }
    }

    /**
     * Looks the world up again by the arena's world name, teleports the player to
     * resolveSafeSpawnLocation, and enters setup only after the teleport future completes, back on
     * the player's scheduler.
     */
    private void teleportAdminIntoImportedArena(
            final @NotNull Player player,
            final @NotNull ImportResult result,
            final @NotNull SetupSessionManager setupManager,
            final @NotNull FoliaScheduler scheduler) {
        final ArenaDefinition arena = result.arena();
        if (arena == null) {
            return;
        }

        final World world = Bukkit.getWorld(arena.worldName());
        if (world == null) {
            SetupMessages.send(
                    player,
                    "<red>Imported arena, but world <yellow><world></yellow> is not loaded.</red>",
                    Placeholder.unparsed("world", arena.worldName()));
            return;
        }

        // The success message is sent before the teleport starts.
        SetupMessages.send(player, "<green><msg></green>", Placeholder.unparsed("msg", result.message()));
        final Location teleportTarget = resolveSafeSpawnLocation(world);
        errorLogger()
                .handleFuture(
                        player.teleportAsync(teleportTarget).thenRun(() -> scheduler.runForEntity(
                                player,
                                () -> {
                                    // Checks online state again because the player may leave
                                    // during the teleport; null is passed as the offline callback,
                                    // so nothing else happens then.
                                    if (player.isOnline()) {
                                        setupManager.enterSetup(player, arena);
                                    }
                                },
                                null)),
                        "teleporting " + player.getName() + " into imported world '" + world.getName() + "'");
    }

    /**
     * The message always contains CHUNKER_URL, which importAndEnterSetup relies on to recognise
     * this case.
     */
    @NotNull
    private static ImportResult bedrockConversionResult(final @NotNull String fileName) {
        return new ImportResult(
                false,
                "Bedrock Edition archive '" + fileName
                        + "' is unsupported directly. Convert it to Java Edition 26.1+ .zip at "
                        + CHUNKER_URL
                        + " and place the .zip into plugins/BattleBox1920/worlds/.",
                null);
    }

    /**
     * Lists only the direct children of root. Each child is tested in order as Bedrock folder,
     * Java world folder, .zip file and .mcworld file, and the first match decides its entry.
     */
    private void scanDirectory(
            final @NotNull Path root,
            final @NotNull WorldSource source,
            final @NotNull String defaultWorld,
            final @NotNull Set<String> boundWorlds,
            final @NotNull Map<String, ImportableWorld> discovered) {
        if (!Files.isDirectory(root)) {
            return;
        }
        try (Stream<Path> stream = Files.list(root)) {
            stream.forEach(entry -> {
                final String name = entry.getFileName().toString();
                // Names that fail the world-name rules are ignored, including files with
                // characters outside the allowed set.
                if (!isValidWorldName(name)) {
                    return;
                }
                // Tested before the Java check, so a folder with db, levelname.txt and level.dat
                // is listed as MCWORLD.
                if (isBedrockWorldDirectory(entry)) {
                    if (shouldSkipWorld(name, defaultWorld, boundWorlds)) {
                        return;
                    }
                    discovered.putIfAbsent(
                            name.toLowerCase(Locale.ROOT),
                            new ImportableWorld(name, source, WorldImportSource.MCWORLD, false));
                    return;
                }
                if (isValidWorldDirectory(entry)) {
                    if (shouldSkipWorld(name, defaultWorld, boundWorlds)) {
                        return;
                    }
                    final String key = name.toLowerCase(Locale.ROOT);
                    // Marks a folder as loaded when Bukkit has a loaded world of the same name.
                    final boolean loaded = Bukkit.getServer() != null && Bukkit.getWorld(name) != null;
                    discovered.putIfAbsent(
                            key,
                            new ImportableWorld(name, source, WorldImportSource.FOLDER, loaded));
                    return;
                }
                if (Files.isRegularFile(entry)) {
                    // The skip test uses the name without its extension, so 'arena.zip' is hidden
                    // once an arena uses world 'arena'. The map key keeps '.zip', so 'arena.zip'
                    // and an 'arena' folder become separate entries.
                    if (isZipArchive(name)) {
                        final String baseName = stripArchiveExtension(name);
                        if (baseName.isBlank() || shouldSkipWorld(baseName, defaultWorld, boundWorlds)) {
                            return;
                        }
                        discovered.putIfAbsent(
                                name.toLowerCase(Locale.ROOT),
                                new ImportableWorld(name, source, WorldImportSource.ZIP, false));
                    } else if (isMcWorld(name)) {
                        // .mcworld files are listed without the default-world or bound-world test.
                        discovered.putIfAbsent(
                                name.toLowerCase(Locale.ROOT),
                                new ImportableWorld(name, source, WorldImportSource.MCWORLD, false));
                    }
                }
            });
        } catch (final IOException ex) {
            // A listing failure is logged and that root contributes nothing more; entries already
            // added stay.
            errorLogger().log("scanning world directory '" + root + "'", ex);
        }
    }

    // ── Zip security helpers ───────────────────────────────────────────────

    /**
     * Normalises a zip entry name and rejects Zip-Slip attacks.
     *
     * <p>Rules:
     * <ul>
     *   <li>Backslashes are converted to forward slashes.</li>
     *   <li>Absolute paths (starting with {@code /} or a Windows drive letter {@code C:}) are rejected.</li>
     *   <li>Any path segment that equals {@code ..} is rejected (no parent traversal).</li>
     * </ul>
     *
     * @param rawEntryName raw entry name from the zip
     * @return safe normalised path using {@code /} as separator; never starts with {@code /}
     * @throws IOException if the path is considered malicious
     */
    @NotNull
    private static String validateAndNormalizeZipPath(final @Nullable String rawEntryName) throws IOException {
        if (rawEntryName == null) {
            throw new IOException("Zip entry has null name.");
        }
        // Backslashes become '/', so a name like 'dir\\..\\x' is caught by the segment check
        // below.
        final String normalized = rawEntryName.replace('\\', '/');
        // The drive-letter pattern matches names such as 'C:foo' as well as 'C:/foo'.
        if (normalized.startsWith("/") || normalized.matches("^[A-Za-z]:.*")) {
            throw new IOException("Zip-Slip absolute path rejected: " + rawEntryName);
        }
        for (final String segment : normalized.split("/")) {
            if ("..".equals(segment)) {
                throw new IOException("Zip-Slip traversal segment '..' rejected: " + rawEntryName);
            }
        }
        return normalized;
    }

    /**
     * True for anything inside a __MACOSX folder at any depth, and for .DS_Store and '._' files;
     * both extraction passes skip these.
     */
    private static boolean isMacJunkPath(final @NotNull String normalizedPath) {
        if (normalizedPath.startsWith("__MACOSX/") || normalizedPath.contains("/__MACOSX/")) {
            return true;
        }
        final String leaf = leafName(normalizedPath);
        return ".DS_Store".equals(leaf) || leaf.startsWith("._");
    }

    @NotNull
    private static String leafName(final @NotNull String normalizedPath) {
        // Ignores one trailing slash: 'a/b/' gives 'b', and 'level.dat' gives itself.
        final String trimmed = normalizedPath.endsWith("/") ? normalizedPath.substring(0, normalizedPath.length() - 1) : normalizedPath;
        final int idx = trimmed.lastIndexOf('/');
        return idx >= 0 ? trimmed.substring(idx + 1) : trimmed;
    }

    private static boolean isEmptyDirectory(final @NotNull Path dir) throws IOException {
        // A missing path or a plain file gives false, so the caller only asks about paths it has
        // already seen exist.
        if (!Files.isDirectory(dir)) {
            return false;
        }
        try (Stream<Path> s = Files.list(dir)) {
            return s.findAny().isEmpty();
        }
    }

    /** Best-effort recursive delete that never throws. */
    private static void deleteRecursivelyQuietly(final @NotNull Path dir) {
        if (!Files.exists(dir)) {
            return;
        }
        try {
            // Files are deleted on visit and each directory after its contents, so directories are
            // empty when removed; the first I/O error stops the walk and is ignored.
            Files.walkFileTree(dir, new SimpleFileVisitor<>() {
                @Override
                public @NotNull FileVisitResult visitFile(final @NotNull Path file, final @NotNull BasicFileAttributes attrs)
                        throws IOException {
                    Files.deleteIfExists(file);
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public @NotNull FileVisitResult postVisitDirectory(final @NotNull Path d, final @Nullable IOException exc)
                        throws IOException {
                    Files.deleteIfExists(d);
                    return FileVisitResult.CONTINUE;
                }
            });
        } catch (final IOException ignored) {
            // best-effort
        }
    }

    private static <T> void setGameRuleSafely(
            final @NotNull World world,
            final @Nullable GameRule<T> rule,
            final @NotNull T value,
            final @NotNull ErrorLogger errorLogger) {
        // A null rule is skipped silently; any Throwable from setGameRule is logged, so one rule
        // cannot stop the others.
        if (rule == null) {
            return;
        }
        try {
            world.setGameRule(rule, value);
        } catch (final Throwable t) {
            errorLogger.log("applying GameRule " + rule.getKey() + " to world '" + world.getName() + "'", t);
        }
    }

    @NotNull
    private static Location resolveSafeSpawnLocation(final @NotNull World world) {
        // Scans down the spawn column from two blocks above spawn, capped at two below max height,
        // and places the player on the first non-air block at block centre, keeping spawn yaw and
        // pitch. With spawn at y 64 and ground at 63, the scan starts at 66 and returns y 64.0.
        final Location spawn = world.getSpawnLocation();
        final int bx = spawn.getBlockX();
        final int bz = spawn.getBlockZ();
        final int minY = world.getMinHeight();

        int y = Math.min(world.getMaxHeight() - 2, spawn.getBlockY() + 2);
        while (y >= minY) {
            if (!world.getBlockAt(bx, y, bz).getType().isAir()) {
                return new Location(world, bx + 0.5, y + 1.0, bz + 0.5, spawn.getYaw(), spawn.getPitch());
            }
            y--;
        }
        // Used when the whole column down to minimum height is air.
        return new Location(world, 0.5, 65.0, 0.5);
    }

    @NotNull
    private static String describeThrowable(final @NotNull Throwable throwable) {
        // Describes the unwrapped cause as 'IOException: msg', or by class name alone when the
        // message is null or blank.
        final Throwable root = unwrapWrapper(throwable);
        final String msg = root.getMessage();
        return msg != null && !msg.isBlank()
                ? root.getClass().getSimpleName() + ": " + msg
                : root.getClass().getSimpleName();
    }

    @NotNull
    private static Throwable unwrapWrapper(final @NotNull Throwable throwable) {
        Throwable current = throwable;
        // Removes CompletionWrapper and any class whose simple name is CompletionException,
        // stopping at the first layer without a cause, so the result is never null.
        while ((current instanceof CompletionWrapper
                        || current.getClass().getSimpleName().equals("CompletionException"))
                && current.getCause() != null) {
            current = current.getCause();
        }
        return current;
    }

    /** Not-null shortcut to this instance's logger (or the global static fallback). */
    @NotNull
    private ErrorLogger errorLogger() {
        // Builds a new ErrorLogger on each call when a logger is set.
        return this.logger != null ? new ErrorLogger(this.logger) : ErrorLogger.global();
    }

    private static boolean shouldSkipWorld(
            final @NotNull String worldName,
            final @NotNull String defaultWorld,
            final @NotNull Set<String> boundWorlds) {
        // Both tests ignore case; boundWorlds must already hold lower-cased names.
        if (worldName.equalsIgnoreCase(defaultWorld)) {
            return true;
        }
        return boundWorlds.contains(worldName.toLowerCase(Locale.ROOT));
    }

    private static @NotNull String resolveDefaultWorldName() {
        // Uses the first world in Bukkit's list, or 'world' when there is no server or no loaded
        // world.
        if (Bukkit.getServer() != null && !Bukkit.getWorlds().isEmpty()) {
            return Bukkit.getWorlds().getFirst().getName();
        }
        return "world";
    }

    private static void copyDirectoryExcludingLocks(final @NotNull Path source, final @NotNull Path target) throws IOException {
        // Mirrors the tree by relativising each path against source. Directories are created
        // before their files, lock files are skipped at every depth, and existing target files are
        // overwritten with attributes copied.
        Files.walkFileTree(source, new SimpleFileVisitor<>() {
            @Override
            public @NotNull FileVisitResult preVisitDirectory(final @NotNull Path dir, final @NotNull BasicFileAttributes attrs)
                    throws IOException {
                final Path relative = source.relativize(dir);
                Files.createDirectories(target.resolve(relative));
                return FileVisitResult.CONTINUE;
            }

            @Override
            public @NotNull FileVisitResult visitFile(final @NotNull Path file, final @NotNull BasicFileAttributes attrs)
                    throws IOException {
                final String fileName = file.getFileName().toString();
                if ("uid.dat".equals(fileName) || "session.lock".equals(fileName)) {
                    return FileVisitResult.CONTINUE;
                }
                final Path dest = target.resolve(source.relativize(file));
                Files.copy(file, dest, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
                return FileVisitResult.CONTINUE;
            }
        });
    }

    /**
     * Thin {@link RuntimeException} wrapper used to smuggle a {@link Throwable} through
     * {@link java.util.function.Supplier} / {@link CompletableFuture} boundaries where checked
     * exceptions are not allowed.
     */
    private static final class CompletionWrapper extends RuntimeException {
        CompletionWrapper(final @NotNull Throwable cause) {
            super(cause);
        }
    }
}
