/* Stand-in for Paper API org.bukkit.enchantments.Enchantment (1.21.11): only the members that BattleBox1920 and bStats call. */
package org.bukkit.enchantments;

public abstract class Enchantment implements org.bukkit.Keyed {
}
