/* Stand-in for Paper API org.bukkit.scoreboard.Criteria (1.21.11): only the members that BattleBox1920 and bStats call. */
package org.bukkit.scoreboard;

import org.jetbrains.annotations.NotNull;

public interface Criteria {
    // Paper asks the server for these; here each is a plain named instance.
    Criteria DUMMY = criteria("dummy");

    @NotNull String getName();

    private static Criteria criteria(String name) {
        return new Criteria() {
            @Override
            public @NotNull String getName() {
                return name;
            }

            @Override
            public String toString() {
                return name;
            }
        };
    }
}
