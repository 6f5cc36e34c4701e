/*
 * Starts and stops the BattleBox1920 plugin and holds the single instance of each subsystem.
 * onEnable builds them in dependency order: config first, then storage, arenas and worlds, the
 * reset strategy, setup sessions, items and kits, signs, and finally the match manager. It then
 * ties them together with callbacks, registers the listeners, API, placeholders, command, metrics
 * and update checker. Several parts receive method references such as this::getBattleBoxConfig, so
 * they read whatever config reloadPluginConfig last installed. onDisable tears everything down in
 * a fixed order and skips any part left null by a partial enable.
 */
package io.github.meldevio.battlebox1920;

import io.github.meldevio.battlebox1920.api.BattleBoxAPI;
import io.github.meldevio.battlebox1920.api.BattleBoxAPIImpl;
import io.github.meldevio.battlebox1920.api.BattleBoxAPIProvider;
import io.github.meldevio.battlebox1920.arena.ArenaManager;
import io.github.meldevio.battlebox1920.arena.ArenaRepository;
import io.github.meldevio.battlebox1920.arena.reset.ArenaResetStrategy;
import io.github.meldevio.battlebox1920.arena.world.WorldImportManager;
import io.github.meldevio.battlebox1920.command.BattleBoxCommand;
import io.github.meldevio.battlebox1920.config.BattleBoxConfig;
import io.github.meldevio.battlebox1920.config.ConfigLoader;
import io.github.meldevio.battlebox1920.config.MessageManager;
import io.github.meldevio.battlebox1920.config.ScoreboardConfig;
import io.github.meldevio.battlebox1920.config.TabConfig;
import io.github.meldevio.battlebox1920.core.ErrorLogger;
import io.github.meldevio.battlebox1920.core.FoliaScheduler;
import io.github.meldevio.battlebox1920.core.PlatformSupport;
import io.github.meldevio.battlebox1920.game.BattleBoxMatch;
import io.github.meldevio.battlebox1920.game.MatchListener;
import io.github.meldevio.battlebox1920.game.MatchManager;
import io.github.meldevio.battlebox1920.integration.MetricsManager;
import io.github.meldevio.battlebox1920.integration.PlayerStatsCache;
import io.github.meldevio.battlebox1920.item.CustomItemFactory;
import io.github.meldevio.battlebox1920.item.CustomItemListener;
import io.github.meldevio.battlebox1920.item.CustomItemRegistry;
import io.github.meldevio.battlebox1920.item.TimedOrbManager;
import io.github.meldevio.battlebox1920.kit.KitGuiListener;
import io.github.meldevio.battlebox1920.kit.KitLoadoutApplier;
import io.github.meldevio.battlebox1920.kit.KitManager;
import io.github.meldevio.battlebox1920.setup.SetupSessionListener;
import io.github.meldevio.battlebox1920.setup.SetupSessionManager;
import io.github.meldevio.battlebox1920.setup.gui.SetupGuiListener;
import io.github.meldevio.battlebox1920.storage.StatsRepository;
import io.github.meldevio.battlebox1920.storage.StorageManager;
import io.github.meldevio.battlebox1920.ui.MatchHotbarItems;
import io.github.meldevio.battlebox1920.ui.SignListener;
import io.github.meldevio.battlebox1920.ui.SignManager;
import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEvents;

import java.nio.file.Path;
import java.util.List;

import org.bukkit.entity.Player;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;
import org.jetbrains.annotations.NotNull;

/**
 * Bootstrap: initializes config, persistence, arenas, sessions and game systems,
 * and registers the API, listeners and brigadier commands.
 * Runtime wiring lives here — domain logic stays in feature packages.
 */
public final class BattleBox1920Plugin extends JavaPlugin {

	/**
	 * Created in onEnable only after config is loaded, and shared by the setup, item, sign, match
	 * and reset systems; onDisable cancels all of its tasks.
	 */
	private FoliaScheduler scheduler;

	private BattleBoxConfig battleBoxConfig;
	private StorageManager storageManager;

	private ArenaManager arenaManager;
	private WorldImportManager worldImportManager;
	private ArenaResetStrategy arenaResetStrategy;

	private SetupSessionManager setupSessionManager;

	private CustomItemRegistry customItemRegistry;
	private CustomItemFactory customItemFactory;
	private TimedOrbManager timedOrbManager;
	private KitManager kitManager;

	private KitLoadoutApplier kitLoadoutApplier;
	private MatchHotbarItems matchHotbarItems;

	private MatchManager matchManager;

