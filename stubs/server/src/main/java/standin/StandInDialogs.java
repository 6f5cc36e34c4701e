/* Stand-in server: the Dialog API (dialogs, inputs, buttons, click callbacks) and answering a dialog shown to a player. */
package standin;

import io.papermc.paper.dialog.Dialog;
import io.papermc.paper.dialog.DialogResponseView;
import io.papermc.paper.registry.RegistryBuilderFactory;
import io.papermc.paper.registry.data.InlinedRegistryBuilderProvider;
import io.papermc.paper.registry.data.dialog.ActionButton;
import io.papermc.paper.registry.data.dialog.DialogBase;
import io.papermc.paper.registry.data.dialog.DialogInstancesProvider;
import io.papermc.paper.registry.data.dialog.DialogRegistryEntry;
import io.papermc.paper.registry.data.dialog.action.DialogAction;
import io.papermc.paper.registry.data.dialog.action.DialogActionCallback;
import io.papermc.paper.registry.data.dialog.input.BooleanDialogInput;
import io.papermc.paper.registry.data.dialog.input.DialogInput;
import io.papermc.paper.registry.data.dialog.input.NumberRangeDialogInput;
import io.papermc.paper.registry.data.dialog.input.SingleOptionDialogInput;
import io.papermc.paper.registry.data.dialog.input.TextDialogInput;
import io.papermc.paper.registry.data.dialog.type.ConfirmationType;
import io.papermc.paper.registry.data.dialog.type.DialogType;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import net.kyori.adventure.dialog.DialogLike;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickCallback;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.NamespacedKey;

/**
 * Builds dialogs, buttons, inputs and click callbacks for Paper's factory calls as plain records
 * and builders, and adds answer() and describe() to press a button on, or print, a dialog a
 * StandInPlayer was shown. No client takes part: answer() turns the sent strings into a Response,
 * checking each against its input, and runs the button's callback itself.
 */
public final class StandInDialogs implements InlinedRegistryBuilderProvider, DialogInstancesProvider {

    // ---- answering and describing

    /**
     * Answers the dialog shown to the player: clicks button buttonIndex with the given input values (an absent
     * key keeps the input's initial value), clears the dialog, then runs the button's custom click callback.
     */
    public static void answer(StandInPlayer player, int buttonIndex, Map<String, String> values) {
        if (!(player.shownDialog() instanceof StandInDialog dialog)) {
            throw new IllegalStateException(player.getName() + " has no dialog open");
        }
        List<Button> buttons = dialog.buttons();
        if (buttonIndex < 0 || buttonIndex >= buttons.size()) {
            throw new IllegalArgumentException("The dialog has no button " + buttonIndex + " (0.." + (buttons.size() - 1) + ")");
        }
        Response response = new Response(dialog.base().inputs(), values);
        // The dialog is cleared before the callback whatever the base's afterAction, which in the
        // game decides whether the screen closes, stays or waits; canCloseWithEscape is never read
        // either.
        player.clearDialog();
        // Only a CustomClick from register() with uses left runs; other actions, such as a command
        // template or a static click event, are not carried out, unlike in the game.
        if (buttons.get(buttonIndex).action() instanceof CustomClick click && click.use()) {
            click.callback().accept(response, player);
        }
    }

    /** Console lines for a dialog: title, inputs (key, label, initial value, options), buttons with index. */
    public static List<String> describe(DialogLike dialogLike) {
        List<String> lines = new ArrayList<>();
        if (!(dialogLike instanceof StandInDialog dialog)) {
            lines.add("dialog " + dialogLike);
            return lines;
        }
        lines.add("dialog: " + plain(dialog.base().title()));
        for (Input input : dialog.base().inputs()) {
            lines.add("  input " + input.describe());
        }
        List<Button> buttons = dialog.buttons();
        for (int i = 0; i < buttons.size(); i++) {
            lines.add("  button " + i + ": " + plain(buttons.get(i).label()));
        }
        return lines;
    }

    static String plain(Component component) {
        return component == null ? "" : PlainTextComponentSerializer.plainText().serialize(component);
    }

    // ---- the providers behind the API's static factories

    @Override
    public Dialog createDialog(Consumer<RegistryBuilderFactory<Dialog, ? extends DialogRegistryEntry.Builder>> value) {
        EntryBuilder builder = new EntryBuilder();
        value.accept(() -> builder);
        return new StandInDialog(Objects.requireNonNull(builder.base, "dialog base"), Objects.requireNonNull(builder.type, "dialog type"));
    }

    @Override
    public DialogBase.Builder dialogBaseBuilder(Component title) {
        return new BaseBuilder(title);
    }

    @Override
    public ActionButton.Builder actionButtonBuilder(Component label) {
        return new ButtonBuilder(label);
    }

