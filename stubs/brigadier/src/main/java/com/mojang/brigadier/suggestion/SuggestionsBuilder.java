/* Stand-in for Mojang Brigadier's SuggestionsBuilder: collects completions for the input from a start position. */
package com.mojang.brigadier.suggestion;

import com.mojang.brigadier.context.StringRange;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;

public class SuggestionsBuilder {
    private final String input;
    private final int start;
    private final List<String> texts = new ArrayList<>();

    public SuggestionsBuilder(String input, int start) {
        this.input = input;
        this.start = start;
    }

    public String getInput() {
        return input;
    }

    public int getStart() {
        return start;
    }

    public String getRemaining() {
        return input.substring(start);
    }

    public String getRemainingLowerCase() {
        return getRemaining().toLowerCase(Locale.ROOT);
    }

    /** Adds a completion, unless it is exactly what is already typed. */
    public SuggestionsBuilder suggest(String text) {
        if (!text.equals(getRemaining())) {
            texts.add(text);
        }
        return this;
    }

    public SuggestionsBuilder suggest(int value) {
        // Brigadier adds an IntegerSuggestion here without comparing it to the typed text; this
        // stub goes through suggest(String), so a number already typed is dropped.
        return suggest(Integer.toString(value));
    }

    /** Returns the distinct completions, sorted case-insensitively. */
    public Suggestions build() {
        StringRange range = new StringRange(start, input.length());
        return new Suggestions(range, texts.stream().distinct().sorted(String.CASE_INSENSITIVE_ORDER)
                .map(text -> new Suggestion(range, text)).toList());
    }

    public CompletableFuture<Suggestions> buildFuture() {
        return CompletableFuture.completedFuture(build());
    }
}