	private PlayerStatsCache playerStatsCache;

	private BattleBoxAPI api;

	@Override
	public void onEnable() {
		// The global ErrorLogger is set up before anything else, so code that reaches for
		// ErrorLogger.global() during the rest of startup finds an instance.
		ErrorLogger.initializeGlobal(this.getLogger());
		this.errorLogger = ErrorLogger.global();

		// saveDefaultConfig copies the bundled config.yml into the data folder only when none
		// exists. reloadPluginConfig then parses it into battleBoxConfig, which must be set before
		// storage is built from battleBoxConfig.storage().
		this.saveDefaultConfig();
		this.reloadPluginConfig();

		this.scheduler = new FoliaScheduler(this);

		// Storage is started early, before any subsystem that is handed this::getStatsRepository
		// could ask for the repository.
		this.storageManager = new StorageManager(battleBoxConfig.storage(), this.getDataPath(), this.getLogger());
		this.storageManager.start();

		// Arenas are stored under the "arenas" folder of the data path.
		this.arenaManager =
				new ArenaManager(new ArenaRepository(this.getDataPath().resolve("arenas"), this.getLogger()),
						this.getLogger());
		// Arenas are loaded here, before the world import and spawn protection steps that read
		// arenaManager.all().
		this.arenaManager.reloadAll();

		// The config is passed as a supplier rather than a value, so a later reloadPluginConfig,
		// which replaces the battleBoxConfig object, is seen without rebuilding this manager.
		this.worldImportManager = new WorldImportManager(this, this.arenaManager, this::getBattleBoxConfig,
				this.getLogger());
		this.worldImportManager.loadArenaWorldsOnStartup();

		io.github.meldevio.battlebox1920.arena.SpawnProtectionChecker.warnAllOnStartup(
				this.arenaManager.all(), this.getLogger());

		// Build the configured reset strategy.
		this.arenaResetStrategy =
				io.github.meldevio.battlebox1920.arena.reset.ArenaResetStrategyFactory
						.create(
								this.battleBoxConfig.arenaReset().strategy(),
								this.scheduler,
								this.getLogger());

		// The world import manager and the match guards are set after construction. Setup and
		// matches refer to each other, so one of them has to be wired once both exist.
		this.setupSessionManager = new SetupSessionManager(this, this.arenaManager, this.scheduler,
				this::getBattleBoxConfig);
		this.setupSessionManager.setWorldImportManager(this.worldImportManager);

		this.customItemRegistry = new CustomItemRegistry(this);
		this.customItemFactory = new CustomItemFactory(this.customItemRegistry);
		this.timedOrbManager = new TimedOrbManager(this.scheduler);

		// kits.yml lives in the data folder. The supplier hands KitManager the bundled copy for
		// when the file is missing. KitRepository needs the custom item registry, so items must be
		// built first.
		Path kitsFile = this.getDataPath().resolve("kits.yml");
		this.kitManager = new KitManager(
				new io.github.meldevio.battlebox1920.kit.KitRepository(this.customItemRegistry, this.getLogger()),
				kitsFile, () -> this.getResource("kits.yml"), this.getLogger());
		this.kitManager.reload();
		this.kitLoadoutApplier = new KitLoadoutApplier(this, this.customItemRegistry, this.customItemFactory);
		this.matchHotbarItems = new MatchHotbarItems(this);

		// At this point signManager is assigned for the first time. The earlier reloadPluginConfig
		// call from onEnable therefore skipped its sign reload, which is why load is called
		// explicitly here.
		this.signManager = new SignManager(this.getDataPath().resolve("signs.yml"), this.scheduler,
				this.getLogger());
		this.signManager.load();

		// Players in a setup session are reported to the match system via the last predicate.
		this.matchManager = new MatchManager(this, this.arenaManager, this.scheduler, this::getBattleBoxConfig,
				this::getScoreboardConfig, this::getTabConfig,
				this.arenaResetStrategy, this.timedOrbManager, this.customItemRegistry,
				this.kitManager, this.kitLoadoutApplier, this::getStatsRepository,
				this.matchHotbarItems,
				uuid -> {
					// getPlayer returns null for an offline UUID, so offline players never count
					// as being in setup.
					Player online = getServer().getPlayer(uuid);
					return online != null && this.setupSessionManager.isInSetup(online);
				}, this.getLogger());

		// Join signs refresh whenever an arena's status changes.
		this.matchManager.setArenaStatusListener(arenaId ->
				this.signManager.updateSignsForArena(arenaId, this.arenaManager, this.matchManager));

		// Tells the setup system whether a player is already in a match, and whether an arena
		// currently has a running match.
		this.setupSessionManager.setMatchGuards(
				uuid -> this.matchManager.matchForPlayer(uuid).isPresent(),
				this.matchManager::isArenaRunningMatch);

		// Quick test from setup joins the arena through the match system and force-starts it.
		this.setupSessionManager.setQuickTestCallback((player, arenaId) -> {
			// forceStart runs only when joinArena reports success; a refused join leaves no match
			// to start.
			if (this.matchManager.joinArena(player, arenaId)) {
				this.matchManager.matchForPlayer(player.getUniqueId())
						.ifPresent(BattleBoxMatch::forceStart);
			}
		});

		// Per-player stats snapshots.
		this.playerStatsCache = new PlayerStatsCache(this::getStatsRepository);

		// Listeners
		this.getServer().getPluginManager().registerEvents(new SetupGuiListener(), this);
		// Each listener is registered with this plugin as owner, so Bukkit drops them all when the
		// plugin disables.
		this.getServer().getPluginManager().registerEvents(
				new SetupSessionListener(this.setupSessionManager), this);
		// The match manager is passed lazily through a supplier, so the listener reads the field
		// at event time.
		this.getServer().getPluginManager().registerEvents(
				new CustomItemListener(this.customItemRegistry, this.customItemFactory,
						this.timedOrbManager, () -> this.matchManager), this);
		this.getServer().getPluginManager().registerEvents(
				new KitGuiListener(this.kitLoadoutApplier), this);
		// The match listener shares the same reset strategy and scheduler instances the match
		// manager was built with.
		this.getServer().getPluginManager().registerEvents(
				new MatchListener(this.matchManager, this.arenaResetStrategy,
						this.matchHotbarItems, this.scheduler), this);
		this.getServer().getPluginManager().registerEvents(
				new SignListener(this.signManager, this.arenaManager, this.matchManager, this.scheduler), this);

		// The stats cache is both a lookup used by placeholders and an event listener, so the same
		// object is registered here.
		this.getServer().getPluginManager().registerEvents(this.playerStatsCache, this);

		// Refresh all signs once, a second after startup.
		this.scheduler.runGlobalDelayed(() -> this.signManager.updateAllSigns(this.arenaManager, this.matchManager),
				20L);

		// Storage is passed as a supplier, so API calls resolve the storage manager, and throw if
		// it is unset, at call time.
		this.api = new BattleBoxAPIImpl(this.arenaManager, this.matchManager,
				this::getStorageManager, kitManager, this.customItemRegistry, this.arenaResetStrategy);
		// The API is published two ways: through the static provider for direct callers and
		// through Bukkit's services manager at Normal priority. onDisable undoes both.
		BattleBoxAPIProvider.register(this.api);
		this.getServer().getServicesManager().register(
				BattleBoxAPI.class, this.api, this,
				ServicePriority.Normal);

		// The leaderboard cache is read through a supplier, so each placeholder request gets the
		// storage manager's current cache.
		io.github.meldevio.battlebox1920.integration.PlaceholderHook.registerIfPresent(
				this, this.playerStatsCache, this.matchManager,
				() -> this.storageManager.getLeaderboardCache(), this::getStatsRepository);

		// Brigadier command, Paper-native style.
		this.getLifecycleManager().registerEventHandler(
				LifecycleEvents.COMMANDS,
				event -> event.registrar()
						.register(new BattleBoxCommand(
										this,
										this.arenaManager,
										this.worldImportManager,
										this.setupSessionManager,
										this.customItemRegistry,
										this.customItemFactory,
										this.kitManager,
										this.matchManager,
										this::getStatsRepository)
								.buildNode(),
								"BattleBox1920 commands",
								List.of("battlebox")));

		// Metrics.
		this.metricsManager = new io.github.meldevio.battlebox1920.integration.MetricsManager(
				this, this::getBattleBoxConfig);
		// The config supplier lets metrics read the config that is live at the time, not the one
		// present at startup.
		this.metricsManager.start();

		// Update checker: async version check, also registered as a listener.
		this.updateChecker = new io.github.meldevio.battlebox1920.integration.UpdateChecker(
				this.getPluginMeta().getVersion(),
				this.scheduler,
				this::getBattleBoxConfig,
				this.getLogger());
		// The checker is registered as a listener before the async check starts, so its event
		// handlers are live once a result arrives.
		this.getServer().getPluginManager().registerEvents(this.updateChecker, this);
		this.updateChecker.checkAsync();

		// One startup summary line, drawn from the live config and PlatformSupport, so a log shows
		// the platform, modes, reset strategy and storage type in use.
		this.getLogger().info(String.format(
				"BattleBox1920 v%s enabled on %s (MC %s, foliaCompatible=%s, serverMode=%s, gameMode=%s, reset=%s, storage=%s)",
				this.getPluginMeta().getVersion(),
				PlatformSupport.serverBrandName(),
				PlatformSupport.minecraftVersionId(),
				PlatformSupport.isFoliaCompatible(),
				this.battleBoxConfig.serverMode(),
				this.battleBoxConfig.gameMode(),
				this.battleBoxConfig.arenaReset().strategy(),
				this.battleBoxConfig.storage().type()));
	}

