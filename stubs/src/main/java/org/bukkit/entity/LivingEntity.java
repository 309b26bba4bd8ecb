// Stand-in for Paper (not the real Paper API): an entity with health, potion effects and damage that fires events.
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.projectiles.ProjectileSource;

public class LivingEntity extends Entity implements ProjectileSource {
    /**
     * Every living entity here shares this fixed maximum, with no max-health attribute behind it
     * as on Paper.
     */
    static final double MAX_HEALTH = 20.0;

    private final Map<PotionEffectType, PotionEffect> effects = new EnumMap<>(PotionEffectType.class);
    double health = MAX_HEALTH;
    boolean dead;
    private int noDamageTicks;
    private Player killer;

    protected LivingEntity(Location location, String name, double width, double height) { super(location, name, width, height); }
    protected LivingEntity(Location location, String name, double width, double height, UUID uuid) { super(location, name, width, height, uuid); }

    public double getHealth() { return health; }
    /**
     * Out-of-range values are clamped here and 0 does not kill, while Paper throws
     * IllegalArgumentException for health outside 0 to the maximum.
     */
    public void setHealth(double health) { this.health = Math.max(0, Math.min(MAX_HEALTH, health)); }
    public Location getEyeLocation() { return location.clone().add(0, height * 0.9, 0); }
    public Player getKiller() { return killer; }
    public void setNoDamageTicks(int ticks) { noDamageTicks = ticks; }

    @Override
    public boolean isDead() { return dead || super.isDead(); }

    /** Adds the effect unless a stronger or longer one of its type is already running. */
    public boolean addPotionEffect(PotionEffect effect) {
        PotionEffect current = effects.get(effect.getType());
        if (current != null && (current.getAmplifier() > effect.getAmplifier()
                || current.getAmplifier() == effect.getAmplifier() && (current.isInfinite() || !effect.isInfinite() && current.getDuration() > effect.getDuration()))) {
            return false;
        }
        effects.put(effect.getType(), effect);
        return true;
    }

    public void removePotionEffect(PotionEffectType type) { effects.remove(type); }
    public boolean hasPotionEffect(PotionEffectType type) { return effects.containsKey(type); }
    public PotionEffect getPotionEffect(PotionEffectType type) { return effects.get(type); }
    public Collection<PotionEffect> getActivePotionEffects() { return new ArrayList<>(effects.values()); }

    public void damage(double amount) { damage(amount, null); }

    /** Fires the damage event; unless it is cancelled, takes the damage and dies at 0 health. */
    public void damage(double amount, Entity source) {
        // Every hit during the first half of immunity is dropped here, while the game still lets a
        // bigger hit through and deals the difference.
        if (isDead() || noDamageTicks > 10) return;
        EntityDamageEvent event = source == null ? new EntityDamageEvent(this, amount) : new EntityDamageByEntityEvent(source, this, amount);
        Bukkit.getServer().getPluginManager().callEvent(event);
        if (event.isCancelled()) return;
        noDamageTicks = 20;
        Player dealer = source instanceof Player p ? p : source instanceof AbstractArrow a && a.getShooter() instanceof Player s ? s : null;
        if (dealer != null) killer = dealer;
        health = Math.max(0, health - event.getFinalDamage());
        Bukkit.getServer().log(String.format("%s took %.1f damage%s (health %.1f)", name, event.getFinalDamage(),
                source == null ? "" : " from " + source.getName(), health));
        if (health <= 0) die();
    }

    private void die() {
        dead = true;
        velocity.multiply(0);
        Bukkit.getServer().log("☠ " + name + " died" + (killer == null ? "" : ", killed by " + killer.getName()));
        Bukkit.getServer().getPluginManager().callEvent(this instanceof Player p ? new PlayerDeathEvent(p) : new EntityDeathEvent(this));
        // Mobs are removed at once here, while on Paper they stay for a short death animation
        // first.
        if (!(this instanceof Player)) remove();
    }

    /** One tick: movement, potion effects running out, damage immunity wearing off, burning. */
    @Override
    public void tick() {
        if (isDead()) return;
        super.tick();
        effects.replaceAll((type, effect) -> effect.isInfinite() ? effect : effect.withDuration(effect.getDuration() - 1));
        effects.values().removeIf(effect -> !effect.isInfinite() && effect.getDuration() <= 0);
        if (noDamageTicks > 0) noDamageTicks--;
        if (fireTicks > 0 && fireTicks % 20 == 0) damage(1.0);
    }
}
