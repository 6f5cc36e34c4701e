/* Stand-in for Paper API org.bukkit.GameRule (1.21.11): only the members that BattleBox1920 and bStats call. */
package org.bukkit;

public abstract class GameRule<T> implements Keyed {
}