	/**
	 * Each step is null-guarded, because onEnable may have thrown partway and left later fields
	 * unset. Storage stops only after matches, setup sessions, orbs and scheduled tasks have been
	 * shut down.
	 */
	@Override
	public void onDisable() {
		// Unregister provider first so consumers no longer resolve us.
		this.getServer().getServicesManager().unregisterAll(this);
		// This clears the static provider that onEnable registered, matching the services-manager
		// unregister above.
		io.github.meldevio.battlebox1920.api.BattleBoxAPIProvider.unregister();

		if (this.matchManager != null) {
			this.matchManager.shutdownAll();
		}
		if (this.setupSessionManager != null) {
			this.setupSessionManager.exitAll();
		}
		if (this.timedOrbManager != null) {
			this.timedOrbManager.cancelAll();
		}
		if (this.scheduler != null) {
			this.scheduler.cancelAll();
		}
		if (this.storageManager != null) {
			this.storageManager.stop();
		}
		if (this.metricsManager != null) {
			this.metricsManager.shutdown();
			// Only the metrics field is cleared; the other managers keep their references after
			// shutdown.
			this.metricsManager = null;
		}

		this.getLogger().info("BattleBox1920 disabled cleanly.");
	}

	/** Reloads config, messages, scoreboard, tab and signs from disk. */
	public void reloadPluginConfig() {
		// reloadConfig re-reads config.yml from disk. ConfigLoader then builds a new
		// BattleBoxConfig object, which the suppliers handed out in onEnable pick up on their next
		// call.
		this.reloadConfig();
		this.battleBoxConfig = new ConfigLoader(this.getLogger()).load(this.getConfig());
		this.messageManager = MessageManager.loadFromFile(
				this.getDataPath().resolve("messages.yml"),
				() -> this.getResource("messages.yml"),
				this.getLogger());
		// The loaded messages also replace the global instance, so code that reads
		// MessageManager.global() gets the reloaded text.
		MessageManager.setGlobal(this.messageManager);

		// Each YAML file is read from the data folder, with the bundled resource of the same name
		// offered as a fallback supplier.
		this.scoreboardConfig = ScoreboardConfig.loadFromFile(
				this.getDataPath().resolve("scoreboard.yml"),
				() -> this.getResource("scoreboard.yml"),
				this.getLogger());

		this.tabConfig = TabConfig.loadFromFile(
				this.getDataPath().resolve("tab.yml"),
				() -> this.getResource("tab.yml"),
				this.getLogger());

		// Null on the first call, from onEnable, before signs exist. On a later reload this
		// re-reads signs.yml.
		if (this.signManager != null) {
			this.signManager.load();
		}
	}

