// Stand-in for Paper (not the real Paper API): one block position of a world.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;

/**
 * Identity equality; Paper compares world and position.
 */
public class Block {
    private final World world;
    private final int x, y, z;

    public Block(World world, int x, int y, int z) { this.world = world; this.x = x; this.y = y; this.z = z; }

    public Material getType() { return world.getTypeAt(x, y, z); }
    public void setType(Material type) { world.setTypeAt(x, y, z, type); }
    public BlockData getBlockData() { return getType().createBlockData(); }
    public Location getLocation() { return new Location(world, x, y, z); }

    @Override
    public String toString() { return getType() + " at (" + x + ", " + y + ", " + z + ")"; }
}
