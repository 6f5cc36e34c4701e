/* Stand-in for Paper API io.papermc.paper.registry.data.dialog.input.TextDialogInput (1.21.11): only the members that BattleBox1920 and bStats call. */
package io.papermc.paper.registry.data.dialog.input;

import org.jetbrains.annotations.NotNull;

public interface TextDialogInput extends DialogInput {
    interface Builder {
        @NotNull Builder width(int width);

        @NotNull Builder initial(@NotNull String initial);

        @NotNull Builder maxLength(int maxLength);

        @NotNull TextDialogInput build();
    }
}