	@NotNull
	public MessageManager getMessageManager() {
		// Before enable this falls back to the global MessageManager instead of returning null.
		return this.messageManager != null ? this.messageManager : MessageManager.global();
	}

	private MessageManager messageManager;

	@NotNull
	public ScoreboardConfig getScoreboardConfig() {
		// When nothing is loaded yet this returns ScoreboardConfig.defaults(), so callers such as
		// this::getScoreboardConfig never see null.
		return this.scoreboardConfig == null ? ScoreboardConfig.defaults() : this.scoreboardConfig;
	}

	private ScoreboardConfig scoreboardConfig;

	@NotNull
	public TabConfig getTabConfig() {
		// When nothing is loaded yet this returns TabConfig.defaults(), the same fallback as for
		// the scoreboard.
		return this.tabConfig == null ? TabConfig.defaults() : this.tabConfig;
	}

	private TabConfig tabConfig;

	@NotNull
	public SignManager getSignManager() {
		// Unlike the config getters, the sign manager has no fallback; use before enable fails
		// fast.
		if (this.signManager == null) {
			throw new IllegalStateException("SignManager accessed before plugin enable.");
		}
		return this.signManager;
	}

	private SignManager signManager;

	private io.github.meldevio.battlebox1920.integration.UpdateChecker updateChecker;

