/* Stand-in for Paper API io.papermc.paper.registry.data.dialog.DialogRegistryEntry (1.21.11): only the members that BattleBox1920 and bStats call. */
package io.papermc.paper.registry.data.dialog;

import io.papermc.paper.dialog.Dialog;
import io.papermc.paper.registry.data.dialog.type.DialogType;
import org.jetbrains.annotations.NotNull;

public interface DialogRegistryEntry {
    interface Builder extends DialogRegistryEntry, io.papermc.paper.registry.RegistryBuilder<Dialog> {
        @NotNull Builder base(@NotNull DialogBase dialogBase);

        @NotNull Builder type(@NotNull DialogType dialogType);
    }
}
