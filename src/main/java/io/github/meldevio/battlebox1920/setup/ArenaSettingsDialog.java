/*
 * Shows a Paper dialog that creates a new arena or edits an existing one, then turns the submitted
 * values into a saved ArenaDefinition. Both public entry points pass their starting values and a
 * DialogSubmitHandler lambda to buildDialog. The dialog's Save button runs that handler with the
 * response and the clicking player. Each handler reads the inputs through the shared KEY_
 * constants and falls back to config defaults or the current arena when a value is missing or
 * invalid. It then saves through ArenaManager and hands follow-up work to the scheduler: entering
 * setup after a create, or reopening the checklist GUI after an edit.
 */
package io.github.meldevio.battlebox1920.setup;

import io.github.meldevio.battlebox1920.arena.ArenaDefinition;
import io.github.meldevio.battlebox1920.arena.ArenaManager;
import io.github.meldevio.battlebox1920.arena.ArenaRepository;
import io.github.meldevio.battlebox1920.config.BattleBoxConfig;
import io.github.meldevio.battlebox1920.config.CenterMaterialType;
import io.github.meldevio.battlebox1920.config.GameModeType;
import io.github.meldevio.battlebox1920.core.FoliaScheduler;
import io.github.meldevio.battlebox1920.setup.gui.ArenaChecklistGui;
import io.papermc.paper.dialog.Dialog;
import io.papermc.paper.dialog.DialogResponseView;
import io.papermc.paper.registry.data.dialog.ActionButton;
import io.papermc.paper.registry.data.dialog.DialogBase;
import io.papermc.paper.registry.data.dialog.action.DialogAction;
import io.papermc.paper.registry.data.dialog.input.DialogInput;
import io.papermc.paper.registry.data.dialog.input.SingleOptionDialogInput;
import io.papermc.paper.registry.data.dialog.type.DialogType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Supplier;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickCallback;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;

import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Native dialog for creating or editing arena settings.
 */
public final class ArenaSettingsDialog {

    /**
     * These keys are used both when building the inputs and when reading the response, so both
     * sides must use the same string for a value to be read back.
     */
    private static final String KEY_ID = "arena_id";
    private static final String KEY_DISPLAY_NAME = "display_name";
    private static final String KEY_GAME_MODE = "game_mode";
    private static final String KEY_CENTER_MATERIAL = "center_material";
    private static final String KEY_ROUND_DURATION = "round_duration";
    private static final String KEY_KIT_SELECTION = "kit_selection";
    /**
     * The enabled toggle is only added in edit mode, so only the edit handler reads this key.
     */
    private static final String KEY_ENABLED = "enabled";

    private ArenaSettingsDialog() {
    }

