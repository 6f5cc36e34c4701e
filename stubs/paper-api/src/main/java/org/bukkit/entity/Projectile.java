/* Stand-in for Paper API org.bukkit.entity.Projectile (1.21.11): only the members that BattleBox1920 and bStats call. */
package org.bukkit.entity;

import org.bukkit.projectiles.ProjectileSource;
import org.jetbrains.annotations.Nullable;

public interface Projectile extends Entity {
    @Nullable ProjectileSource getShooter();
}
