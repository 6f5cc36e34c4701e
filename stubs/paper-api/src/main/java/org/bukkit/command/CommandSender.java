/* Stand-in for Paper API org.bukkit.command.CommandSender (1.21.11): only the members that BattleBox1920 and bStats call. */
package org.bukkit.command;

import org.jetbrains.annotations.NotNull;

public interface CommandSender extends net.kyori.adventure.audience.Audience {
    /* Paper declares this in org.bukkit.permissions.Permissible, a supertype of CommandSender. */
    boolean hasPermission(@NotNull String name);
}
