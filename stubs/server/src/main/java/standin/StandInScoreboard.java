/* Stand-in server: a scoreboard with objectives (scores with custom names and number formats), the sidebar slot and teams. */
package standin;

import io.papermc.paper.scoreboard.numbers.NumberFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import org.bukkit.scoreboard.Criteria;
import org.bukkit.scoreboard.DisplaySlot;
import org.bukkit.scoreboard.Objective;
import org.bukkit.scoreboard.Score;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.Team;

public final class StandInScoreboard implements Scoreboard {
    private final Map<String, Obj> objectives = new LinkedHashMap<>();
    private final Map<DisplaySlot, Obj> slots = new EnumMap<>(DisplaySlot.class);
    private final Map<String, TeamImpl> teams = new LinkedHashMap<>();

    @Override
    public Obj registerNewObjective(String name, Criteria criteria, Component displayName) {
        if (objectives.containsKey(name)) {
            throw new IllegalArgumentException("An objective of name '" + name + "' already exists");
        }
        Obj objective = new Obj(name, criteria, displayName != null ? displayName : Component.text(name));
        objectives.put(name, objective);
        return objective;
    }

    public Obj getObjective(String name) {
        return objectives.get(name);
    }

    public Obj getObjective(DisplaySlot slot) {
        return slots.get(slot);
    }

    @Override
    public void resetScores(String entry) {
        objectives.values().forEach(objective -> objective.scores.remove(entry));
    }

    @Override
    public TeamImpl getTeam(String teamName) {
        return teams.get(teamName);
    }

    @Override
    public TeamImpl registerNewTeam(String name) {
        if (teams.containsKey(name)) {
            throw new IllegalArgumentException("Team by that name already exists");
        }
        TeamImpl team = new TeamImpl(name);
        teams.put(name, team);
        return team;
    }

    public Collection<TeamImpl> getTeams() {
        return List.copyOf(teams.values());
    }

    public TeamImpl getEntryTeam(String entry) {
        return teams.values().stream().filter(team -> team.entries.contains(entry)).findFirst().orElse(null);
    }

    /** The sidebar as the client shows it: title, then up to 15 lines, highest score first (ties by entry name). */
    public List<String> sidebar() {
        Obj objective = slots.get(DisplaySlot.SIDEBAR);
        if (objective == null) {
            return List.of();
        }
        List<String> lines = new ArrayList<>();
        lines.add(StandInPlayer.plain(objective.displayName));
        objective.scores.entrySet().stream()
                .sorted(Comparator.<Map.Entry<String, Line>>comparingInt(e -> -e.getValue().value)
                        .thenComparing(Map.Entry::getKey, String.CASE_INSENSITIVE_ORDER))
                .limit(15)
                .forEach(e -> {
                    Line line = e.getValue();
                    TeamImpl team = getEntryTeam(e.getKey());
                    // Only the team prefix is drawn before the entry, while the client also adds
                    // the team's suffix and colour; this stub has no suffix and does not apply the
                    // stored colour.
                    Component text = line.customName != null ? line.customName
                            : team != null ? team.prefix.append(Component.text(e.getKey())) : Component.text(e.getKey());
                    NumberFormat format = line.format != null ? line.format : objective.format;
                    // Any number format other than blank shows the plain score here, whereas the
                    // client shows a fixed format's component or a styled number instead.
                    lines.add(StandInPlayer.plain(text) + (format == NumberFormat.blank() ? "" : " " + line.value));
                });
        return lines;
    }

    private static final class Line {
        int value;
        Component customName;
        NumberFormat format;
    }

    /** An objective of this scoreboard. */
    public final class Obj implements Objective {
        private final String name;
        private final Criteria criteria;
        private final Map<String, Line> scores = new LinkedHashMap<>();
        private Component displayName;
        private NumberFormat format;

        private Obj(String name, Criteria criteria, Component displayName) {
            this.name = name;
            this.criteria = criteria;
            this.displayName = displayName;
        }

        public String getName() {
            return name;
        }

        public Criteria getCriteria() {
            return criteria;
        }

        public Component displayName() {
            return displayName;
        }

        @Override
        public void displayName(Component displayName) {
            this.displayName = displayName != null ? displayName : Component.text(name);
        }

        @Override
        public void setDisplaySlot(DisplaySlot slot) {
            slots.values().remove(this);
            if (slot != null) {
                slots.put(slot, this);
            }
        }

        public DisplaySlot getDisplaySlot() {
            return slots.entrySet().stream().filter(e -> e.getValue() == this).map(Map.Entry::getKey).findFirst().orElse(null);
        }

        @Override
        public void numberFormat(NumberFormat format) {
            this.format = format;
        }

        public NumberFormat numberFormat() {
            return format;
        }

        @Override
        public ScoreImpl getScore(String entry) {
            return new ScoreImpl(this, entry);
        }
    }

    /** One entry's score in an objective; setting anything creates it. */
    public static final class ScoreImpl implements Score {
        private final Obj objective;
        private final String entry;

        private ScoreImpl(Obj objective, String entry) {
            this.objective = objective;
            this.entry = entry;
        }

        private Line line() {
            return objective.scores.computeIfAbsent(entry, e -> new Line());
        }

        public String getEntry() {
            return entry;
        }

        public boolean isScoreSet() {
            return objective.scores.containsKey(entry);
        }

        public int getScore() {
            Line line = objective.scores.get(entry);
            return line == null ? 0 : line.value;
        }

        @Override
        public void setScore(int score) {
            line().value = score;
        }

        public Component customName() {
            Line line = objective.scores.get(entry);
            return line == null ? null : line.customName;
        }

        @Override
        public void customName(Component customName) {
            line().customName = customName;
        }

        @Override
        public void numberFormat(NumberFormat format) {
            line().format = format;
        }
    }

    /** A team; an entry belongs to at most one team of the scoreboard. */
    public final class TeamImpl implements Team {
        private final String name;
        private final Set<String> entries = new LinkedHashSet<>();
        private final Map<Option, OptionStatus> options = new EnumMap<>(Option.class);
        private Component prefix = Component.empty();
        private NamedTextColor color;
        private boolean friendlyFire = true;

        private TeamImpl(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        public Component prefix() {
            return prefix;
        }

        @Override
        public void prefix(Component prefix) {
            this.prefix = prefix != null ? prefix : Component.empty();
        }

        public NamedTextColor color() {
            return color;
        }

        @Override
        public void color(NamedTextColor color) {
            this.color = color;
        }

        public boolean allowFriendlyFire() {
            return friendlyFire;
        }

        @Override
        public void setAllowFriendlyFire(boolean enabled) {
            friendlyFire = enabled;
        }

        @Override
        public void addEntry(String entry) {
            teams.values().forEach(team -> team.entries.remove(entry));
            entries.add(entry);
        }

        @Override
        public boolean removeEntry(String entry) {
            return entries.remove(entry);
        }

        @Override
        public boolean hasEntry(String entry) {
            return entries.contains(entry);
        }

        public Set<String> getEntries() {
            return Set.copyOf(entries);
        }

        @Override
        public void setOption(Option option, OptionStatus status) {
            options.put(option, status);
        }

        public OptionStatus getOption(Option option) {
            return options.getOrDefault(option, OptionStatus.ALWAYS);
        }
    }
}
