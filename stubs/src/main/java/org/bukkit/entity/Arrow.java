// Stand-in for Paper (not the real Paper API): an arrow.
package org.bukkit.entity;

import org.bukkit.Location;

public class Arrow extends AbstractArrow {
    public Arrow(Location location) { super(location, "Arrow"); }
}
