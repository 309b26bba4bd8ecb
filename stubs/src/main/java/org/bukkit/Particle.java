// Stand-in for Paper (not the real Paper API): the particles the plugin spawns (counted, not drawn).
package org.bukkit;

public enum Particle {
    BLOCK, BUBBLE, CAMPFIRE_SIGNAL_SMOKE, CLOUD, CRIT, DAMAGE_INDICATOR, DUST, ELECTRIC_SPARK, ENCHANT, END_ROD,
    EXPLOSION, EXPLOSION_EMITTER, FALLING_WATER, FIREWORK, FLAME, FLASH, GLOW, HAPPY_VILLAGER, SMOKE, SNOWFLAKE,
    SOUL, SOUL_FIRE_FLAME, SPLASH, SWEEP_ATTACK, WITCH;

    /** Colour and size of a DUST particle, which nothing here draws. */
    public static class DustOptions {
        public DustOptions(Color color, float size) { }
    }
}
