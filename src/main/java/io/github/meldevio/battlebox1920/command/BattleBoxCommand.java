/*
 * Builds and runs the `/bb` command tree. `buildNode` attaches one Brigadier branch per
 * subcommand, and each branch is gated by the play or admin permission. Executors turn the sender
 * into a `Player` through `requirePlayer` where needed, then hand the work to the match, arena,
 * setup, kit, item or world-import managers held in the final fields. Stats and leaderboard
 * lookups complete asynchronously on the repository's future. Their replies go back through
 * `dispatchReply`, so messages and GUIs are sent from the scheduler that owns the sender. Every
 * executor returns `SINGLE_SUCCESS` whatever the outcome, and failures reach the sender only as
 * chat messages.
 */
package io.github.meldevio.battlebox1920.command;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.mojang.brigadier.tree.LiteralCommandNode;

import io.github.meldevio.battlebox1920.BattleBox1920Plugin;
import io.github.meldevio.battlebox1920.arena.ArenaDefinition;
import io.github.meldevio.battlebox1920.arena.ArenaManager;
import io.github.meldevio.battlebox1920.arena.ArenaValidationResult;
import io.github.meldevio.battlebox1920.arena.SpawnProtectionChecker;
import io.github.meldevio.battlebox1920.arena.TeamColor;
import io.github.meldevio.battlebox1920.arena.world.WorldImportManager;
import io.github.meldevio.battlebox1920.config.GameModeType;
import io.github.meldevio.battlebox1920.config.MessageManager;
import io.github.meldevio.battlebox1920.core.ErrorLogger;
import io.github.meldevio.battlebox1920.game.BattleBoxMatch;
import io.github.meldevio.battlebox1920.game.MatchManager;
import io.github.meldevio.battlebox1920.game.MatchState;
import io.github.meldevio.battlebox1920.item.CustomItemDefinition;
import io.github.meldevio.battlebox1920.item.CustomItemFactory;
import io.github.meldevio.battlebox1920.item.CustomItemRegistry;
import io.github.meldevio.battlebox1920.kit.KitManager;
import io.github.meldevio.battlebox1920.setup.SetupMessages;
import io.github.meldevio.battlebox1920.setup.SetupSessionManager;
import io.github.meldevio.battlebox1920.setup.gui.ArenaDashboardGui;
import io.github.meldevio.battlebox1920.storage.LeaderboardEntry;
import io.github.meldevio.battlebox1920.storage.LeaderboardMetric;
import io.github.meldevio.battlebox1920.storage.PlayerStats;
import io.github.meldevio.battlebox1920.storage.StatsRepository;
import io.github.meldevio.battlebox1920.ui.ArenaSelectorGui;
import io.github.meldevio.battlebox1920.ui.StatsGui;
import io.papermc.paper.command.brigadier.CommandSourceStack;
import io.papermc.paper.command.brigadier.Commands;

import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Builds the {@code /bb} Brigadier command tree (join, leave, rejoin, play, list, kit, stats, top,
 * forcestart, setup, edit, enable, disable, stop, import, giveitem, reload).
 */
public final class BattleBoxCommand {

    /**
     * Checked in the `requires` predicate of every player-facing branch; a sender failing it never
     * sees those branches in the tree, suggestions or execution.
     */
    public static final String PLAY_PERMISSION = "battlebox1920.play";
    /**
     * Gates setup, editing, enabling, stopping, importing, item giving and reload. In `listArenas`
     * it also widens the list from ready arenas to all arenas and adds edit buttons.
     */
    public static final String ADMIN_PERMISSION = "battlebox1920.admin";

    private final BattleBox1920Plugin plugin;
    private final ArenaManager arenaManager;
    private final WorldImportManager worldImportManager;
    private final SetupSessionManager setupManager;
    private final CustomItemRegistry itemRegistry;
    private final CustomItemFactory itemFactory;
    private final KitManager kitManager;
    private final MatchManager matchManager;
    /**
     * `get()` is called on every stats or leaderboard request, so each lookup uses whatever
     * repository the supplier returns at that moment rather than one fixed at construction.
     */
    private final Supplier<StatsRepository> statsRepositorySupplier;

    public BattleBoxCommand(@NotNull BattleBox1920Plugin plugin,
                            @NotNull ArenaManager arenaManager,
                            @NotNull WorldImportManager worldImportManager,
                            @NotNull SetupSessionManager setupManager,
                            @NotNull CustomItemRegistry itemRegistry,
                            @NotNull CustomItemFactory itemFactory,
                            @NotNull KitManager kitManager,
                            @NotNull MatchManager matchManager,
                            @NotNull Supplier<StatsRepository> statsRepositorySupplier) {
        // Each dependency is checked once here, with the parameter name as the exception message,
        // so a missing collaborator fails at construction instead of inside a later command.
        this.plugin = Objects.requireNonNull(plugin, "plugin");
        this.arenaManager = Objects.requireNonNull(arenaManager, "arenaManager");
        this.worldImportManager = Objects.requireNonNull(worldImportManager, "worldImportManager");
        this.setupManager = Objects.requireNonNull(setupManager, "setupManager");
        this.itemRegistry = Objects.requireNonNull(itemRegistry, "itemRegistry");
        this.itemFactory = Objects.requireNonNull(itemFactory, "itemFactory");
        this.kitManager = Objects.requireNonNull(kitManager, "kitManager");
        this.matchManager = Objects.requireNonNull(matchManager, "matchManager");
        this.statsRepositorySupplier = Objects.requireNonNull(statsRepositorySupplier, "statsRepositorySupplier");
    }

