/*
 * Carries an arena validation outcome: an overall flag, stored as given rather than derived from
 * the checks, plus per-check results from which the failed ones can be filtered.
 */
package io.github.meldevio.battlebox1920.arena;

import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public record ArenaValidationResult(
        boolean valid,
        @NotNull List<ValidationCheck> checks
) {
    public ArenaValidationResult {
        Objects.requireNonNull(checks, "checks");
        // Defensive copy: later edits to the caller's list don't leak in, and null elements are
        // rejected.
        checks = List.copyOf(checks);
    }

    @NotNull
    public List<ValidationCheck> missingChecks() {
        // Keeps the original order; empty when every check passed.
        return checks.stream().filter(c -> !c.passed()).toList();
    }

    public record ValidationCheck(
            @NotNull String key,
            @NotNull String label,
            boolean passed,
            @Nullable String detail
    ) {
        public ValidationCheck {
            Objects.requireNonNull(key, "key");
            Objects.requireNonNull(label, "label");
        }
    }
}
