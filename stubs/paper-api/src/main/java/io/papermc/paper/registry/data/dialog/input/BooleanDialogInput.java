/* Stand-in for Paper API io.papermc.paper.registry.data.dialog.input.BooleanDialogInput (1.21.11): only the members that BattleBox1920 and bStats call. */
package io.papermc.paper.registry.data.dialog.input;

import org.jetbrains.annotations.NotNull;

public interface BooleanDialogInput extends DialogInput {
    interface Builder {
        @NotNull Builder initial(boolean initial);

        @NotNull BooleanDialogInput build();
    }
}
