/*
 * Lets a sneaking player who jumps dash forward, with a 3-second cooldown per player. onPlayerJump
 * checks the sneak and the cooldown timestamp in dodgeCooldowns, then performDodge sets the
 * velocity and adds the player to invulnerableDodging. A task scheduled 8 ticks later removes the
 * player from that set. Until then, onDamage cancels every damage event for that player.
 */
package com.example.knightsduel;

import com.destroystokyo.paper.event.player.PlayerJumpEvent;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.util.Vector;

public class DodgeMechanic implements Listener {

    private final KnightsDuelPlugin plugin;
    private final Map<UUID, Long> dodgeCooldowns = new HashMap<>();
    /**
     * Holds players inside their 8-tick dodge window, and onDamage checks this set.
     */
    private final Set<UUID> invulnerableDodging = new HashSet<>();
    private static final long COOLDOWN_MS = 3000; // 3 seconds per-player cooldown

    public DodgeMechanic(KnightsDuelPlugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onPlayerJump(PlayerJumpEvent event) {
        Player player = event.getPlayer();

        // Condition 1: Player must be sneaking before/during jump
        if (!player.isSneaking()) return;

        UUID uuid = player.getUniqueId();
        long now = System.currentTimeMillis();
        long lastDodge = dodgeCooldowns.getOrDefault(uuid, 0L);

        // Condition 2: Must not be on dodge cooldown
        if (now - lastDodge < COOLDOWN_MS) return;

        // Register Dash!
        dodgeCooldowns.put(uuid, now);
        performDodge(player);
    }

    private void performDodge(Player player) {
        // Zeroing Y keeps the dash horizontal whatever the pitch, which is why looking straight up
        // or down leaves a zero vector.
        Vector dir = player.getLocation().getDirection().setY(0);
        if (dir.lengthSquared() > 0) {
            dir.normalize();
        } else {
            dir = new Vector(0, 0, 1); // Fallback direction when looking straight up or down
        }

        // Apply explosive forward burst velocity
        Vector dodgeVel = dir.multiply(1.4).setY(0.15);
        player.setVelocity(dodgeVel);

        // Visual & Audio sweep
        Location loc = player.getLocation();
        loc.getWorld().playSound(loc, Sound.ENTITY_BREEZE_WIND_BURST, 0.6f, 1.8f);
        
        // Render particles using SWEEP_ATTACK and CLOUD
        try {
            loc.getWorld().spawnParticle(Particle.SWEEP_ATTACK, loc.clone().add(0, 0.8, 0), 2, 0.2, 0.2, 0.2, 0.0);
            loc.getWorld().spawnParticle(Particle.CLOUD, loc, 8, 0.3, 0.1, 0.3, 0.05);
        } catch (Exception ignored) {}

        // Grant 8-tick invulnerability window against all damage
        UUID uuid = player.getUniqueId();
        // The 8-tick window is much shorter than the 3-second cooldown, so a removal task from one
        // dodge never ends a later dodge's window early.
        invulnerableDodging.add(uuid);
        
        new BukkitRunnable() {
            @Override
            public void run() {
                invulnerableDodging.remove(uuid);
            }
        }.runTaskLater(plugin, 8L); // 0.4 seconds invulnerability window
    }

    @EventHandler
    public void onDamage(EntityDamageEvent event) {
        if (!(event.getEntity() instanceof Player player)) return;
        // Cancels every damage cause during the window, including falls.
        if (invulnerableDodging.contains(player.getUniqueId())) {
            event.setCancelled(true);
            // Feedback ping for successful dodge
            player.getWorld().playSound(player.getLocation(), Sound.ITEM_ARMOR_EQUIP_LEATHER, 0.8f, 2.0f);
        }
    }
}
