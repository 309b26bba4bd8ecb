// Stand-in for Paper (not the real Paper API): an armour stand.
package org.bukkit.entity;

import org.bukkit.Location;

public class ArmorStand extends LivingEntity {
    public ArmorStand(Location location) { super(location, "ArmorStand", 0.5, 1.975); }
}