    @Override
    public DialogAction.CustomClickAction register(DialogActionCallback callback, ClickCallback.Options options) {
        // Only the use count is kept; the options' lifetime is ignored, so a callback never
        // expires here, unlike Paper, which drops it once that time has passed.
        return new CustomClick(callback, new AtomicInteger(options.uses()));
    }

    @Override
    public BooleanDialogInput.Builder booleanBuilder(String key, Component label) {
        return new BoolInput(key, label);
    }

    @Override
    public NumberRangeDialogInput.Builder numberRangeBuilder(String key, Component label, float start, float end) {
        return new NumberInput(key, label, start, end);
    }

    @Override
    public SingleOptionDialogInput.Builder singleOptionBuilder(String key, Component label, List<SingleOptionDialogInput.OptionEntry> entries) {
        return new OptionInput(key, label, entries.stream().map(Option.class::cast).toList());
    }

    @Override
    public SingleOptionDialogInput.OptionEntry singleOptionEntry(String id, Component display, boolean initial) {
        return new Option(id, display, initial);
    }

    @Override
    public TextDialogInput.Builder textBuilder(String key, Component label) {
        return new TextInput(key, label);
    }

    @Override
    public ConfirmationType confirmation(ActionButton yesButton, ActionButton noButton) {
        return new Confirmation((Button) yesButton, (Button) noButton);
    }

    // ---- dialog, base, type, buttons, actions

    record StandInDialog(Base base, DialogType type) implements Dialog {
        @Override
        public NamespacedKey getKey() {
            return NamespacedKey.minecraft("inline_dialog");
        }

        List<Button> buttons() {
            // Only a confirmation type yields buttons, yes as 0 and no as 1; any other type gives
            // none, so answer() rejects every index for it.
            return type instanceof Confirmation c ? List.of(c.yes(), c.no()) : List.of();
        }
    }

    static final class EntryBuilder implements DialogRegistryEntry.Builder {
        private Base base;
        private DialogType type;

        @Override
        public EntryBuilder base(DialogBase dialogBase) {
            base = (Base) dialogBase;
            return this;
        }

        @Override
        public EntryBuilder type(DialogType dialogType) {
            type = dialogType;
            return this;
        }
    }

    record Base(Component title, boolean canCloseWithEscape, DialogBase.DialogAfterAction afterAction, List<Input> inputs)
            implements DialogBase {
    }

    static final class BaseBuilder implements DialogBase.Builder {
        private final Component title;
        private boolean canCloseWithEscape = true;
        private DialogBase.DialogAfterAction afterAction = DialogBase.DialogAfterAction.CLOSE;
        private List<Input> inputs = List.of();

        BaseBuilder(Component title) {
            this.title = title;
        }

        @Override
        public BaseBuilder canCloseWithEscape(boolean value) {
            canCloseWithEscape = value;
            return this;
        }

        @Override
        public BaseBuilder afterAction(DialogBase.DialogAfterAction value) {
            afterAction = value;
            return this;
        }

        @Override
        public BaseBuilder inputs(List<? extends DialogInput> value) {
            inputs = value.stream().map(Input.class::cast).toList();
            return this;
        }

        @Override
        public Base build() {
            return new Base(title, canCloseWithEscape, afterAction, inputs);
        }
    }

    record Confirmation(Button yes, Button no) implements ConfirmationType {
    }

    record Button(Component label, int width, DialogAction action) implements ActionButton {
    }

    static final class ButtonBuilder implements ActionButton.Builder {
        private final Component label;
        private int width = 150;
        private DialogAction action;

        ButtonBuilder(Component label) {
            this.label = label;
        }

        @Override
        public ButtonBuilder width(int value) {
            width = value;
            return this;
        }

        @Override
        public ButtonBuilder action(DialogAction value) {
            action = value;
            return this;
        }

        @Override
        public Button build() {
            return new Button(label, width, action);
        }
    }

    /** A registered callback with its remaining uses (negative: unlimited). */
    record CustomClick(DialogActionCallback callback, AtomicInteger usesLeft) implements DialogAction.CustomClickAction {
        boolean use() {
            return usesLeft.get() < 0 || usesLeft.getAndUpdate(n -> Math.max(0, n - 1)) > 0;
        }
    }

    // ---- inputs (each is its own builder)

    abstract static class Input implements DialogInput {
        final String key;
        final Component label;
        int width = 200;

        Input(String key, Component label) {
            this.key = key;
            this.label = label;
        }

        /** The initial value as a player would send it back. */
        abstract String initialValue();

        /** Checks a sent value; throws IllegalArgumentException when the client could not send it. */
        void check(String value) {
        }

        String describe() {
            return getClass().getSimpleName().replace("Input", "").toLowerCase(Locale.ROOT) + " " + key + " \"" + plain(label)
                    + "\" initial=" + initialValue();
        }
    }

    static final class TextInput extends Input implements TextDialogInput, TextDialogInput.Builder {
        private String initial = "";
        private int maxLength = 32;