    /**
     * Opens the creation dialog prefilled from the config defaults. The arena it creates is always
     * saved disabled, in the world the player is standing in when they click Save.
     */
    public static void openCreateDialog(
            @NotNull Player player,
            @NotNull BattleBoxConfig defaults,
            @NotNull ArenaManager arenaManager,
            @NotNull SetupSessionManager setupManager,
            @NotNull FoliaScheduler scheduler) {
        Objects.requireNonNull(player, "player");

        // The enabled value passed here has no effect, because no toggle is shown when creating.
        Dialog dialog = buildDialog(
                true,
                null,
                defaults.gameMode(),
                defaults.rules().defaultCenterMaterial(),
                defaults.rules().roundDurationSeconds(),
                defaults.rules().kitSelectionSeconds(),
                false,
                (response, viewer) -> {
                    String rawId = response.getText(KEY_ID);
                    String id = ArenaRepository.sanitizeId(rawId);
                    // If sanitizing leaves nothing, the submission is rejected. The dialog has
                    // already closed, so the player must open it again.
                    if (id.isEmpty()) {
                        SetupMessages.send(viewer,
                                "<red>Invalid arena ID. Use letters, numbers, '-' or '_'.</red>");
                        return;
                    }
                    // Duplicate IDs are refused before anything is saved, so this path never saves
                    // a second definition under an ID the manager already knows.
                    if (arenaManager.find(id).isPresent()) {
                        SetupMessages.send(viewer,
                                "<red>An arena with ID <yellow><id></yellow> already exists.</red>",
                                Placeholder.unparsed("id", id));
                        return;
                    }

                    // A blank display name falls back to the sanitized ID. For example, ID
                    // "arena-1" with an empty name gives the display name "arena-1".
                    String displayName = nonBlankOr(response.getText(KEY_DISPLAY_NAME), id);
                    GameModeType mode = parseOption(response.getText(KEY_GAME_MODE), GameModeType.class,
                            defaults.gameMode());
                    CenterMaterialType center = parseOption(response.getText(KEY_CENTER_MATERIAL),
                            CenterMaterialType.class, defaults.rules().defaultCenterMaterial());
                    // Slider values are rounded and clamped to the same bounds as the sliders. For
                    // example, 97.6 becomes 98 and 250 becomes 180; a missing value uses the
                    // clamped config default.
                    int roundDur = roundRange(response.getFloat(KEY_ROUND_DURATION),
                            defaults.rules().roundDurationSeconds(), 30, 180);
                    int kitDur = roundRange(response.getFloat(KEY_KIT_SELECTION),
                            defaults.rules().kitSelectionSeconds(), 5, 30);

                    // The draft is built with enabled set to false, and the world name is read
                    // from the viewer at submit time, not when the dialog was opened.
                    ArenaDefinition draft = ArenaDefinition.createDraft(
                            id,
                            displayName,
                            viewer.getWorld().getName(),
                            mode,
                            center,
                            roundDur,
                            kitDur,
                            false);

                    try {
                        // The definition returned by save, not the draft, is used for the message
                        // and for entering setup.
                        ArenaDefinition saved = arenaManager.save(draft);
                        SetupMessages.send(viewer,
                                "<green>Created arena <yellow><id></yellow>. Entering setup mode...</green>",
                                Placeholder.unparsed("id", saved.id()));
                        // Setup entry is handed to the scheduler for the viewer instead of running
                        // directly inside the click callback.
                        scheduler.runForEntity(viewer, () -> setupManager.enterSetup(viewer, saved), null);
                    } catch (IOException ex) {
                        // An IOException with no message is reported as "IO error".
                        SetupMessages.send(viewer,
                                "<red>Failed to save arena: <err></red>",
                                Placeholder.unparsed("err", ex.getMessage() != null ? ex.getMessage() : "IO error"));
                    }
                });

        player.showDialog(dialog);
    }

    /**
     * Opens the settings dialog prefilled from the given arena. The ID field is not shown, so the
     * arena ID cannot change through this dialog.
     */
    public static void openEditDialog(
            @NotNull Player player,
            @NotNull ArenaDefinition arena,
            @NotNull ArenaManager arenaManager,
            @NotNull SetupSessionManager setupManager,
            @NotNull FoliaScheduler scheduler,
            @NotNull Supplier<BattleBoxConfig> configSupplier) {
        Objects.requireNonNull(player, "player");
        Objects.requireNonNull(arena, "arena");

        Dialog dialog = buildDialog(
                false,
                arena,
                arena.gameMode(),
                arena.centerMaterial(),
                arena.roundDurationSeconds(),
                arena.kitSelectionSeconds(),
                arena.enabled(),
                (response, viewer) -> {
                    // A blank display name keeps the arena's current display name.
                    String displayName = nonBlankOr(response.getText(KEY_DISPLAY_NAME), arena.displayName());
                    GameModeType mode = parseOption(response.getText(KEY_GAME_MODE), GameModeType.class,
                            arena.gameMode());
                    CenterMaterialType center = parseOption(response.getText(KEY_CENTER_MATERIAL),
                            CenterMaterialType.class, arena.centerMaterial());
                    int roundDur = roundRange(response.getFloat(KEY_ROUND_DURATION),
                            arena.roundDurationSeconds(), 30, 180);
                    int kitDur = roundRange(response.getFloat(KEY_KIT_SELECTION),
                            arena.kitSelectionSeconds(), 5, 30);
                    // A null boolean from the response counts as false, so the arena is only
                    // enabled when the toggle is explicitly on.
                    boolean requestedEnabled = Boolean.TRUE.equals(response.getBoolean(KEY_ENABLED));

                    // If the viewer has an active session for this same arena, the session's
                    // working copy is used as the base. This keeps edits held in that copy instead
                    // of overwriting them with the snapshot taken when the dialog opened.
                    ArenaDefinition current = setupManager.activeSession(viewer)
                            .filter(s -> s.workingArena().id().equals(arena.id()))
                            .map(SetupSession::workingArena)
                            .orElse(arena);
                    ArenaDefinition updated = current.withSettings(
                            displayName, mode, center, roundDur, kitDur, requestedEnabled);

                    // Only an enable request is validated. If validation fails, the arena is saved
                    // disabled and the player is warned; disabling is never blocked.
                    if (requestedEnabled && !updated.validate().valid()) {
                        updated = updated.withEnabled(false);
                        SetupMessages.send(viewer,
                                "<yellow>Arena <gold><id></gold> cannot be enabled yet because setup is incomplete.</yellow>",
                                Placeholder.unparsed("id", updated.id()));
                    }

                    try {
                        ArenaDefinition saved = arenaManager.save(updated);
                        // The session's working copy is replaced with the saved definition, so
                        // later setup edits start from the new settings.
                        setupManager.updateWorkingArenaIfActive(viewer, saved);
                        SetupMessages.send(viewer,
                                "<green>Updated settings for arena <yellow><id></yellow>.</green>",
                                Placeholder.unparsed("id", saved.id()));
                        // The checklist reopens with the saved definition, so it shows what was
                        // actually stored.
                        scheduler.runForEntity(viewer,
                                () -> ArenaChecklistGui.open(viewer, saved, arenaManager, setupManager, scheduler,
                                        configSupplier),
                                null);
                    } catch (IOException ex) {
                        SetupMessages.send(viewer,
                                "<red>Failed to save arena: <err></red>",
                                Placeholder.unparsed("err", ex.getMessage() != null ? ex.getMessage() : "IO error"));
                    }
                });

        player.showDialog(dialog);
    }

