/* Stand-in for Paper API org.bukkit.damage.DamageType (1.21.11): only the members that BattleBox1920 and bStats call. */
package org.bukkit.damage;

import org.bukkit.NamespacedKey;
import org.jetbrains.annotations.NotNull;

public interface DamageType extends org.bukkit.Keyed {
    // Paper looks these up in the server's damage type registry; here each is a plain keyed instance.
    DamageType MAGIC = damageType("magic");

    private static DamageType damageType(String key) {
        NamespacedKey namespacedKey = NamespacedKey.minecraft(key);
        return new DamageType() {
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
