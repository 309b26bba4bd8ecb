// Stand-in for Paper (not the real Paper API): a cow mob (no AI: it stands where it is put).
package org.bukkit.entity;

import org.bukkit.Location;

public class Cow extends LivingEntity implements Animals {
    public Cow(Location location) { super(location, "Cow", 0.6, 1.4); }
}
