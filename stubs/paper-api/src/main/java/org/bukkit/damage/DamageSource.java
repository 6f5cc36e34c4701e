/* Stand-in for Paper API org.bukkit.damage.DamageSource (1.21.11): only the members that BattleBox1920 and bStats call. */
package org.bukkit.damage;

import org.bukkit.Bukkit;
import org.bukkit.entity.Entity;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface DamageSource {
    @Nullable Entity getCausingEntity();

    @Nullable Entity getDirectEntity();

    static @NotNull Builder builder(@NotNull DamageType damageType) {
        return Bukkit.getUnsafe().createDamageSourceBuilder(damageType);
    }

    interface Builder {
        @NotNull Builder withCausingEntity(@NotNull Entity entity);

        @NotNull Builder withDirectEntity(@NotNull Entity entity);

        @NotNull DamageSource build();
    }
}
