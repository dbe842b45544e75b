// Stand-in (not the real Paper API): an RGB colour.
package org.bukkit;

public record Color(int asRGB) {
    public static final Color FUCHSIA = new Color(0xFF00FF);
    public static final Color ORANGE = new Color(0xFFA500);
    public static final Color YELLOW = new Color(0xFFFF00);
}
