/* Stand-in for Paper API io.papermc.paper.command.brigadier.CommandSourceStack (1.21.11): only the members that BattleBox1920 and bStats call. */
package io.papermc.paper.command.brigadier;

import org.bukkit.command.CommandSender;
import org.jetbrains.annotations.NotNull;

public interface CommandSourceStack {
    @NotNull CommandSender getSender();
}
