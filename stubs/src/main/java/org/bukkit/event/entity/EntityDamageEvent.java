// Stand-in for Paper (not the real Paper API): an entity is about to take damage.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;

public class EntityDamageEvent extends EntityEvent implements Cancellable {
    private double damage;

    public EntityDamageEvent(Entity damagee, double damage) { super(damagee); this.damage = damage; }

    public double getDamage() { return damage; }
    public void setDamage(double damage) { this.damage = damage; }

    /** The damage that will be taken: there is no armour here to reduce it. */
    public double getFinalDamage() { return damage; }
}