	// ---------- Accessors ----------

	@NotNull
	public FoliaScheduler getFoliaScheduler() {
		// The accessors below all throw IllegalStateException when their field is still null.
		// Calling them before onEnable has reached the matching construction step is an error, not
		// a silent null.
		if (this.scheduler == null) {
			throw new IllegalStateException("FoliaScheduler accessed before plugin enable.");
		}
		return this.scheduler;
	}

	@NotNull
	public BattleBoxConfig getBattleBoxConfig() {
		if (this.battleBoxConfig == null) {
			throw new IllegalStateException("BattleBoxConfig accessed before plugin enable.");
		}
		return this.battleBoxConfig;
	}

	@NotNull
	public StorageManager getStorageManager() {
		if (this.storageManager == null) {
			throw new IllegalStateException("StorageManager accessed before plugin enable.");
		}
		return this.storageManager;
	}

	/**
	 * Shorthand for {@code getStorageManager().getRepository()}.
	 */
	@NotNull
	public StatsRepository getStatsRepository() {
		// This inherits getStorageManager's check, so it throws before storage is built. The
		// method references passed out in onEnable resolve the repository on every call.
		return this.getStorageManager().getRepository();
	}

	@NotNull
	public ArenaManager getArenaManager() {
		if (this.arenaManager == null) {
			throw new IllegalStateException("ArenaManager accessed before plugin enable.");
		}
		return this.arenaManager;
	}

	@NotNull
	public WorldImportManager getWorldImportManager() {
		if (this.worldImportManager == null) {
			throw new IllegalStateException("WorldImportManager accessed before plugin enable.");
		}
		return this.worldImportManager;
	}

	@NotNull
	public ArenaResetStrategy getArenaResetStrategy() {
		if (this.arenaResetStrategy == null) {
			throw new IllegalStateException("ArenaResetStrategy accessed before plugin enable.");
		}
		return this.arenaResetStrategy;
	}

	@NotNull
	public SetupSessionManager getSetupSessionManager() {
		if (this.setupSessionManager == null) {
			throw new IllegalStateException("SetupSessionManager accessed before plugin enable.");
		}
		return this.setupSessionManager;
	}

	@NotNull
	public CustomItemRegistry getCustomItemRegistry() {
		if (this.customItemRegistry == null) {
			throw new IllegalStateException("CustomItemRegistry accessed before plugin enable.");
		}
		return this.customItemRegistry;
	}

	@NotNull
	public CustomItemFactory getCustomItemFactory() {
		if (this.customItemFactory == null) {
			throw new IllegalStateException("CustomItemFactory accessed before plugin enable.");
		}
		return this.customItemFactory;
	}

	@NotNull
	public TimedOrbManager getTimedOrbManager() {
		if (this.timedOrbManager == null) {
			throw new IllegalStateException("TimedOrbManager accessed before plugin enable.");
		}
		return this.timedOrbManager;
	}

	@NotNull
	public KitManager getKitManager() {
		if (this.kitManager == null) {
			throw new IllegalStateException("KitManager accessed before plugin enable.");
		}
		return this.kitManager;
	}

	@NotNull
	public KitLoadoutApplier getKitLoadoutApplier() {
		if (this.kitLoadoutApplier == null) {
			throw new IllegalStateException("KitLoadoutApplier accessed before plugin enable.");
		}
		return this.kitLoadoutApplier;
	}

	@NotNull
	public MatchManager getMatchManager() {
		if (this.matchManager == null) {
			throw new IllegalStateException("MatchManager accessed before plugin enable.");
		}
		return this.matchManager;
	}

	@NotNull
	public BattleBoxAPI getBattleBoxAPI() {
		// The API exists only after onEnable reaches its registration step; earlier access throws.
		if (this.api == null) {
			throw new IllegalStateException("BattleBoxAPI accessed before plugin enable.");
		}
		return this.api;
	}

	private MetricsManager metricsManager;

	/**
	 * Safe shared logger; falls back to the global instance before enable.
	 */
	@NotNull
	public ErrorLogger getErrorLogger() {
		// Falls back to the global ErrorLogger when the field is unset, so callers always get a
		// usable logger.
		return this.errorLogger == null ? ErrorLogger.global() : this.errorLogger;
	}

	private ErrorLogger errorLogger;
}
