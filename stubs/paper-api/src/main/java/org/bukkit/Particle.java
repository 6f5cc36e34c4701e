/* Stand-in for Paper API org.bukkit.Particle (1.21.11): only the members that BattleBox1920 and bStats call. */
package org.bukkit;

import java.util.Locale;

public enum Particle implements Keyed {
    DUST;

    @Override
    public NamespacedKey getKey() {
        return NamespacedKey.minecraft(name().toLowerCase(Locale.ROOT));
    }

    public static class DustOptions {
        private final Color color;
        private final float size;

        public DustOptions(Color color, float size) {
            if (color == null) {
                throw new IllegalArgumentException("color");
            }
            this.color = color;
            this.size = size;
        }

        public Color getColor() { return color; }
        public float getSize() { return size; }
    }
}
