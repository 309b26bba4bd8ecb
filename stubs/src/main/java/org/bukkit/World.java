// Stand-in for Paper (not the real Paper API): a flat world, solid below y 64 and air above, with its entities.
package org.bukkit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Entity;
import org.bukkit.entity.FallingBlock;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

public class World {
    private static final int GROUND_TOP = 63;
    private final String name;
    private final Map<List<Integer>, Material> changedBlocks = new HashMap<>();
    private final List<Entity> entities = new ArrayList<>();
    private long particles, sounds, lightning;

    public World(String name) { this.name = name; }

    public String getName() { return name; }

    public Material getTypeAt(int x, int y, int z) {
        return changedBlocks.getOrDefault(List.of(x, y, z), y <= GROUND_TOP ? Material.STONE : Material.AIR);
    }

    public void setTypeAt(int x, int y, int z, Material type) { changedBlocks.put(List.of(x, y, z), type); }

    public Block getBlockAt(int x, int y, int z) { return new Block(this, x, y, z); }

    public int getHighestBlockYAt(Location location) {
        int x = location.getBlockX(), z = location.getBlockZ();
        int top = changedBlocks.keySet().stream().filter(k -> k.get(0) == x && k.get(2) == z).mapToInt(k -> k.get(1)).max().orElse(GROUND_TOP);
        for (int y = Math.max(top, GROUND_TOP); y > -64; y--) {
            if (getTypeAt(x, y, z).isSolid()) return y;
        }
        return -64;
    }

    public List<Entity> getEntities() { return new ArrayList<>(entities); }

    public void addEntity(Entity entity) { entities.add(entity); }

    /** The live entities whose boxes overlap the box of half-sizes x, y, z around the centre. */
    public List<Entity> getNearbyEntities(Location centre, double x, double y, double z) {
        Vector min = centre.toVector().subtract(new Vector(x, y, z)), max = centre.toVector().add(new Vector(x, y, z));
        List<Entity> found = new ArrayList<>();
        for (Entity entity : entities) {
            if (!entity.isDead() && entity.overlaps(min, max)) found.add(entity);
        }
        return found;
    }

    public <T extends Entity> T spawn(Location location, Class<T> type) {
        try {
            T entity = type.getConstructor(Location.class).newInstance(location);
            entities.add(entity);
            return entity;
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot spawn " + type.getSimpleName(), e);
        }
    }

    public FallingBlock spawnFallingBlock(Location location, BlockData data) {
        FallingBlock block = new FallingBlock(location, data);
        entities.add(block);
        return block;
    }

    // Particles, sounds and lightning are counted, not drawn.
    public void spawnParticle(Particle particle, Location location, int count) { particles += Math.max(1, count); }
    public <T> void spawnParticle(Particle particle, Location location, int count, T data) { spawnParticle(particle, location, count); }
    public void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY, double offsetZ, double extra) { spawnParticle(particle, location, count); }
    public <T> void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY, double offsetZ, T data) { spawnParticle(particle, location, count); }
    public <T> void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY, double offsetZ, double extra, T data) { spawnParticle(particle, location, count); }
    public void playSound(Location location, Sound sound, float volume, float pitch) { sounds++; }
    public void strikeLightningEffect(Location location) { lightning++; }

    public long getParticleCount() { return particles; }
    public long getSoundCount() { return sounds; }
    public long getLightningCount() { return lightning; }

    public RayTraceResult rayTraceBlocks(Location start, Vector direction, double maxDistance) {
        return rayTraceBlocks(start, direction, maxDistance, FluidCollisionMode.NEVER, true);
    }

    /**
     * mode and ignorePassable are ignored here; Paper honours both.
     */
    public RayTraceResult rayTraceBlocks(Location start, Vector direction, double maxDistance, FluidCollisionMode mode, boolean ignorePassable) {
        return rayTrace(start, direction, maxDistance, mode, ignorePassable, 0, null);
    }

    /** Walks the ray in small steps; the first solid block, or entity within raySize that the filter accepts, is the hit. */
    public RayTraceResult rayTrace(Location start, Vector direction, double maxDistance, FluidCollisionMode mode, boolean ignorePassable,
                                   double raySize, Predicate<? super Entity> filter) {
        Vector step = direction.clone().normalize().multiply(0.05);
        Location point = start.clone();
        // Unlike Paper's exact trace, the ray is sampled every 0.05 blocks, so a hit point can lie
        // up to 0.05 inside the block or entity box.
        for (double d = 0; d <= maxDistance; d += 0.05, point.add(step)) {
            if (point.getBlock().getType().isSolid()) return new RayTraceResult(point.toVector(), null, point.getBlock());
            if (filter == null) continue;
            for (Entity entity : getNearbyEntities(point, raySize, raySize, raySize)) {
                if (filter.test(entity)) return new RayTraceResult(point.toVector(), entity, null);
            }
        }
        return null;
    }

    public boolean createExplosion(Location location, float power, boolean setFire, boolean breakBlocks) {
        return createExplosion(location, power, setFire, breakBlocks, null);
    }

    /** Damages the living entities within twice the power but its source, the more the nearer (blocks are left standing). */
    public boolean createExplosion(Location location, float power, boolean setFire, boolean breakBlocks, Entity source) {
        Bukkit.getServer().log(String.format("explosion of power %.1f at (%.1f, %.1f, %.1f)", power, location.getX(), location.getY(), location.getZ()));
        double radius = power * 2.0;
        for (Entity entity : getNearbyEntities(location, radius, radius, radius)) {
            double distance = entity.getLocation().distance(location);
            if (!(entity instanceof LivingEntity target) || entity == source || distance > radius) continue;
            double impact = 1 - distance / radius;
            target.damage((impact * impact + impact) / 2 * 7 * radius + 1, source);
            if (setFire) target.setFireTicks(Math.max(target.getFireTicks(), 100));
        }
        return true;
    }

    /** One tick for every entity; the dead are taken away, but for players, who wait to respawn. */
    public void tick() {
        for (Entity entity : new ArrayList<>(entities)) entity.tick();
        entities.removeIf(e -> e.isDead() && !(e instanceof Player p && p.isOnline()));
    }
}