    /** @return the brigadier literal node for {@code /bb}. */
    public @NotNull LiteralCommandNode<CommandSourceStack> buildNode() {
        // The tree is built in one chain and finished by `build()`. Every executor ends with
        // `Command.SINGLE_SUCCESS`, even after an error message, so the numeric result never tells
        // callers whether the action happened.
        return Commands.literal("bb")
                .then(Commands.literal("join")
                        .requires(source -> source.getSender().hasPermission(PLAY_PERMISSION))
                        .executes(ctx -> {
                            // `requirePlayer` has already told a non-player sender why it failed,
                            // so a null result only needs to skip the action.
                            Player player = requirePlayer(ctx.getSource().getSender());
                            if (player != null) {
                                // A bare `/bb join` passes null as the arena id, leaving the
                                // choice of arena entirely to `joinArena`.
                                matchManager.joinArena(player, null);
                            }
                            return Command.SINGLE_SUCCESS;
                        })
                        // /bb join random — the best open arena of any mode.
                        .then(Commands.literal("random")
                                .executes(ctx -> {
                                    Player player = requirePlayer(ctx.getSource().getSender());
                                    if (player != null) {
                                        matchManager.joinBestArena(player, null);
                                    }
                                    return Command.SINGLE_SUCCESS;
                                })
                                // /bb join random <mode> — the best open arena of one mode.
                                .then(Commands.argument("mode", StringArgumentType.word())
                                        .suggests((ctx, builder) -> {
                                            // The typed text is lower-cased before prefix
                                            // matching; with nothing typed yet, the empty prefix
                                            // matches both labels and both are offered.
                                            String remaining = builder.getRemainingLowerCase();
                                            // Only the two short labels are suggested, although
                                            // `parseModeFilter` also accepts longer aliases that
                                            // can still be typed.
                                            for (String mode : List.of("4v4", "4x4")) {
                                                if (mode.startsWith(remaining)) {
                                                    builder.suggest(mode);
                                                }
                                            }
                                            return builder.buildFuture();
                                        })
                                        .executes(ctx -> {
                                            Player player = requirePlayer(ctx.getSource().getSender());
                                            if (player != null) {
                                                String modeArg = StringArgumentType.getString(ctx, "mode");
                                                // `parseModeFilter` trims and lower-cases first, so
                                                // for example `" 4V4"` yields `STANDALONE_4V4`,
                                                // while an unknown word yields null and takes the
                                                // error branch below.
                                                GameModeType filter = parseModeFilter(modeArg);
                                                if (filter == null) {
                                                    SetupMessages.send(player,
                                                            "<red>Unknown mode <yellow><mode></yellow>. Use <white>4v4</white> or <white>4x4</white>.</red>",
                                                            Placeholder.unparsed("mode", modeArg));
                                                } else {
                                                    matchManager.joinBestArena(player, filter);
                                                }
                                            }
                                            return Command.SINGLE_SUCCESS;
                                        }))
                        )
                        .then(Commands.argument("arenaId", StringArgumentType.word())
                                .suggests((ctx, builder) -> {
                                    String remaining = builder.getRemainingLowerCase();
                                    // `random` is offered here too because it shares this position
                                    // with the arena id. Brigadier prefers a matching literal
                                    // child, so typing exactly `random` runs the random branch
                                    // rather than looking up an arena with that id.
                                    if ("random".startsWith(remaining)) {
                                        builder.suggest("random");
                                    }
                                    // Only ready arenas are suggested, but any word may be typed
                                    // and is passed unchanged to `joinArena`, which decides what
                                    // happens to unknown or unready ids.
                                    for (ArenaDefinition arena : arenaManager.readyArenas()) {
                                        if (arena.id().startsWith(remaining)) {
                                            builder.suggest(arena.id());
                                        }
                                    }
                                    return builder.buildFuture();
                                })
                                .executes(ctx -> {
                                    Player player = requirePlayer(ctx.getSource().getSender());
                                    if (player != null) {
                                        matchManager.joinArena(player,
                                                StringArgumentType.getString(ctx, "arenaId"));
                                    }
                                    return Command.SINGLE_SUCCESS;
                                }))
                )
                .then(Commands.literal("leave")
                        .requires(source -> source.getSender().hasPermission(PLAY_PERMISSION))
                        .executes(ctx -> {
                            // Leaving is delegated whole; whether the player was actually in a
                            // match is left to `leaveMatch` to report.
                            Player player = requirePlayer(ctx.getSource().getSender());
                            if (player != null) {
                                matchManager.leaveMatch(player);
                            }
                            return Command.SINGLE_SUCCESS;
                        })
                )
                // /bb rejoin - return to the player's Battle Box match.
                .then(Commands.literal("rejoin")
                        .requires(source -> source.getSender().hasPermission(PLAY_PERMISSION))
                        .executes(ctx -> {
                            Player player = requirePlayer(ctx.getSource().getSender());
                            if (player != null) {
                                matchManager.rejoinMatch(player, false);
                            }
                            return Command.SINGLE_SUCCESS;
                        })
                )
                // /bb play - opens the matchmaking GUI.
                .then(Commands.literal("play")
                        .requires(source -> source.getSender().hasPermission(PLAY_PERMISSION))
                        .executes(ctx -> openPlayGui(ctx.getSource().getSender(), null))
                        // /bb play <mode> - opens the matchmaking GUI pre-filtered to a mode.
                        .then(Commands.argument("mode", StringArgumentType.word())
                                .suggests((ctx, builder) -> {
                                    String remaining = builder.getRemainingLowerCase();
                                    for (String mode : List.of("4v4", "4x4")) {
                                        if (mode.startsWith(remaining)) {
                                            builder.suggest(mode);
                                        }
                                    }
                                    return builder.buildFuture();
                                })
                                .executes(ctx -> openPlayGui(ctx.getSource().getSender(),
                                        StringArgumentType.getString(ctx, "mode")))))
                // /bb gui - alias for /bb play
                .then(Commands.literal("gui")
                        .requires(source -> source.getSender().hasPermission(PLAY_PERMISSION))
                        .executes(ctx -> openPlayGui(ctx.getSource().getSender(), null)))
                // /bb list, /bb arenas - list arenas for anyone with the play permission.
                .then(Commands.literal("list")
                        .requires(source -> source.getSender().hasPermission(PLAY_PERMISSION))
                        .executes(ctx -> listArenas(ctx.getSource().getSender())))
                .then(Commands.literal("arenas")
                        .requires(source -> source.getSender().hasPermission(PLAY_PERMISSION))
                        .executes(ctx -> listArenas(ctx.getSource().getSender())))
                // /bb kit
                .then(Commands.literal("kit")
                        .requires(source -> source.getSender().hasPermission(PLAY_PERMISSION))
                        .executes(ctx -> {
                            Player player = requirePlayer(ctx.getSource().getSender());
                            // The kit selector belongs to a match, so the sender must be a player
                            // who is currently registered in one.
                            if (player == null) return Command.SINGLE_SUCCESS;
                            
                            Optional<BattleBoxMatch> matchOpt = matchManager.matchForPlayer(player.getUniqueId());
                            if (matchOpt.isEmpty()) {
                                // The message shown when the player is in no match reuses the
                                // `command.setup-not-in-match` key.
                                MessageManager.global().send(player, "command.setup-not-in-match");
                                return Command.SINGLE_SUCCESS;
                            }
                            
                            matchOpt.get().openKitSelector(player);
                            return Command.SINGLE_SUCCESS;
                        })
                )
                // /bb stats - Player points & win metrics
                .then(Commands.literal("stats")
                        .requires(source -> source.getSender().hasPermission(PLAY_PERMISSION))
                        .executes(ctx -> {
                            Player player = requirePlayer(ctx.getSource().getSender());
                            if (player != null) {
                                // With no argument, the player's own stats are shown, keyed by
                                // UUID and labelled with their current name.
                                showStats(player, player.getUniqueId(), player.getName());
                            }
                            return Command.SINGLE_SUCCESS;
                        })
                        .then(Commands.argument("player", StringArgumentType.word())
                                .suggests((ctx, builder) -> {
                                    String remaining = builder.getRemainingLowerCase();
                                    // Suggestions come only from online players, matched
                                    // case-insensitively by prefix; offline names can still be
                                    // typed in full.
                                    for (Player online : Bukkit.getOnlinePlayers()) {
                                        if (online.getName().toLowerCase(Locale.ROOT).startsWith(remaining)) {
                                            builder.suggest(online.getName());
                                        }
                                    }
                                    return builder.buildFuture();
                                })
                                .executes(ctx -> {
                                    CommandSender sender = ctx.getSource().getSender();
                                    String targetName = StringArgumentType.getString(ctx, "player");
                                    // An online player is tried first by exact name, which gives
                                    // the current UUID and name without touching the offline
                                    // cache.
                                    Player online = Bukkit.getPlayerExact(targetName);
                                    if (online != null) {
                                        showStats(sender, online.getUniqueId(), online.getName());
                                        return Command.SINGLE_SUCCESS;
                                    }
                                    // Resolve offline players through the server cache only, so no
                                    // profile lookup runs for unknown names.
                                    OfflinePlayer cached = Bukkit.getOfflinePlayerIfCached(targetName);
                                    // A cached entry without a stored name is treated the same as
                                    // no entry, so the reply always has a name to show.
                                    if (cached != null && cached.getName() != null) {
                                        showStats(sender, cached.getUniqueId(), cached.getName());
                                    } else {
                                        // The name is echoed back as typed, through an unparsed
                                        // placeholder so it is not read as markup.
                                        MessageManager.global().send(sender, "command.stats-player-never-joined",
                                                Placeholder.unparsed("name", targetName));
                                    }
                                    return Command.SINGLE_SUCCESS;
                                })))
                // /bb top [metric] - server-wide leaderboards
                .then(Commands.literal("top")
                        .requires(source -> source.getSender().hasPermission(PLAY_PERMISSION))
                        .executes(ctx -> {
                            // A bare `/bb top` shows the points leaderboard.
                            showTop(ctx.getSource().getSender(), LeaderboardMetric.POINTS);
                            return Command.SINGLE_SUCCESS;
                        })
                        .then(Commands.argument("metric", StringArgumentType.word())
                                .suggests((ctx, builder) -> {
                                    String remaining = builder.getRemainingLowerCase();
                                    // These are the suggested keys only; `parseMetric` also
                                    // accepts aliases such as `match_wins`, `rounds` and `blocks`.
                                    for (String key : List.of("points", "kills", "wins", "round_wins", "wool")) {
                                        if (key.startsWith(remaining)) builder.suggest(key);
                                    }
                                    return builder.buildFuture();
                                })
                                .executes(ctx -> {
                                    // `parseMetric` never fails. Any unrecognised word, for
                                    // example `deaths`, falls back to `POINTS`, so the points
                                    // board appears instead of an error.
                                    LeaderboardMetric metric = parseMetric(StringArgumentType.getString(ctx, "metric"));
                                    showTop(ctx.getSource().getSender(), metric);
                                    return Command.SINGLE_SUCCESS;
                                })))
                // /bb forcestart - force-start the caller's match
                .then(Commands.literal("forcestart")
                        .requires(source -> source.getSender().hasPermission(ADMIN_PERMISSION))
                        .executes(ctx -> {
                            Player player = requirePlayer(ctx.getSource().getSender());
                            if (player == null) return Command.SINGLE_SUCCESS;
                            
                            // Force start works only from inside a match, so an admin first joins
                            // the arena and then starts it.
                            BattleBoxMatch match = matchManager.matchForPlayer(player.getUniqueId()).orElse(null);
                            if (match == null) {
                                SetupMessages.send(player, "<red>Join a waiting arena first with <white>/bb join</white>.</red>");
                                return Command.SINGLE_SUCCESS;
                            }
                            
                            // `forceStart` reports through its boolean whether the match state
                            // allowed the start; the sender gets one of two messages to match.
                            if (!match.forceStart()) {
                                SetupMessages.send(player, "<red>Match cannot be force-started from its current state.</red>");
                            } else {
                                SetupMessages.send(player, "<green>Force-started Battle Box match!</green>");
                            }
                            return Command.SINGLE_SUCCESS;
                        })
                )
                // ---- Setup ----
                .then(Commands.literal("setup")
                        .requires(source -> source.getSender().hasPermission(ADMIN_PERMISSION))
                        // /bb setup -> open arena dashboard GUI
                        .executes(ctx -> {
                            Player player = requirePlayer(ctx.getSource().getSender());
                            if (player == null) return Command.SINGLE_SUCCESS;
                            // The config is passed as a method reference rather than a value, so
                            // the dashboard reads the configuration whenever it calls the supplier
                            // instead of keeping a copy taken now.
                            ArenaDashboardGui.open(player, arenaManager, setupManager,
                                    plugin.getFoliaScheduler(), plugin::getBattleBoxConfig);
                            return Command.SINGLE_SUCCESS;
                        })
                        .then(Commands.literal("save")
                                .executes(ctx -> {
                                    Player player = requirePlayer(ctx.getSource().getSender());
                                    if (player == null) return Command.SINGLE_SUCCESS;
                                    // `saveSession` returning false is taken to mean the player
                                    // had no active session, which is the only failure reported
                                    // here.
                                    if (!setupManager.saveSession(player)) {
                                        SetupMessages.send(player, "<red>You are not in an active setup session.</red>");
                                    }
                                    return Command.SINGLE_SUCCESS;
                                })
                        )
                        .then(Commands.literal("exit")
                                .executes(ctx -> {
                                    Player player = requirePlayer(ctx.getSource().getSender());
                                    if (player == null) return Command.SINGLE_SUCCESS;
                                    // The session is checked before exiting so a player outside
                                    // setup gets a message instead of a silent no-op.
                                    if (!setupManager.isInSetup(player)) {
                                        SetupMessages.send(player, "<red>You are not in an active setup session.</red>");
                                    } else {
                                        setupManager.exitSetup(player, false);
                                    }
                                    return Command.SINGLE_SUCCESS;
                                })
                        )
                        .then(Commands.argument("arenaId", StringArgumentType.word())
                                .suggests(this::suggestAllArenaIds)
                                .executes(ctx -> {
                                    Player player = requirePlayer(ctx.getSource().getSender());
                                    if (player != null) {
                                        enterArenaEdit(player, StringArgumentType.getString(ctx, "arenaId"));
                                    }
                                    return Command.SINGLE_SUCCESS;
                                })))
                // /bb edit <id> - enter setup for an existing arena
                .then(Commands.literal("edit")
                        .requires(source -> source.getSender().hasPermission(ADMIN_PERMISSION))
                        .then(Commands.argument("arenaId", StringArgumentType.word())
                                .suggests(this::suggestAllArenaIds)
                                .executes(ctx -> {
                                    Player player = requirePlayer(ctx.getSource().getSender());
                                    if (player != null) {
                                        enterArenaEdit(player, StringArgumentType.getString(ctx, "arenaId"));
                                    }
                                    return Command.SINGLE_SUCCESS;
                                })))
                .then(Commands.literal("enable")
                        .requires(source -> source.getSender().hasPermission(ADMIN_PERMISSION))
                        .then(Commands.argument("arenaId", StringArgumentType.word())
                                .suggests(this::suggestAllArenaIds)
                                .executes(ctx -> enableArena(
                                        ctx.getSource().getSender(),
                                        StringArgumentType.getString(ctx, "arenaId")))))
                .then(Commands.literal("disable")
                        .requires(source -> source.getSender().hasPermission(ADMIN_PERMISSION))
                        .then(Commands.argument("arenaId", StringArgumentType.word())
                                .suggests(this::suggestAllArenaIds)
                                .executes(ctx -> disableArena(
                                        ctx.getSource().getSender(),
                                        StringArgumentType.getString(ctx, "arenaId")))))
                // /bb stop <id> - abort a running match without disabling the arena.
                .then(Commands.literal("stop")
                        .requires(source -> source.getSender().hasPermission(ADMIN_PERMISSION))
                        .then(Commands.argument("arenaId", StringArgumentType.word())
                                .suggests(this::suggestAllArenaIds)
                                .executes(ctx -> stopArenaMatch(
                                        ctx.getSource().getSender(),
                                        StringArgumentType.getString(ctx, "arenaId")))))
                // ---- World import ----
                .then(Commands.literal("import")
                        .requires(source -> source.getSender().hasPermission(ADMIN_PERMISSION))
                        .then(Commands.argument("worldFolder", StringArgumentType.string())
                                .suggests(this::suggestImportableWorlds)
                                .executes(ctx -> importWorldCommand(
                                        ctx.getSource().getSender(),
                                        StringArgumentType.getString(ctx, "worldFolder"),
                                        null))
                                .then(Commands.argument("arenaId", StringArgumentType.word())
                                        .executes(ctx -> importWorldCommand(
                                                ctx.getSource().getSender(),
                                                StringArgumentType.getString(ctx, "worldFolder"),
                                                StringArgumentType.getString(ctx, "arenaId"))))))
                .then(Commands.literal("giveitem")
                        .requires(source -> source.getSender().hasPermission(ADMIN_PERMISSION))
                        .then(Commands.argument("itemId", StringArgumentType.word())
                                .suggests((ctx, builder) -> {
                                    // The typed text is upper-cased before prefix matching, so
                                    // only registry ids written in upper case are suggested,
                                    // whatever the player types.
                                    String remaining = builder.getRemaining().toUpperCase(Locale.ROOT);
                                    for (String id : itemRegistry.ids()) {
                                        if (id.startsWith(remaining)) {
                                            builder.suggest(id);
                                        }
                                    }
                                    return builder.buildFuture();
                                })
                                .executes(ctx -> giveCustomItem(
                                        ctx.getSource().getSender(),
                                        StringArgumentType.getString(ctx, "itemId"),
                                        1))
                                .then(Commands.argument("amount", IntegerArgumentType.integer(1, 64))
                                        .executes(ctx -> giveCustomItem(
                                                ctx.getSource().getSender(),
                                                StringArgumentType.getString(ctx, "itemId"),
                                                IntegerArgumentType.getInteger(ctx, "amount"))))))
                .then(Commands.literal("reload")
                        .requires(source -> source.getSender().hasPermission(ADMIN_PERMISSION))
                        .executes(ctx -> {
                            CommandSender sender = ctx.getSource().getSender();
                            // Reload order matters. Config loads first, then arenas and kits, and
                            // signs are redrawn last so they reflect the reloaded arenas and
                            // current matches. The reported counts are read after reloading.
                            plugin.reloadPluginConfig();
                            arenaManager.reloadAll();
                            kitManager.reload();
                            plugin.getSignManager().updateAllSigns(arenaManager, matchManager);
                            MessageManager.global().send(sender, "command.reload-success",
                                    Placeholder.unparsed("arenas", String.valueOf(arenaManager.all().size())),
                                    Placeholder.unparsed("kits", String.valueOf(kitManager.allKits().size())));
                            return Command.SINGLE_SUCCESS;
                        })
                )
                .build();
    }

