/* Stand-in server: a snapshot of a block (and, for signs, of both sides' lines) that update() writes back. */
package standin;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import net.kyori.adventure.text.Component;
import org.bukkit.block.BlockState;
import org.bukkit.block.Sign;
import org.bukkit.block.sign.Side;
import org.bukkit.block.sign.SignSide;
import org.bukkit.persistence.PersistentDataContainer;

/**
 * Copies the block's data when made and writes it back in update(); applyPhysics reaches
 * StandInBlock.setBlockData, which ignores it, unlike Bukkit.
 */
public class StandInBlockState implements BlockState {
    protected final StandInBlock block;
    protected final StandInBlockData data;

    StandInBlockState(StandInBlock block) {
        this.block = block;
        this.data = block.getBlockData();
    }

    public StandInBlock getBlock() {
        return block;
    }

    @Override
    public StandInBlockData getBlockData() {
        return data.clone();
    }

    /** Writes the snapshot back; without force it fails when the block's type changed meanwhile. */
    @Override
    public boolean update(boolean force, boolean applyPhysics) {
        if (!force && block.getType() != data.getMaterial()) {
            return false;
        }
        block.setBlockData(data, applyPhysics);
        return true;
    }

    /** A sign's state: both sides' four lines, written back by update(). */
    public static final class SignState extends StandInBlockState implements Sign {
        private final Map<Side, SideLines> sides = new EnumMap<>(Side.class);
        /**
         * Fresh and empty per snapshot and never saved by update(), unlike Bukkit, where a sign's
         * data is stored.
         */
        private final PersistentDataContainer container = new StandInDataContainer();

        SignState(StandInBlock block) {
            super(block);
            for (Side side : Side.values()) {
                sides.put(side, new SideLines(block.lines(side)));
            }
        }

        @Override
        public SideLines getSide(Side side) {
            return sides.get(Objects.requireNonNull(side, "side"));
        }

        @Override
        public PersistentDataContainer getPersistentDataContainer() {
            return container;
        }

        @Override
        public boolean update(boolean force, boolean applyPhysics) {
            if (!super.update(force, applyPhysics)) {
                return false;
            }
            sides.forEach((side, lines) -> block.setLines(side, lines.lines()));
            return true;
        }
    }

    /** One side of a sign snapshot. */
    public static final class SideLines implements SignSide {
        private final Component[] lines = new Component[4];

        SideLines(List<Component> initial) {
            for (int i = 0; i < 4; i++) {
                lines[i] = initial.get(i);
            }
        }

        public Component line(int index) {
            return lines[index];
        }

        @Override
        public void line(int index, Component line) {
            Objects.checkIndex(index, 4);
            lines[index] = Objects.requireNonNull(line, "line");
        }

        public List<Component> lines() {
            return List.of(lines);
        }
    }
}
