/* Stand-in for Paper API org.bukkit.plugin.java.JavaPlugin (1.21.11): only the members that BattleBox1920 and bStats call. */
package org.bukkit.plugin.java;

import io.papermc.paper.plugin.configuration.PluginMeta;
import io.papermc.paper.plugin.lifecycle.event.LifecycleEventManager;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.bukkit.Server;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class JavaPlugin implements Plugin {
    private boolean enabled;
    private Server server;
    private PluginDescriptionFile description;
    private File dataFolder;
    private File configFile;
    private Logger logger;
    private LifecycleEventManager<Plugin> lifecycleManager;
    private FileConfiguration newConfig;

    /**
     * This constructor is empty here; Paper's throws unless its plugin class loader loaded the
     * class, and that loader then initializes the plugin.
     */
    public JavaPlugin() {
    }

    /** Called once by the server's plugin loader, before the plugin is enabled. */
    public final void init(@NotNull Server server, @NotNull PluginDescriptionFile description, @NotNull File dataFolder,
                           @NotNull Logger logger, @NotNull LifecycleEventManager<Plugin> lifecycleManager) {
        if (this.server != null) {
            throw new IllegalStateException("Plugin already initialized");
        }
        this.server = server;
        this.description = description;
        this.dataFolder = dataFolder;
        this.configFile = new File(dataFolder, "config.yml");
        this.logger = logger;
        this.lifecycleManager = lifecycleManager;
    }

    /** Called by the server's plugin loader; runs onEnable or onDisable when the state changes. */
    public final void setEnabled(boolean enabled) {
        if (this.enabled != enabled) {
            this.enabled = enabled;
            if (enabled) {
                onEnable();
            } else {
                onDisable();
            }
        }
    }

    @Override
    public final boolean isEnabled() {
        return enabled;
    }

    @Override
    public final @NotNull File getDataFolder() {
        return dataFolder;
    }

    @Override
    public final @NotNull Server getServer() {
        return server;
    }

    @Deprecated
    @Override
    public final @NotNull PluginDescriptionFile getDescription() {
        return description;
    }

    @Override
    public final @NotNull PluginMeta getPluginMeta() {
        return description;
    }

    @Override
    public final @NotNull String getName() {
        return description.getName();
    }

    @Override
    public @NotNull Logger getLogger() {
        return logger;
    }

    @Override
    public final @NotNull LifecycleEventManager<Plugin> getLifecycleManager() {
        return lifecycleManager;
    }

    @NotNull
    public FileConfiguration getConfig() {
        if (newConfig == null) {
            reloadConfig();
        }
        return newConfig;
    }

    public void reloadConfig() {
        newConfig = YamlConfiguration.loadConfiguration(configFile);
        InputStream defaults = getResource("config.yml");
        if (defaults != null) {
            newConfig.setDefaults(YamlConfiguration.loadConfiguration(new InputStreamReader(defaults, StandardCharsets.UTF_8)));
        }
    }

    public void saveDefaultConfig() {
        if (!configFile.exists()) {
            saveResource("config.yml", false);
        }
    }

    public void saveResource(@NotNull String resourcePath, boolean replace) {
        // A null path throws NullPointerException here, while Paper also checks for null and
        // throws IllegalArgumentException.
        if (resourcePath.isEmpty()) {
            throw new IllegalArgumentException("ResourcePath cannot be null or empty");
        }
        resourcePath = resourcePath.replace('\\', '/');
        InputStream in = getResource(resourcePath);
        if (in == null) {
            throw new IllegalArgumentException("The embedded resource '" + resourcePath + "' cannot be found");
        }
        File outFile = new File(dataFolder, resourcePath);
        try (in) {
            if (outFile.exists() && !replace) {
                logger.log(Level.WARNING, "Could not save " + outFile.getName() + " to " + outFile + " because " + outFile.getName() + " already exists.");
                return;
            }
            Files.createDirectories(outFile.getParentFile().toPath());
            Files.copy(in, outFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException ex) {
            logger.log(Level.SEVERE, "Could not save " + outFile.getName() + " to " + outFile, ex);
        }
    }

    @Nullable
    public InputStream getResource(@NotNull String filename) {
        try {
            URL url = getClass().getClassLoader().getResource(filename);
            if (url == null) {
                return null;
            }
            URLConnection connection = url.openConnection();
            connection.setUseCaches(false);
            return connection.getInputStream();
        } catch (IOException ex) {
            return null;
        }
    }

    @Override
    public void onEnable() {
    }

    @Override
    public void onDisable() {
    }
}
