/* Stand-in for Paper API org.bukkit.OfflinePlayer (1.21.11): only the members that BattleBox1920 and bStats call. */
package org.bukkit;

import java.util.UUID;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface OfflinePlayer {
    boolean isOnline();

    @Nullable String getName();

    @NotNull UUID getUniqueId();

    @Nullable org.bukkit.entity.Player getPlayer();
}
