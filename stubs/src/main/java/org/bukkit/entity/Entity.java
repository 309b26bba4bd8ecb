// Stand-in for Paper (not the real Paper API): an entity of the world: position, facing, velocity with gravity, metadata and persistent data.
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.metadata.MetadataValue;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.plugin.Plugin;
import org.bukkit.util.Vector;

/** An audience, as on Paper: only players show what they are sent. */
public class Entity implements Audience {
    private final UUID uuid;
    private final Map<String, List<MetadataValue>> metadata = new HashMap<>();
    private final PersistentDataContainer pdc = new PersistentDataContainer();
    protected final double width, height;
    protected Location location;
    protected Vector velocity = new Vector();
    protected boolean onGround, gravity = true, removed;
    protected String name;
    protected int fireTicks;
    protected double gravityPerTick = 0.08, airDrag = 0.91;

    protected Entity(Location location, String name, double width, double height) {
        this(location, name, width, height, UUID.randomUUID());
    }

    /** For a player, whom the server hands the UUID they had before. */
    protected Entity(Location location, String name, double width, double height, UUID uuid) {
        this.uuid = uuid;
        this.location = location.clone();
        this.name = name;
        this.width = width;
        this.height = height;
        this.onGround = standsOnSolid(this.location);
    }

    public UUID getUniqueId() { return uuid; }
    public String getName() { return name; }
    public Component name() { return Component.text(name); }
    public World getWorld() { return location.getWorld(); }
    public Location getLocation() { return location.clone(); }
    public Vector getVelocity() { return velocity.clone(); }

    public void setVelocity(Vector v) {
        if (!v.isFinite()) throw new IllegalArgumentException("Velocity is not finite: " + v);
        velocity = v.clone();
    }

    public boolean teleport(Location to) {
        if (!to.toVector().isFinite()) throw new IllegalArgumentException("Location is not finite: " + to);
        location = to.clone();
        onGround = standsOnSolid(location);
        return true;
    }

    public boolean isOnGround() { return onGround; }
    public void setCustomName(String name) { this.name = name; }
    public void setGravity(boolean gravity) { this.gravity = gravity; }
    public boolean isDead() { return removed; }
    public boolean isValid() { return !isDead(); }
    public void remove() { removed = true; }
    public int getFireTicks() { return fireTicks; }
    public void setFireTicks(int ticks) { fireTicks = ticks; }
    public PersistentDataContainer getPersistentDataContainer() { return pdc; }

    /**
     * Each call appends, so one plugin setting a key twice leaves two values here, while Bukkit
     * keeps one value per plugin and key.
     */
    public void setMetadata(String key, MetadataValue value) { metadata.computeIfAbsent(key, k -> new ArrayList<>()).add(value); }
    public boolean hasMetadata(String key) { return metadata.containsKey(key); }
    public List<MetadataValue> getMetadata(String key) { return new ArrayList<>(metadata.getOrDefault(key, List.of())); }
    /**
     * The owner is ignored and every value under the key is dropped, while Bukkit removes only the
     * value that plugin set.
     */
    public void removeMetadata(String key, Plugin owner) { metadata.remove(key); }

    public List<Entity> getNearbyEntities(double x, double y, double z) {
        List<Entity> nearby = getWorld().getNearbyEntities(location, x, y, z);
        nearby.remove(this);
        return nearby;
    }

    /** Whether this entity's box overlaps the box from min to max. */
    public boolean overlaps(Vector min, Vector max) {
        double half = width / 2;
        return location.getX() + half >= min.getX() && location.getX() - half <= max.getX()
                && location.getY() + height >= min.getY() && location.getY() <= max.getY()
                && location.getZ() + half >= min.getZ() && location.getZ() - half <= max.getZ();
    }

    /** One server tick: move by the velocity, fall with gravity, land on solid blocks, slow down by drag. */
    public void tick() {
        if (fireTicks > 0) fireTicks--;
        Location next = location.clone().add(velocity);
        double vy = velocity.getY();
        onGround = false;
        // Land on the first solid block between the old and the new feet height, however fast the fall
        for (int y = (int) Math.floor(location.getY() - 1e-7); vy <= 0 && !onGround && y >= (int) Math.floor(next.getY() - 1e-7); y--) {
            if (getWorld().getTypeAt(next.getBlockX(), y, next.getBlockZ()).isSolid()) {
                next.setY(y + 1);
                vy = 0;
                onGround = true;
            }
        }
        location = next;
        if (gravity && !onGround) vy -= gravityPerTick;
        double drag = onGround ? 0.546 : airDrag;
        velocity = new Vector(settle(velocity.getX() * drag), settle(vy * 0.98), settle(velocity.getZ() * drag));
    }

    private static boolean standsOnSolid(Location feet) {
        return feet.getWorld().getTypeAt(feet.getBlockX(), (int) Math.floor(feet.getY() - 1e-7), feet.getBlockZ()).isSolid();
    }

    private static double settle(double v) { return Math.abs(v) < 0.003 ? 0 : v; }

    @Override
    public String toString() { return name; }
}