    /**
     * Loads and displays a player's stats. The reply (GUI open or chat message) is marshalled
     * back via {@link #dispatchReply} so inventory and messaging work happens on the sender's
     * region/global thread.
     */
    private void showStats(@NotNull CommandSender sender, @NotNull UUID targetUuid, @NotNull String targetName) {
        // The lookup returns a future, and `whenComplete` runs on whichever thread finishes it, so
        // no player or inventory work happens directly in this callback.
        statsRepositorySupplier.get().findByUuid(targetUuid).whenComplete((optStats, error) -> {
            // The failure is logged once here, off the main path. The sender sees a short message
            // from the reply below instead of the exception.
            if (error != null) {
                ErrorLogger.global().log("loading stats for " + targetName + " (" + targetUuid + ")", error);
            }
            Runnable reply = () -> {
                MessageManager msgs = MessageManager.global();
                if (error != null) {
                    msgs.send(sender, "command.stats-loading-failed", Placeholder.unparsed("name", targetName));
                    return;
                }
                // Players always get the GUI: a target with no stored record is shown as a zeroed
                // `PlayerStats` with a null favourite kit, rather than as a "no stats" message.
                // Only non-player senders get the chat layout.
                if (sender instanceof Player viewer) {
                    // `optStats` is null-checked as well as checked for emptiness, so a future
                    // completing with null is treated the same as an empty result.
                    PlayerStats stats = optStats != null && optStats.isPresent()
                            ? optStats.get()
                            : new PlayerStats(targetUuid, targetName, 0, 0, 0, 0, 0, 0, 0, 0, 0, null);
                    StatsGui.open(viewer, stats);
                } else if (optStats == null || optStats.isEmpty()) {
                    msgs.send(sender, "command.stats-none", Placeholder.unparsed("name", targetName));
                } else {
                    sendFormattedStats(sender, optStats.get());
                }
            };
            // The reply is built first and then scheduled, because the thread finishing the future
            // may not be allowed to message or open GUIs for this sender.
            dispatchReply(sender, reply);
        });
    }

