/* Stand-in for Paper API org.bukkit.entity.Display (1.21.11): only the members that BattleBox1920 and bStats call. */
package org.bukkit.entity;

import org.bukkit.Color;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface Display extends Entity {
    void setBillboard(@NotNull Billboard billboard);

    void setGlowColorOverride(@Nullable Color color);

    enum Billboard {
        CENTER
    }
}
