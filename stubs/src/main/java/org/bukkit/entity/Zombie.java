// Stand-in for Paper (not the real Paper API): a zombie mob (no AI: it stands where it is put).
package org.bukkit.entity;

import org.bukkit.Location;

public class Zombie extends LivingEntity implements Monster {
    public Zombie(Location location) { super(location, "Zombie", 0.6, 1.95); }
}
