/* Stand-in for Paper API io.papermc.paper.plugin.configuration.PluginMeta (1.21.11): only the members that BattleBox1920 and bStats call. */
package io.papermc.paper.plugin.configuration;

import org.jetbrains.annotations.NotNull;

public interface PluginMeta {
    @NotNull String getName();

    @NotNull String getVersion();
}
