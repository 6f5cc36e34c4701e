/* Stand-in for Paper API io.papermc.paper.registry.data.dialog.DialogBase (1.21.11): only the members that BattleBox1920 and bStats call. */
package io.papermc.paper.registry.data.dialog;

import io.papermc.paper.registry.data.dialog.input.DialogInput;
import java.util.List;
import net.kyori.adventure.text.Component;
import org.jetbrains.annotations.NotNull;

public interface DialogBase {
    static @NotNull Builder builder(@NotNull Component title) {
        return DialogInstancesProvider.instance().dialogBaseBuilder(title);
    }

    enum DialogAfterAction {
        CLOSE,
        NONE,
        WAIT_FOR_RESPONSE
    }

    interface Builder {
        @NotNull Builder canCloseWithEscape(boolean canCloseWithEscape);

        @NotNull Builder afterAction(@NotNull DialogAfterAction afterAction);

        @NotNull Builder inputs(@NotNull List<? extends DialogInput> inputs);

        @NotNull DialogBase build();
    }
}
