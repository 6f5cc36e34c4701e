/* Stand-in for Paper API org.bukkit.attribute.Attribute (1.21.11): only the members that BattleBox1920 and bStats call. */
package org.bukkit.attribute;

import org.bukkit.NamespacedKey;
import org.jetbrains.annotations.NotNull;

public interface Attribute extends org.bukkit.Keyed {
    // Paper looks these up in the server's attribute registry; here each is a plain keyed instance.
    Attribute MAX_HEALTH = attribute("max_health");

    private static Attribute attribute(String key) {
        NamespacedKey namespacedKey = NamespacedKey.minecraft(key);
        return new Attribute() {
            @Override
            public @NotNull NamespacedKey getKey() {
                return namespacedKey;
            }

            @Override
            public String toString() {
                return namespacedKey.toString();
            }
        };
    }
}
