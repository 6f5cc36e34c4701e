/* Stand-in server: the data of one block, which here is only its material. */
package standin;

import java.util.Objects;
import org.bukkit.Material;
import org.bukkit.block.data.BlockData;

public final class StandInBlockData implements BlockData {
    private final Material material;

    public StandInBlockData(Material material) {
        this.material = Objects.requireNonNull(material, "material");
    }

    public Material getMaterial() {
        return material;
    }

    /** True for the sign materials (their names end in _SIGN). */
    public boolean isSign() {
        return material.name().endsWith("_SIGN");
    }

    @Override
    public StandInBlockData clone() {
        return new StandInBlockData(material);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof StandInBlockData d && d.material == material;
    }

    @Override
    public int hashCode() {
        return material.hashCode();
    }

    @Override
    public String toString() {
        return material.getKey().asString();
    }
}
