// Stand-in for Paper (not the real Paper API): legacy section-sign colour codes.
package org.bukkit;

public enum ChatColor {
    DARK_RED('4'), GOLD('6'), GRAY('7'), AQUA('b'), RED('c'), LIGHT_PURPLE('d'), YELLOW('e'), BOLD('l');

    private final char code;

    ChatColor(char code) { this.code = code; }

    /** Text with every colour code taken out. */
    public static String stripColor(String text) { return text == null ? null : text.replaceAll("§.", ""); }

    @Override
    public String toString() { return "§" + code; }
}
