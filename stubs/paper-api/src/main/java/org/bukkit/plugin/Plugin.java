/* Stand-in for Paper API org.bukkit.plugin.Plugin (1.21.11): only the members that BattleBox1920 and bStats call. */
package org.bukkit.plugin;

import io.papermc.paper.plugin.configuration.PluginMeta;
import io.papermc.paper.plugin.lifecycle.event.LifecycleEventManager;
import java.io.File;
import java.nio.file.Path;
import java.util.logging.Logger;
import org.bukkit.Server;
import org.jetbrains.annotations.NotNull;

public interface Plugin extends io.papermc.paper.plugin.lifecycle.event.LifecycleEventOwner {
    @NotNull File getDataFolder();

    default @NotNull Path getDataPath() {
        return getDataFolder().toPath();
    }

    @Deprecated
    @NotNull PluginDescriptionFile getDescription();

    @NotNull PluginMeta getPluginMeta();

    @NotNull Server getServer();

    boolean isEnabled();

    void onDisable();

    void onEnable();

    @NotNull Logger getLogger();

    @NotNull String getName();

    @Override
    @NotNull LifecycleEventManager<Plugin> getLifecycleManager();
}
