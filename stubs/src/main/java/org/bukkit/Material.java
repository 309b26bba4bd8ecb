// Stand-in for Paper (not the real Paper API): the item and block types the plugin and a console run use.
package org.bukkit;

import org.bukkit.block.data.BlockData;

public enum Material {
    AIR(false),
    STONE(true), DIRT(true), GRASS_BLOCK(true), COBBLESTONE(true), PACKED_MUD(true),
    IRON_BLOCK(true), DIAMOND_BLOCK(true), CYAN_STAINED_GLASS(true),
    PAPER, IRON_INGOT, DIAMOND, NETHERITE_INGOT, LAPIS_LAZULI, STICK, BLAZE_ROD, BREEZE_ROD, STRING, TRIPWIRE_HOOK,
    NETHERITE_UPGRADE_SMITHING_TEMPLATE, EXPERIENCE_BOTTLE, BLAZE_POWDER, NETHER_STAR,
    IRON_SWORD, DIAMOND_SWORD, NETHERITE_SWORD, GOLDEN_SWORD, DIAMOND_AXE,
    IRON_HOE, DIAMOND_HOE, NETHERITE_HOE, BOW, CROSSBOW, TRIDENT, MACE;

    private final boolean solidBlock;

    Material() { this(false); }

    Material(boolean solidBlock) { this.solidBlock = solidBlock; }

    public boolean isAir() { return this == AIR; }
    public boolean isSolid() { return solidBlock; }
    public boolean isOccluding() { return solidBlock && !name().endsWith("GLASS"); }
    public BlockData createBlockData() { return new BlockData(this); }
}