    private void showTop(@NotNull CommandSender sender, @NotNull LeaderboardMetric metric) {
        // The leaderboard is capped at ten entries, and ranks come from each entry rather than
        // from the loop position.
        statsRepositorySupplier.get().getTopPlayers(metric, 10).whenComplete((entries, error) -> {
            if (error != null) {
                ErrorLogger.global().log("loading leaderboard " + metric, error);
            }
            Runnable reply = () -> {
                MessageManager msgs = MessageManager.global();
                // A null entry list is treated as a failure, the same as an exception, so the loop
                // below never meets null.
                if (error != null || entries == null) {
                    msgs.send(sender, "command.leaderboard-failed");
                    return;
                }
                // The header is sent even when the board is empty, so an empty board shows the
                // header followed by the empty-board line.
                msgs.send(sender, "command.leaderboard-header",
                        Placeholder.unparsed("metric", formatMetricLabel(metric)));
                if (entries.isEmpty()) {
                    msgs.sendRaw(sender, "command.leaderboard-empty");
                    return;
                }
                for (LeaderboardEntry entry : entries) {
                    msgs.sendRaw(sender, "command.leaderboard-entry",
                            Placeholder.unparsed("rank", String.valueOf(entry.rank())),
                            Placeholder.unparsed("player", entry.playerName()),
                            Placeholder.unparsed("value", String.valueOf(entry.value())));
                }
            };
            dispatchReply(sender, reply);
        });
    }

