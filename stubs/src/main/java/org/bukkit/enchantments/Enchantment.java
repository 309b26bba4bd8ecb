// Stand-in for Paper (not the real Paper API): enchantments an item can carry.
package org.bukkit.enchantments;

public enum Enchantment { SHARPNESS }