        TextInput(String key, Component label) {
            super(key, label);
        }

        @Override
        public TextInput width(int value) {
            width = value;
            return this;
        }

        @Override
        public TextInput initial(String value) {
            initial = Objects.requireNonNull(value, "initial");
            return this;
        }

        @Override
        public TextInput maxLength(int value) {
            maxLength = value;
            return this;
        }

        @Override
        public TextInput build() {
            return this;
        }

        @Override
        String initialValue() {
            return initial;
        }

        @Override
        void check(String value) {
            if (value.length() > maxLength) {
                throw new IllegalArgumentException(key + " is longer than " + maxLength + " characters");
            }
        }

        @Override
        String describe() {
            return super.describe() + " maxLength=" + maxLength;
        }
    }

    static final class BoolInput extends Input implements BooleanDialogInput, BooleanDialogInput.Builder {
        private boolean initial;

        BoolInput(String key, Component label) {
            super(key, label);
        }

        @Override
        public BoolInput initial(boolean value) {
            initial = value;
            return this;
        }

        @Override
        public BoolInput build() {
            return this;
        }

        @Override
        String initialValue() {
            return String.valueOf(initial);
        }

        @Override
        void check(String value) {
            if (!value.equals("true") && !value.equals("false")) {
                throw new IllegalArgumentException(key + " takes true or false");
            }
        }
    }

    static final class NumberInput extends Input implements NumberRangeDialogInput, NumberRangeDialogInput.Builder {
        private final float start;
        private final float end;
        private Float initial;
        private Float step;

        NumberInput(String key, Component label, float start, float end) {
            super(key, label);
            this.start = start;
            this.end = end;
        }

        @Override
        public NumberInput width(int value) {
            width = value;
            return this;
        }

        @Override
        public NumberInput initial(Float value) {
            initial = value;
            return this;
        }

        @Override
        public NumberInput step(Float value) {
            step = value;
            return this;
        }

        @Override
        public NumberInput build() {
            return this;
        }

        @Override
        String initialValue() {
            return String.valueOf(initial != null ? initial : (start + end) / 2);
        }

        @Override
        void check(String value) {
            float f;
            try {
                f = Float.parseFloat(value);
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException(key + " takes a number");
            }
            // Any value inside the range passes; step is not enforced, so values off the step that
            // a slider would not produce are accepted.
            if (f < Math.min(start, end) || f > Math.max(start, end)) {
                throw new IllegalArgumentException(key + " takes a number from " + start + " to " + end);
            }
        }

        @Override
        String describe() {
            return super.describe() + " range=" + start + ".." + end + (step != null ? " step=" + step : "");
        }
    }

    record Option(String id, Component display, boolean initial) implements SingleOptionDialogInput.OptionEntry {
    }

    static final class OptionInput extends Input implements SingleOptionDialogInput, SingleOptionDialogInput.Builder {
        private final List<Option> options;

        OptionInput(String key, Component label, List<Option> options) {
            super(key, label);
            this.options = options;
        }

        @Override
        public OptionInput width(int value) {
            width = value;
            return this;
        }

        @Override
        public OptionInput build() {
            return this;
        }

        @Override
        String initialValue() {
            return options.stream().filter(Option::initial).findFirst().or(() -> options.stream().findFirst())
                    .map(Option::id).orElse("");
        }

        @Override
        void check(String value) {
            if (options.stream().noneMatch(o -> o.id().equals(value))) {
                throw new IllegalArgumentException(key + " takes one of " + options.stream().map(Option::id).toList());
            }
        }

        @Override
        String describe() {
            return super.describe() + " options=" + String.join(", ", options.stream()
                    .map(o -> o.id() + (o.display() != null ? " (" + plain(o.display()) + ")" : "")).toList());
        }
    }

    // ---- the response

    /** What the player sent: one string per input key, read back by the input's kind. */
    static final class Response implements DialogResponseView {
        private final Map<String, Input> inputs = new HashMap<>();
        private final Map<String, String> values = new HashMap<>();

        Response(List<Input> dialogInputs, Map<String, String> sent) {
            for (Input input : dialogInputs) {
                String value = sent.containsKey(input.key) ? sent.get(input.key) : input.initialValue();
                input.check(value);
                inputs.put(input.key, input);
                values.put(input.key, value);
            }
        }

        @Override
        public String getText(String key) {
            Input input = inputs.get(key);
            return input instanceof TextInput || input instanceof OptionInput ? values.get(key) : null;
        }

        @Override
        public Boolean getBoolean(String key) {
            return inputs.get(key) instanceof BoolInput ? Boolean.valueOf(values.get(key)) : null;
        }

        @Override
        public Float getFloat(String key) {
            return inputs.get(key) instanceof NumberInput ? Float.valueOf(values.get(key)) : null;
        }
    }
}
