// Stand-in for Paper (not the real Paper API): a falling block: it falls at 0.04 a tick and, in the tick it lands, becomes its block there (unless its drop is cancelled) and is removed.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.block.data.BlockData;

public class FallingBlock extends Entity {
    private final BlockData blockData;
    private boolean cancelDrop;

    public FallingBlock(Location location, BlockData blockData) {
        super(location, "FallingBlock", 0.98, 0.98);
        this.blockData = blockData;
        gravityPerTick = 0.04;
        airDrag = 0.98;
    }

    public BlockData getBlockData() { return blockData; }

    /** Nothing to do: falling blocks here never drop an item. */
    public void setDropItem(boolean drop) { }

    /** Nothing to do: falling blocks here never hurt what they land on. */
    public void setHurtEntities(boolean hurt) { }

    public void setCancelDrop(boolean cancelDrop) { this.cancelDrop = cancelDrop; }

    @Override
    public void tick() {
        super.tick();
        if (!onGround) return;
        if (!cancelDrop) getWorld().setTypeAt(location.getBlockX(), location.getBlockY(), location.getBlockZ(), blockData.getMaterial());
        remove();
    }
}
