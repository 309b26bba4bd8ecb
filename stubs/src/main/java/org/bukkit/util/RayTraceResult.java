// Stand-in for Paper (not the real Paper API): where a ray trace hit, and what.
package org.bukkit.util;

import org.bukkit.block.Block;
import org.bukkit.entity.Entity;

public class RayTraceResult {
    private final Vector hitPosition;
    private final Entity hitEntity;
    private final Block hitBlock;

    public RayTraceResult(Vector hitPosition, Entity hitEntity, Block hitBlock) {
        this.hitPosition = hitPosition; this.hitEntity = hitEntity; this.hitBlock = hitBlock;
    }

    public Vector getHitPosition() { return hitPosition.clone(); }
    public Entity getHitEntity() { return hitEntity; }
    public Block getHitBlock() { return hitBlock; }
}
