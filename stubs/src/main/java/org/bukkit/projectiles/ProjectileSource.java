// Stand-in for Paper (not the real Paper API): what can shoot a projectile.
package org.bukkit.projectiles;

public interface ProjectileSource { }
