/* Stand-in for Paper API org.bukkit.Color (1.21.11): only the members that BattleBox1920 and bStats call. */
package org.bukkit;

public final class Color {
    private final byte alpha;
    private final byte red;
    private final byte green;
    private final byte blue;

    private Color(int alpha, int red, int green, int blue) {
        this.alpha = (byte) alpha;
        this.red = (byte) red;
        this.green = (byte) green;
        this.blue = (byte) blue;
    }

    public static Color fromRGB(int rgb) throws IllegalArgumentException {
        if ((rgb >> 24) != 0) {
            throw new IllegalArgumentException("Extraneous data in: " + rgb);
        }
        return new Color(0xFF, (rgb >> 16) & 0xFF, (rgb >> 8) & 0xFF, rgb & 0xFF);
    }

    public int asRGB() {
        return (red & 0xFF) << 16 | (green & 0xFF) << 8 | (blue & 0xFF);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Color c && c.alpha == alpha && c.asRGB() == asRGB();
    }

    @Override
    public int hashCode() {
        // Returns the packed ARGB value itself; Bukkit's Color mixes in a class hash instead.
        return ((alpha & 0xFF) << 24) | asRGB();
    }

    @Override
    public String toString() {
        return "Color:[argb0x" + Integer.toHexString(hashCode()).toUpperCase() + "]";
    }
}
