// Stand-in for Paper (not the real Paper API): an RGB colour.
package org.bukkit;

public final class Color {
    public static final Color AQUA = fromRGB(0, 255, 255);
    public static final Color PURPLE = fromRGB(128, 0, 128);

    private final int red, green, blue;

    private Color(int red, int green, int blue) { this.red = red; this.green = green; this.blue = blue; }

    public static Color fromRGB(int red, int green, int blue) {
        if ((red | green | blue) < 0 || red > 255 || green > 255 || blue > 255) {
            throw new IllegalArgumentException("RGB out of range: " + red + ", " + green + ", " + blue);
        }
        return new Color(red, green, blue);
    }

    public int getRed() { return red; }
    public int getGreen() { return green; }
    public int getBlue() { return blue; }

    @Override
    public boolean equals(Object o) { return o instanceof Color c && c.red == red && c.green == green && c.blue == blue; }

    @Override
    public int hashCode() { return (red << 16) | (green << 8) | blue; }

    @Override
    public String toString() { return "Color(" + red + ", " + green + ", " + blue + ")"; }
}
