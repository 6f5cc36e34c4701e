/* Stand-in for Paper API org.bukkit.projectiles.ProjectileSource (1.21.11). */
package org.bukkit.projectiles;

import java.util.function.Consumer;
import org.bukkit.entity.Projectile;
import org.bukkit.util.Vector;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface ProjectileSource {
    <T extends Projectile> @NotNull T launchProjectile(@NotNull Class<? extends T> projectile, @Nullable Vector velocity,
            @Nullable Consumer<? super T> function);
}
