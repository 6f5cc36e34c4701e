/* Stand-in for Paper API org.bukkit.entity.AbstractArrow (1.21.11): only the members that BattleBox1920 and bStats call. */
package org.bukkit.entity;

import org.jetbrains.annotations.NotNull;

public interface AbstractArrow extends Projectile {
    void setPickupStatus(@NotNull PickupStatus status);

    enum PickupStatus {
        DISALLOWED
    }
}
