/* Stand-in for Paper API org.bukkit.attribute.AttributeInstance (1.21.11): only the members that BattleBox1920 and bStats call. */
package org.bukkit.attribute;

public interface AttributeInstance {
    double getValue();
}