    /**
     * Builds the input list in a fixed order. When creating, the ID field is added at the top and
     * the enabled toggle is left out. existing supplies the title ID and the initial display name;
     * a null value leaves both empty.
     */
    @NotNull
    private static Dialog buildDialog(
            boolean creating,
            @Nullable ArenaDefinition existing,
            @NotNull GameModeType gameMode,
            @NotNull CenterMaterialType centerMaterial,
            int roundDurationSeconds,
            int kitSelectionSeconds,
            boolean enabled,
            @NotNull DialogSubmitHandler handler) {

        Component title = creating
                ? SetupMessages.parse("<gold><bold>Create Battle Box Arena</bold></gold>")
                : SetupMessages.parse("<gold><bold>Arena Settings:</bold></gold> <yellow><id></yellow>",
                Placeholder.unparsed("id", existing != null ? existing.id() : ""));

        List<DialogInput> inputs = new ArrayList<>();

        if (creating) {
            inputs.add(DialogInput.text(KEY_ID, Component.text("Arena ID (a-z, 0-9, -, _)"))
                    .width(220)
                    .maxLength(32)
                    .initial("")
                    .build());
        }

        inputs.add(DialogInput.text(KEY_DISPLAY_NAME, Component.text("Display Name"))
                .width(220)
                .maxLength(48)
                .initial(existing != null ? existing.displayName() : "")
                .build());

        // Option IDs are enum constant names so that parseOption can map them back with
        // Enum.valueOf. Each option's initial flag marks the value currently in effect.
        inputs.add(DialogInput.singleOption(KEY_GAME_MODE, Component.text("Game Mode"),
                        List.of(
                                SingleOptionDialogInput.OptionEntry.create(
                                        GameModeType.ROUND_ROBIN_4X4.name(),
                                        Component.text("4x4 Round-Robin (4 Teams)"),
                                        gameMode == GameModeType.ROUND_ROBIN_4X4),
                                SingleOptionDialogInput.OptionEntry.create(
                                        GameModeType.STANDALONE_4V4.name(),
                                        Component.text("Standalone 4v4 (Red vs Blue)"),
                                        gameMode == GameModeType.STANDALONE_4V4)))
                .width(220)
                .build());

        inputs.add(DialogInput.singleOption(KEY_CENTER_MATERIAL, Component.text("Center Material"),
                        List.of(
                                SingleOptionDialogInput.OptionEntry.create(
                                        CenterMaterialType.CONCRETE.name(),
                                        Component.text("Concrete (Pickaxe)"),
                                        centerMaterial == CenterMaterialType.CONCRETE),
                                SingleOptionDialogInput.OptionEntry.create(
                                        CenterMaterialType.WOOL.name(),
                                        Component.text("Wool (Shears)"),
                                        centerMaterial == CenterMaterialType.WOOL)))
                .width(220)
                .build());

        // The initial value is clamped to the slider bounds, so a stored value of 200 starts the
        // slider at 180. roundRange applies the same bounds when reading the value back.
        inputs.add(DialogInput.numberRange(KEY_ROUND_DURATION, Component.text("Round Duration (seconds)"), 30f, 180f)
                .width(220)
                .step(5f)
                .initial((float) Math.clamp(roundDurationSeconds, 30, 180))
                .build());

        inputs.add(DialogInput.numberRange(KEY_KIT_SELECTION, Component.text("Kit Selection (seconds)"), 5f, 30f)
                .width(220)
                .step(1f)
                .initial((float) Math.clamp(kitSelectionSeconds, 5, 30))
                .build());

        if (!creating) {
            inputs.add(DialogInput.bool(KEY_ENABLED, Component.text("Arena Enabled"))
                    .initial(enabled)
                    .build());
        }

        // With uses(1), each button callback runs at most once for a given dialog, so repeated
        // clicks cannot save twice.
        ClickCallback.Options clickOptions = ClickCallback.Options.builder()
                .uses(1)
                .build();

        ActionButton saveButton = ActionButton.builder(SetupMessages.parse("<green><bold>Save</bold></green>"))
                .width(120)
                .action(DialogAction.customClick((response, audience) -> {
                    // Only a Player audience reaches the submit handler; any other audience is
                    // ignored.
                    if (audience instanceof Player player) {
                        handler.onSubmit(response, player);
                    }
                }, clickOptions))
                .build();

        // Cancel does nothing itself; afterAction CLOSE closes the dialog.
        ActionButton cancelButton = ActionButton.builder(SetupMessages.parse("<gray>Cancel</gray>"))
                .width(120)
                .action(DialogAction.customClick((response, audience) -> {
                    // Dialog closes automatically.
                }, clickOptions))
                .build();

        // A confirmation dialog with Save and Cancel. Pressing Escape also closes it without
        // calling the handler.
        return Dialog.create(factory -> factory.empty().base(
                        DialogBase.builder(title)
                                .canCloseWithEscape(true)
                                .afterAction(DialogBase.DialogAfterAction.CLOSE)
                                .inputs(inputs)
                                .build())
                .type(DialogType.confirmation(saveButton, cancelButton)));
    }

