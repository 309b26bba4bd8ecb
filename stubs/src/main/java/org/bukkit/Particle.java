// Stand-in for Paper (not the real Paper API): the particles the plugin spawns (counted, not drawn).
package org.bukkit;

public enum Particle {
    BLOCK, BUBBLE, CAMPFIRE_SIGNAL_SMOKE, CLOUD, CRIT, DAMAGE_INDICATOR, DUST, ELECTRIC_SPARK, ENCHANT, END_ROD,
    EXPLOSION, EXPLOSION_EMITTER, FALLING_WATER, FIREWORK, FLAME, FLASH, GLOW, HAPPY_VILLAGER, SMOKE, SNOWFLAKE,
    SOUL, SOUL_FIRE_FLAME, SPLASH, SWEEP_ATTACK, WITCH;

    /** Colour and size of a DUST particle. */
    public static class DustOptions {
        private final Color color;
        private final float size;

        public DustOptions(Color color, float size) { this.color = color; this.size = size; }

        public Color getColor() { return color; }
        public float getSize() { return size; }
    }
}
