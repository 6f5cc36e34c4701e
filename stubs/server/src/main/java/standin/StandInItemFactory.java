/* Stand-in server: the item factory: which meta a material takes, and meta comparison (null is the empty meta). */
package standin;

import org.bukkit.Material;
import org.bukkit.inventory.ItemFactory;
import org.bukkit.inventory.meta.ItemMeta;

public class StandInItemFactory implements ItemFactory {
    public StandInItemFactory() {
    }

    @Override
    public ItemMeta getItemMeta(Material material) {
        return material.isAir() ? null : StandInItemMeta.forMaterial(material);
    }

    /** Plain meta fits every item; leather and head meta fit only their materials. */
    @Override
    public boolean isApplicable(ItemMeta meta, Material material) {
        return meta instanceof StandInItemMeta && material != null && !material.isAir()
                && (meta.getClass() == StandInItemMeta.class || meta.getClass() == StandInItemMeta.forMaterial(material).getClass());
    }

    @Override
    public boolean equals(ItemMeta meta1, ItemMeta meta2) {
        if (meta1 == null || meta2 == null) {
            ItemMeta other = meta1 == null ? meta2 : meta1;
            return other == null || ((StandInItemMeta) other).isEmpty();
        }
        return meta1.equals(meta2);
    }

    @Override
    public ItemMeta asMetaFor(ItemMeta meta, Material material) {
        if (!(meta instanceof StandInItemMeta standIn)) {
            throw new IllegalArgumentException("Meta of " + meta.getClass().getName() + " is not from this server");
        }
        return material.isAir() ? null : standIn.asKindOf(StandInItemMeta.forMaterial(material));
    }
}