    /** Runs a reply action on the thread that owns player/command-sender work. */
    private void dispatchReply(@NotNull CommandSender sender, @NotNull Runnable reply) {
        // Player replies run on that player's own entity scheduler. The online check drops the
        // reply when the player logged out between the request and the callback.
        if (sender instanceof Player player) {
            plugin.getFoliaScheduler().runForEntity(player, () -> {
                if (player.isOnline()) reply.run();
            }, null);
        } else {
            // Console and any other non-player sender are answered on the global scheduler.
            plugin.getFoliaScheduler().runGlobal(reply);
        }
    }

    private static void sendFormattedStats(@NotNull CommandSender sender, @NotNull PlayerStats stats) {
        MessageManager msgs = MessageManager.global();
        // The header shows the stored last known name, not the name that was typed in the command.
        msgs.send(sender, "command.stats-header", Placeholder.unparsed("player", stats.lastKnownName()));
        msgs.sendRaw(sender, "command.stats-points",
                Placeholder.unparsed("points", String.valueOf(stats.points())),
                Placeholder.unparsed("wins", String.valueOf(stats.matchWins())),
                Placeholder.unparsed("matches", String.valueOf(stats.matchesPlayed())));
        msgs.sendRaw(sender, "command.stats-kd",
                Placeholder.unparsed("kills", String.valueOf(stats.kills())),
                Placeholder.unparsed("deaths", String.valueOf(stats.deaths())),
                Placeholder.unparsed("round_wins", String.valueOf(stats.roundWins())),
                Placeholder.unparsed("round_losses", String.valueOf(stats.roundLosses())),
                Placeholder.unparsed("round_draws", String.valueOf(stats.roundDraws())));
        // A null or blank favourite kit is shown as "None", so the kit placeholder is never empty.
        String fav = stats.favoriteKit() == null || stats.favoriteKit().isBlank() ? "None" : stats.favoriteKit();
        msgs.sendRaw(sender, "command.stats-center-kit",
                Placeholder.unparsed("wool", String.valueOf(stats.woolPlaced())),
                Placeholder.unparsed("kit", fav));
    }

