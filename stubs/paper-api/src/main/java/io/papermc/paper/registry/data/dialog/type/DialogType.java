/* Stand-in for Paper API io.papermc.paper.registry.data.dialog.type.DialogType (1.21.11): only the members that BattleBox1920 and bStats call. */
package io.papermc.paper.registry.data.dialog.type;

import io.papermc.paper.registry.data.dialog.ActionButton;
import io.papermc.paper.registry.data.dialog.DialogInstancesProvider;
import org.jetbrains.annotations.NotNull;

public interface DialogType {
    static @NotNull ConfirmationType confirmation(@NotNull ActionButton yesButton, @NotNull ActionButton noButton) {
        return DialogInstancesProvider.instance().confirmation(yesButton, noButton);
    }
}
