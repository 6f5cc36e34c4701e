/* Stand-in for Paper API org.bukkit.scoreboard.Score (1.21.11): only the members that BattleBox1920 and bStats call. */
package org.bukkit.scoreboard;

import io.papermc.paper.scoreboard.numbers.NumberFormat;
import net.kyori.adventure.text.Component;
import org.jetbrains.annotations.Nullable;

public interface Score {
    void setScore(int score);

    void customName(@Nullable Component customName);

    void numberFormat(@Nullable NumberFormat format);
}
