// Stand-in for Paper (not the real Paper API): an entity is about to regain health.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;

public class EntityRegainHealthEvent extends EntityEvent implements Cancellable {
    private final double amount;

    public EntityRegainHealthEvent(Entity entity, double amount) { super(entity); this.amount = amount; }

    public double getAmount() { return amount; }
}
