// Stand-in for Paper (not the real Paper API): a falling block: it falls and lands like any entity, and never turns back into a block.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.block.data.BlockData;

public class FallingBlock extends Entity {
    private final BlockData blockData;

    public FallingBlock(Location location, BlockData blockData) {
        super(location, "FallingBlock", 0.98, 0.98);
        this.blockData = blockData;
    }

    public BlockData getBlockData() { return blockData; }

    /** Nothing to do: falling blocks here never drop an item. */
    public void setDropItem(boolean drop) { }

    /** Nothing to do: falling blocks here never hurt what they land on. */
    public void setHurtEntities(boolean hurt) { }
}
