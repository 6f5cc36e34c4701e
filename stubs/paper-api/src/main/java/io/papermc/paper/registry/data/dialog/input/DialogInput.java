/* Stand-in for Paper API io.papermc.paper.registry.data.dialog.input.DialogInput (1.21.11): only the members that BattleBox1920 and bStats call. */
package io.papermc.paper.registry.data.dialog.input;

import io.papermc.paper.registry.data.dialog.DialogInstancesProvider;
import java.util.List;
import net.kyori.adventure.text.Component;
import org.jetbrains.annotations.NotNull;

public interface DialogInput {
    static BooleanDialogInput.@NotNull Builder bool(@NotNull String key, @NotNull Component label) {
        return DialogInstancesProvider.instance().booleanBuilder(key, label);
    }

    static NumberRangeDialogInput.@NotNull Builder numberRange(@NotNull String key, @NotNull Component label, float start, float end) {
        return DialogInstancesProvider.instance().numberRangeBuilder(key, label, start, end);
    }

    static SingleOptionDialogInput.@NotNull Builder singleOption(@NotNull String key, @NotNull Component label,
                                                                @NotNull List<SingleOptionDialogInput.OptionEntry> entries) {
        return DialogInstancesProvider.instance().singleOptionBuilder(key, label, entries);
    }

    static TextDialogInput.@NotNull Builder text(@NotNull String key, @NotNull Component label) {
        return DialogInstancesProvider.instance().textBuilder(key, label);
    }
}
