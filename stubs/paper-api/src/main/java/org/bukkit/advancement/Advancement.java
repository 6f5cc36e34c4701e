/* Stand-in for Paper API org.bukkit.advancement.Advancement (1.21.11): only the members that BattleBox1920 and bStats call. */
package org.bukkit.advancement;

public interface Advancement {
}
