/* Stand-in for Paper API org.bukkit.scoreboard.Team (1.21.11): only the members that BattleBox1920 and bStats call. */
package org.bukkit.scoreboard;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface Team {
    void prefix(@Nullable Component prefix);

    void color(@Nullable NamedTextColor color);

    void setAllowFriendlyFire(boolean enabled);

    void addEntry(@NotNull String entry);

    boolean removeEntry(@NotNull String entry);

    boolean hasEntry(@NotNull String entry);

    void setOption(@NotNull Option option, @NotNull OptionStatus status);

    /**
     * Paper's Team.Option also has DEATH_MESSAGE_VISIBILITY and COLLISION_RULE; only this one is
     * declared here.
     */
    enum Option {
        NAME_TAG_VISIBILITY
    }

    enum OptionStatus {
        ALWAYS,
        NEVER
    }
}
