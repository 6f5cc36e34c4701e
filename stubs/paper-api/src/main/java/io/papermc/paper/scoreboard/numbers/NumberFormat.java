/* Stand-in for Paper API io.papermc.paper.scoreboard.numbers.NumberFormat (1.21.11): only the members that BattleBox1920 and bStats call. */
package io.papermc.paper.scoreboard.numbers;

import org.jetbrains.annotations.NotNull;

public interface NumberFormat {
    static @NotNull NumberFormat blank() {
        return BlankFormatImpl.INSTANCE;
    }
}