    @NotNull
    private static String nonBlankOr(@Nullable String value, @NotNull String fallback) {
        // Returns the trimmed value, or the fallback unchanged. For example, "  Arena  " becomes
        // "Arena", while "   " or null returns the fallback.
        return value == null || value.isBlank() ? fallback : value.trim();
    }

    @NotNull
    private static <E extends Enum<E>> E parseOption(@Nullable String value, @NotNull Class<E> type,
                                                     @NotNull E fallback) {
        // Null, blank, or unknown text returns the fallback instead of throwing.
        if (value == null || value.isBlank()) {
            return fallback;
        }
        try {
            // The match is case-sensitive after trimming, so "WOOL" matches but "wool" returns the
            // fallback.
            return Enum.valueOf(type, value.trim());
        } catch (IllegalArgumentException ex) {
            return fallback;
        }
    }

    /**
     * Math.round rounds halves up, so 4.5 becomes 5 and is then clamped. A null value uses the
     * fallback, also clamped; for example, fallback 200 with max 180 gives 180.
     */
    private static int roundRange(@Nullable Float value, int fallback, int min, int max) {
        if (value == null) {
            return Math.clamp(fallback, min, max);
        }
        return Math.clamp(Math.round(value), min, max);
    }

    /**
     * The callback that receives a Save response together with the Player who submitted it.
     */
    @FunctionalInterface
    private interface DialogSubmitHandler {
        void onSubmit(@NotNull DialogResponseView response, @NotNull Player player);
    }
}
