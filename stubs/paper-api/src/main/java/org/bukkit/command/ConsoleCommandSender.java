/* Stand-in for Paper API org.bukkit.command.ConsoleCommandSender (1.21.11): only the members that BattleBox1920 and bStats call. */
package org.bukkit.command;

public interface ConsoleCommandSender extends CommandSender {
}
