// Stand-in for Paper (not the real Paper API): an arrow in flight: hits the first living entity on its path (not its shooter) or the ground.
package org.bukkit.entity;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.event.entity.ProjectileHitEvent;
import org.bukkit.projectiles.ProjectileSource;
import org.bukkit.util.Vector;

public class AbstractArrow extends Entity {
    private static final int MAX_LIFE = 1200;
    private ProjectileSource shooter;
    private int life;

    protected AbstractArrow(Location location, String name) { super(location, name, 0.5, 0.5); }

    public ProjectileSource getShooter() { return shooter; }
    public void setShooter(ProjectileSource shooter) { this.shooter = shooter; }

    @Override
    public void tick() {
        if (isDead() || onGround) return;
        // Vanilla counts this life only while an arrow lies in the ground. Here it counts in
        // flight, and a grounded arrow never despawns because the return above skips it.
        if (++life > MAX_LIFE) { remove(); return; }
        Vector step = getVelocity();
        int samples = Math.max(1, (int) Math.ceil(step.length() / 0.25));
        for (int i = 1; i <= samples; i++) {
            Location point = location.clone().add(step.clone().multiply((double) i / samples));
            for (Entity entity : getWorld().getNearbyEntities(point, 0.25, 0.25, 0.25)) {
                if (entity instanceof LivingEntity target && entity != shooter) {
                    hit(target, step.length());
                    return;
                }
            }
        }
        super.tick();
        if (onGround) {
            velocity = new Vector();
            Bukkit.getServer().getPluginManager().callEvent(new ProjectileHitEvent(this, null, location.clone().add(0, -0.5, 0).getBlock()));
        }
    }

    private void hit(LivingEntity target, double speed) {
        ProjectileHitEvent event = new ProjectileHitEvent(this, target, null);
        Bukkit.getServer().getPluginManager().callEvent(event);
        if (event.isCancelled()) return;
        // Vanilla adds a random bonus for critical arrows, but this stub adds none.
        target.damage(Math.ceil(speed * 2.0), this);
        remove();
    }
}