    private static @NotNull LeaderboardMetric parseMetric(@NotNull String raw) {
        // Input is trimmed and lower-cased, so `" Wool_Placed"` maps to `WOOL_PLACED`; anything
        // unmatched, including an empty string, maps to `POINTS`.
        return switch (raw.trim().toLowerCase(Locale.ROOT)) {
            case "kills" -> LeaderboardMetric.KILLS;
            case "wins", "match_wins" -> LeaderboardMetric.MATCH_WINS;
            case "round_wins", "rounds" -> LeaderboardMetric.ROUND_WINS;
            case "wool", "wool_placed", "blocks" -> LeaderboardMetric.WOOL_PLACED;
            default -> LeaderboardMetric.POINTS;
        };
    }

    private static @NotNull String formatMetricLabel(@NotNull LeaderboardMetric metric) {
        // The switch has no default, so adding a `LeaderboardMetric` constant stops compilation
        // until a label is added here.
        return switch (metric) {
            case POINTS -> "Points";
            case KILLS -> "Kills";
            case MATCH_WINS -> "Match Wins";
            case ROUND_WINS -> "Round Wins";
            case WOOL_PLACED -> "Center Blocks Placed";
        };
    }

    private int giveCustomItem(@NotNull CommandSender sender, @NotNull String itemId, int amount) {
        Player player = requirePlayer(sender);
        if (player == null) return Command.SINGLE_SUCCESS;
        // The id is looked up exactly as typed; an unknown id gets a message and nothing is given.
        CustomItemDefinition def = itemRegistry.find(itemId).orElse(null);
        if (def == null) {
            SetupMessages.send(player, "<red>Unknown custom item <yellow><id></yellow>.</red>",
                    Placeholder.unparsed("id", itemId));
            return Command.SINGLE_SUCCESS;
        }
        // The factory builds one stack of the requested size, which is then added to the player's
        // inventory. What does not fit is not given, so the reply counts only what was added.
        int notGiven = player.getInventory().addItem(itemFactory.createItem(def, amount)).values().stream()
                .mapToInt(ItemStack::getAmount).sum();
        SetupMessages.send(player, "<green>Gave <yellow><amount>x</yellow> </green>" + def.displayName(),
                Placeholder.unparsed("amount", String.valueOf(amount - notGiven)));
        return Command.SINGLE_SUCCESS;
    }

    /** Opens the matchmaking GUI, optionally pre-filtered to a mode parsed from {@code modeArg}. */
    private int openPlayGui(@NotNull CommandSender sender, @Nullable String modeArg) {
        Player player = requirePlayer(sender);
        if (player == null) return Command.SINGLE_SUCCESS;
        GameModeType filter = null;
        // A null or blank argument means no filter, so the selector shows every mode; only a
        // non-blank unknown word is rejected.
        if (modeArg != null && !modeArg.isBlank()) {
            filter = parseModeFilter(modeArg);
            if (filter == null) {
                SetupMessages.send(player,
                        "<red>Unknown mode <yellow><mode></yellow>. Use <white>4v4</white> or <white>4x4</white>.</red>",
                        Placeholder.unparsed("mode", modeArg));
                return Command.SINGLE_SUCCESS;
            }
        }
        // The mode filter is passed through, and may be null for no filter.
        ArenaSelectorGui.open(player, arenaManager, matchManager, matchManager.configSupplier(), filter);
        return Command.SINGLE_SUCCESS;
    }

