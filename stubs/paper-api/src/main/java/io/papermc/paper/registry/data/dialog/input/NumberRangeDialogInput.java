/* Stand-in for Paper API io.papermc.paper.registry.data.dialog.input.NumberRangeDialogInput (1.21.11): only the members that BattleBox1920 and bStats call. */
package io.papermc.paper.registry.data.dialog.input;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface NumberRangeDialogInput extends DialogInput {
    interface Builder {
        @NotNull Builder width(int width);

        @NotNull Builder initial(@Nullable Float initial);

        @NotNull Builder step(@Nullable Float step);

        @NotNull NumberRangeDialogInput build();
    }
}
