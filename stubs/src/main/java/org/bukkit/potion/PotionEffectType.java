// Stand-in for Paper (not the real Paper API): the potion effect types the plugin applies.
package org.bukkit.potion;

public enum PotionEffectType {
    ABSORPTION, BLINDNESS, FIRE_RESISTANCE, GLOWING, INVISIBILITY, JUMP_BOOST, RESISTANCE, SLOWNESS, SLOW_FALLING,
    SPEED, WEAKNESS, WITHER
}
