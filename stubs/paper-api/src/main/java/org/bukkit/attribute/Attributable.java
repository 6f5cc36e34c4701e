/* Stand-in for Paper API org.bukkit.attribute.Attributable (1.21.11): only the members that BattleBox1920 and bStats call. */
package org.bukkit.attribute;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface Attributable {
    @Nullable AttributeInstance getAttribute(@NotNull Attribute attribute);
}