    /**
     * Lists Battle Box arenas with status: players get one-click joins (and, for admins, edit
     * buttons); the console gets the lines without click actions. Players without the admin
     * permission only see ready arenas.
     */
    private int listArenas(@NotNull CommandSender sender) {
        // The console is treated as an admin, so it sees every arena, including disabled and
        // incomplete ones.
        boolean isAdminOrConsole = !(sender instanceof Player) || sender.hasPermission(ADMIN_PERMISSION);
        // Click actions are added only for players, because the console cannot click.
        boolean isPlayer = sender instanceof Player;
        List<ArenaDefinition> arenas = isAdminOrConsole
                ? arenaManager.all()
                : arenaManager.readyArenas();
        if (arenas.isEmpty()) {
            SetupMessages.send(sender, isAdminOrConsole
                    ? "<yellow>No arenas configured yet. Use <white>/bb setup</white> to create one.</yellow>"
                    : "<yellow>No Battle Box arenas are currently enabled.</yellow>");
            return Command.SINGLE_SUCCESS;
        }
        // Player-facing mode labels: 4v4 = STANDALONE_4V4, 4x4 = ROUND_ROBIN_4X4.
        // Per-team size used to compute capacity for arenas without a running match.
        int teamCap = Math.max(1, matchManager.configSupplier().get().rules().teamSize());
        SetupMessages.send(sender, "<gold><bold>Battle Box Arenas (<count>)</bold></gold>",
                Placeholder.unparsed("count", String.valueOf(arenas.size())));
        for (ArenaDefinition arena : arenas) {
            // Every mode other than `STANDALONE_4V4` is labelled `4x4`.
            String modeTag = arena.gameMode() == GameModeType.STANDALONE_4V4 ? "4v4" : "4x4";
            ArenaValidationResult validation = arena.validate();
            BattleBoxMatch match = matchManager.matchForArena(arena.id()).orElse(null);
            String statusPart;
            // Status follows a fixed precedence: a failed validation shows as INCOMPLETE even if
            // the arena is enabled, then the disabled flag, and only then the live match state.
            if (!validation.valid()) {
                statusPart = "<yellow>INCOMPLETE (" + validation.missingChecks().size() + " missing)</yellow>";
            } else if (!arena.enabled()) {
                statusPart = "<gray>DISABLED</gray>";
            } else {
                // With no match running, the arena shows WAITING at 0 players, with capacity
                // computed from teams times team size.
                MatchState state = match != null ? match.state() : MatchState.WAITING;
                int count = match != null ? match.playerCount() : 0;
                int max = match != null
                        ? match.maxPlayers()
                        : TeamColor.requiredTeams(arena.gameMode()).size() * teamCap;
                statusPart = stateLabel(state) + " <white>" + count + "/" + max + "</white>";
            }
            // The raw id is spliced into the click and hover markup, while the visible name and id
            // go through unparsed placeholders when the line is sent.
            String safeId = arena.id();
            String line = "<dark_gray>•</dark_gray> <white><bold><name></bold></white> "
                    + "<dark_gray>(</dark_gray><gray><id></gray><dark_gray>)</dark_gray> "
                    + "<dark_gray>[</dark_gray><aqua>" + modeTag + "</aqua><dark_gray>]</dark_gray> " + statusPart;
            // Players get one-click actions on top of the status; console just reads.
            if (isPlayer && arena.isReadyAndEnabled()) {
                line = "<click:run_command:'/bb join " + safeId
                        + "'><hover:show_text:'<green>Click to join " + safeId + "</green>'>"
                        + line + "</hover></click>";
            }
            // For a player, `isAdminOrConsole` can only be true through the admin permission, so
            // only admins get the edit button.
            if (isPlayer && isAdminOrConsole) {
                line = line + " <click:run_command:'/bb edit " + safeId
                        + "'><hover:show_text:'<yellow>Click to edit " + safeId
                        + "</yellow>'><yellow>[Edit]</yellow></hover></click>";
            }
            // The placeholders fill the `<name>` and `<id>` tags left in the assembled line.
            SetupMessages.sendRaw(sender, line,
                    Placeholder.unparsed("name", arena.displayName()),
                    Placeholder.unparsed("id", safeId));
        }
        return Command.SINGLE_SUCCESS;
    }

    /**
     * MiniMessage label of a match state as {@code /bb list} shows it; the arena selector menu
     * shows the same label.
     */
    public static @NotNull String stateLabel(@NotNull MatchState state) {
        // The switch covers every `MatchState` without a default, so a new state must be
        // given a label here before the code compiles.
        return switch (state) {
            case WAITING -> "<green>WAITING</green>";
            case STARTING -> "<gold>STARTING</gold>";
            case KIT_SELECTION, ACTIVE, ROUND_END -> "<red>IN GAME</red>";
            case MATCH_END, RESETTING -> "<yellow>RESETTING</yellow>";
        };
    }

    /** @return the mode matching a {@code <mode>} argument, or null when unrecognized. */
    private static @Nullable GameModeType parseModeFilter(@NotNull String raw) {
        // Input is trimmed and lower-cased before matching, so `"Round_Robin"` yields
        // `ROUND_ROBIN_4X4`; unknown words return null and callers report the error.
        return switch (raw.trim().toLowerCase(Locale.ROOT)) {
            case "4v4", "standalone", "standalone_4v4" -> GameModeType.STANDALONE_4V4;
            case "4x4", "round_robin", "round_robin_4x4" -> GameModeType.ROUND_ROBIN_4X4;
            default -> null;
        };
    }

    /** Enters setup for an existing arena (used by /bb edit and /bb setup &lt;id&gt;). */
    private void enterArenaEdit(@NotNull Player player, @NotNull String arenaId) {
        // Only existing arenas can be edited; new arenas start from the `/bb setup` dashboard,
        // which the not-found message points to.
        ArenaDefinition arena = arenaManager.find(arenaId).orElse(null);
        if (arena == null) {
            SetupMessages.send(player, "<red>Arena <yellow><id></yellow> not found. Use <white>/bb setup</white> to create one.</red>",
                    Placeholder.unparsed("id", arenaId));
            return;
        }
        setupManager.enterSetup(player, arena);
    }

    private int enableArena(@NotNull CommandSender sender, @NotNull String arenaId) {
        MessageManager msgs = MessageManager.global();
        ArenaDefinition arena = arenaManager.find(arenaId).orElse(null);
        if (arena == null) {
            msgs.send(sender, "command.arena-not-found",
                    Placeholder.unparsed("id", arenaId));
            return Command.SINGLE_SUCCESS;
        }
        // Validation comes before the enabled check, so an incomplete arena lists its missing
        // checks even if its flag is already true.
        ArenaValidationResult validation = arena.validate();
        if (!validation.valid()) {
            msgs.send(sender, "command.enable-incomplete",
                    Placeholder.unparsed("id", arena.id()),
                    Placeholder.unparsed("count", String.valueOf(validation.missingChecks().size())));
            for (ArenaValidationResult.ValidationCheck missing : validation.missingChecks()) {
                msgs.sendRaw(sender, "command.enable-incomplete-item",
                        Placeholder.unparsed("item", missing.label()));
            }
            return Command.SINGLE_SUCCESS;
        }
        if (arena.enabled()) {
            msgs.send(sender, "command.enable-already",
                    Placeholder.unparsed("id", arena.id()));
            return Command.SINGLE_SUCCESS;
        }
        try {
            // The enabled copy is saved first. Signs are refreshed and success is reported only
            // after the save succeeds, and the spawn protection warning uses the saved copy.
            ArenaDefinition enabledArena = arena.withEnabled(true);
            arenaManager.save(enabledArena);
            plugin.getSignManager().updateSignsForArena(arena.id(), arenaManager, matchManager);
            msgs.send(sender, "command.enable-success", Placeholder.unparsed("id", arena.id()));
            // Warn the sender if the arena overlaps spawn protection.
            SpawnProtectionChecker.warnIfOverlapping(enabledArena, sender);
        } catch (IOException ex) {
            // On a failed save the sender is told, the error is logged, and signs are not
            // refreshed.
            ErrorLogger.global().logAndNotify(sender, "enabling arena " + arena.id(),
                    "Failed to save arena " + arena.id() + ".", ex);
        }
        return Command.SINGLE_SUCCESS;
    }

    private int disableArena(@NotNull CommandSender sender, @NotNull String arenaId) {
        MessageManager msgs = MessageManager.global();
        ArenaDefinition arena = arenaManager.find(arenaId).orElse(null);
        if (arena == null) {
            msgs.send(sender, "command.arena-not-found",
                    Placeholder.unparsed("id", arenaId));
            return Command.SINGLE_SUCCESS;
        }
        // Save the disabled flag first, then abort any running match in the arena.
        try {
            // If this save fails, the method returns before aborting, so a running match is left
            // alone and signs stay as they were.
            arenaManager.save(arena.withEnabled(false));
        } catch (IOException ex) {
            ErrorLogger.global().logAndNotify(sender, "disabling arena " + arena.id(),
                    "Failed to save arena " + arena.id() + ".", ex);
            return Command.SINGLE_SUCCESS;
        }
        // The abort message has its `<id>` tag replaced by plain string replacement before use.
        // The boolean result tells whether a match was actually running, which picks the reply.
        boolean stopped = matchManager.abortMatch(arena.id(),
                msgs.raw("match.arena-disabled-abort").replace("<id>", arena.id()));
        // Signs are refreshed after both the flag change and the abort, so they show the arena's
        // final state.
        plugin.getSignManager().updateSignsForArena(arena.id(), arenaManager, matchManager);
        msgs.send(sender, stopped ? "command.disable-stopped" : "command.disable-success",
                Placeholder.unparsed("id", arena.id()));
        return Command.SINGLE_SUCCESS;
    }

    /** Aborts a running match in an arena without changing the arena's enabled state. */
    private int stopArenaMatch(@NotNull CommandSender sender, @NotNull String arenaId) {
        MessageManager msgs = MessageManager.global();
        // Only existence is checked; a disabled arena can still have its match stopped.
        ArenaDefinition arena = arenaManager.find(arenaId).orElse(null);
        if (arena == null) {
            msgs.send(sender, "command.arena-not-found",
                    Placeholder.unparsed("id", arenaId));
            return Command.SINGLE_SUCCESS;
        }
        // The found arena's id is passed, as matches are keyed by the stored id, not as typed.
        boolean stopped = matchManager.abortMatch(arena.id(),
                msgs.raw("match.admin-stop-abort"));
        msgs.send(sender, stopped ? "command.stop-success" : "command.stop-not-running",
                Placeholder.unparsed("id", arena.id()));
        return Command.SINGLE_SUCCESS;
    }

    /**
     * Imports a world folder and enters setup for it; refused while the player is in a match.
     * {@code arenaId} may be null.
     */
    private int importWorldCommand(@NotNull CommandSender sender,
                                   @NotNull String worldFolder,
                                   @Nullable String arenaId) {
        Player player = requirePlayer(sender);
        if (player == null) return Command.SINGLE_SUCCESS;
        // Importing enters setup, so a player who is currently in a match is turned away first.
        if (matchManager.isInMatch(player.getUniqueId())) {
            MessageManager.global().send(player, "command.leave-match-first");
            return Command.SINGLE_SUCCESS;
        }
        try {
            worldImportManager.importAndEnterSetup(player, worldFolder, arenaId, setupManager,
                    plugin.getFoliaScheduler());
        } catch (Throwable t) {
            ErrorLogger.global().logAndNotify(player, "/bb import " + worldFolder,
                    "Failed to import world '" + worldFolder + "'.", t);
        }
        return Command.SINGLE_SUCCESS;
    }

    private @NotNull CompletableFuture<Suggestions> suggestImportableWorlds(
            @NotNull CommandContext<CommandSourceStack> ctx, @NotNull SuggestionsBuilder builder) {
        // World names are matched case-insensitively by prefix, and the original spelling is what
        // gets suggested.
        String remaining = builder.getRemainingLowerCase();
        for (WorldImportManager.ImportableWorld world : worldImportManager.discoverImportableWorlds()) {
            if (world.name().toLowerCase(Locale.ROOT).startsWith(remaining)) {
                builder.suggest(world.name());
            }
        }
        return builder.buildFuture();
    }

    private @NotNull CompletableFuture<Suggestions> suggestAllArenaIds(
            @NotNull CommandContext<CommandSourceStack> ctx, @NotNull SuggestionsBuilder builder) {
        String remaining = builder.getRemainingLowerCase();
        // Every known id is offered regardless of ready or enabled state, compared
        // case-insensitively by prefix.
        for (String id : arenaManager.arenaIds()) {
            if (id.toLowerCase(Locale.ROOT).startsWith(remaining)) {
                builder.suggest(id);
            }
        }
        return builder.buildFuture();
    }

    /** @return the sender as a player, or null after messaging non-players. */
    private static @Nullable Player requirePlayer(@NotNull CommandSender sender) {
        if (sender instanceof Player player) {
            return player;
        }
        // Non-players get the player-only message here, so callers only need to stop when null is
        // returned.
        MessageManager.global().send(sender, "command.player-only");
        return null;
    }
}
