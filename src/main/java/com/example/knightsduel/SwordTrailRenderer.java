/*
 * Draws weapon-swing shapes as particle trails in front of a player, tinted with the aura colour
 * from the given profile. Each public method reads the player's eye or feet location and facing,
 * steps a parameter along a line, arc or curve, and spawns particles at each sampled point.
 * Nothing is stored between calls. Arcs come from turning the facing vector about the vertical
 * axis with rotateVectorAroundY, and the trident's straight prongs go through drawLine. The mace
 * swing reuses the axe slash unchanged.
 */
package com.example.knightsduel;

import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.util.Vector;

public class SwordTrailRenderer {

    /**
     * Samples the facing ray from 0.5 to 3.5 blocks in 0.2 steps, about 16 points, each with one
     * dust and one crit particle.
     */
    public static void renderSpearThrust(Player p, AuraProfile profile) {
        Location eyeLoc = p.getEyeLocation();
        Vector dir = eyeLoc.getDirection().normalize();
        
        Color auraCol = profile.getAuraColor();
        Particle.DustOptions dustOptions = new Particle.DustOptions(auraCol, 1.4f);

        // Render a forward lunging trajectory
        for (double i = 0.5; i <= 3.5; i += 0.2) {
            // Both the eye location and the direction are cloned so every step is measured from
            // the same origin. Adding to the originals would compound offsets from step to step.
            // The -0.2 drops each point just below eye height.
            Location point = eyeLoc.clone().add(dir.clone().multiply(i)).add(0, -0.2, 0);
            p.getWorld().spawnParticle(Particle.DUST, point, 1, 0.03, 0.03, 0.03, 0, dustOptions);
            p.getWorld().spawnParticle(Particle.CRIT, point, 1, 0.02, 0.02, 0.02, 0.01);
        }
    }

    /**
     * Angles run from -75 to 75 in 10-degree steps, giving 16 points on an arc of radius 1.8
     * around the eye. Rotation about Y keeps the vector's length and vertical part, so pitch tilts
     * the whole arc.
     */
    public static void renderArcSlash(Player p, AuraProfile profile) {
        Location eyeLoc = p.getEyeLocation();
        Vector dir = eyeLoc.getDirection().normalize();
        
        Color auraCol = profile.getAuraColor();
        Particle.DustOptions dustOptions = new Particle.DustOptions(auraCol, 1.4f);

        // Arc parameterized from left to right in 10 degree steps
        for (double ang = -75; ang <= 75; ang += 10) {
            Vector rotatedDir = rotateVectorAroundY(dir, Math.toRadians(ang));
            // multiply changes rotatedDir in place, which leaves dir untouched because
            // rotateVectorAroundY returns a new vector each time.
            Location point = eyeLoc.clone().add(rotatedDir.multiply(1.8)).add(0, -0.2, 0);
            p.getWorld().spawnParticle(Particle.DUST, point, 1, 0.05, 0.05, 0.05, 0, dustOptions);
        }
    }

    /**
     * 0.25 is exact in binary, so the loop hits exactly 11 points from 0.5 to 3.0. Each point gets
     * two dust particles and no crit.
     */
    public static void renderSharpStab(Player p, AuraProfile profile) {
        Location eyeLoc = p.getEyeLocation();
        Vector dir = eyeLoc.getDirection().normalize();
        
        Color auraCol = profile.getAuraColor();
        Particle.DustOptions dustOptions = new Particle.DustOptions(auraCol, 1.5f);

        // Shorter, sharp forward thrust trajectory
        for (double i = 0.5; i <= 3.0; i += 0.25) {
            Location point = eyeLoc.clone().add(dir.clone().multiply(i)).add(0, -0.2, 0);
            p.getWorld().spawnParticle(Particle.DUST, point, 2, 0.03, 0.03, 0.03, 0, dustOptions);
        }
    }

    /**
     * isVertical picks the plane the prongs fan out in. Vertical puts the outer prongs 0.9 above
     * and below the line of sight; horizontal puts them 0.9 to either side along the flat right
     * vector. In both cases the centre line starts 0.8 out and the prongs 1.0 out, and all three
     * meet at a tip 2.2 blocks along the facing.
     */
    public static void renderTridentSprintSlash(Player p, AuraProfile profile, boolean isVertical) {
        Location eyeLoc = p.getEyeLocation();
        Vector dir = eyeLoc.getDirection().normalize();
        Color color = profile.getAuraColor();
        Particle.DustOptions dust = new Particle.DustOptions(color, 1.4f);

        // Play sound
        p.getWorld().playSound(eyeLoc, Sound.ENTITY_PLAYER_ATTACK_SWEEP, 1f, 1.5f);

        // Trident dimensions
        double length = 2.2;
        Location tipLoc = eyeLoc.clone().add(dir.clone().multiply(length));
        
        // Right vector perpendicular to direction on XZ plane
        Vector right = new Vector(-dir.getZ(), 0, dir.getX()).normalize();
        
        if (isVertical) {
            // Thrusting vertical forward: three-pronged trident
            Location handleStart = eyeLoc.clone().add(dir.clone().multiply(0.8));
            Location leftStart = eyeLoc.clone().add(dir.clone().multiply(1.0)).add(0, 0.9, 0);
            Location rightStart = eyeLoc.clone().add(dir.clone().multiply(1.0)).add(0, -0.9, 0);
            
            drawLine(p, handleStart, tipLoc, dust);
            drawLine(p, leftStart, tipLoc, dust);
            drawLine(p, rightStart, tipLoc, dust);
        } else {
            // Sweeping horizontal side-to-side: three-pronged trident
            Location handleStart = eyeLoc.clone().add(dir.clone().multiply(0.8));
            Location leftStart = eyeLoc.clone().add(dir.clone().multiply(1.0)).add(right.clone().multiply(0.9));
            Location rightStart = eyeLoc.clone().add(dir.clone().multiply(1.0)).add(right.clone().multiply(-0.9));
            
            drawLine(p, handleStart, tipLoc, dust);
            drawLine(p, leftStart, tipLoc, dust);
            drawLine(p, rightStart, tipLoc, dust);
        }
    }

    /**
     * Walks from start toward end in 0.15-block steps, starting at d = 0, with one dust particle
     * per step. For the trident handle, 0.8 to 2.2 along the facing is 1.4 blocks, giving points
     * at 0, 0.15, ..., 1.35, about 10 in all.
     */
    private static void drawLine(Player p, Location start, Location end, Particle.DustOptions dust) {
        double dist = start.distance(end);
        Vector vector = end.toVector().subtract(start.toVector());
        Vector unitVector = vector.clone().normalize();
        
        for (double d = 0; d <= dist; d += 0.15) {
            Location loc = start.clone().add(unitVector.clone().multiply(d));
            p.getWorld().spawnParticle(Particle.DUST, loc, 1, 0.02, 0.02, 0.02, 0, dust);
        }
    }

    /**
     * isVertical chooses between an arch and a flat sweep, both 1.6 to 1.7 blocks out, with larger
     * 1.6 dust and two particles per point.
     */
    public static void renderAxeAlternatingSlash(Player p, AuraProfile profile, boolean isVertical) {
        Location eyeLoc = p.getEyeLocation();
        Vector dir = eyeLoc.getDirection().normalize();
        Color color = profile.getAuraColor();
        Particle.DustOptions dust = new Particle.DustOptions(color, 1.6f);
        
        p.getWorld().playSound(eyeLoc, Sound.ENTITY_PLAYER_ATTACK_SWEEP, 1f, 0.7f);

        if (isVertical) {
            // Arched slash bending over the front of the player
            for (double i = -1.0; i <= 1.0; i += 0.2) {
                // cos(i·π/2) is 1 at i = 0 and 0 at i = ±1, so the arch peaks 0.9 above the eye in
                // the middle and drops to 0.4 at the ends. The i·0.7 offset below spreads the
                // points 0.7 blocks to each side.
                double heightOffset = 0.4 + Math.cos(i * Math.PI / 2) * 0.5;
                Location slashLoc = eyeLoc.clone().add(dir.clone().multiply(1.6)).add(0, heightOffset, 0);
                Vector perp = new Vector(-dir.getZ(), 0, dir.getX()).normalize().multiply(i * 0.7);
                slashLoc.add(perp);
                p.getWorld().spawnParticle(Particle.DUST, slashLoc, 2, 0.05, 0.05, 0.05, 0, dust);
            }
        } else {
            // Horizontal sweeping slash
            for (double ang = -65; ang <= 65; ang += 10) {
                // The sweep from -65 to 65 in 10-degree steps yields 14 points at radius 1.7,
                // slightly narrower than the arc slash.
                Vector rotatedDir = rotateVectorAroundY(dir, Math.toRadians(ang));
                Location slashLoc = eyeLoc.clone().add(rotatedDir.multiply(1.7)).add(0, -0.1, 0);
                p.getWorld().spawnParticle(Particle.DUST, slashLoc, 2, 0.05, 0.05, 0.05, 0, dust);
            }
        }
    }

    /**
     * Shares particles, sound and sizes with renderAxeAlternatingSlash, so any change there
     * changes this swing too.
     */
    public static void renderMaceSwing(Player p, AuraProfile profile, boolean isVertical) {
        // Reuses the axe slash effect
        renderAxeAlternatingSlash(p, profile, isVertical);
    }

    /**
     * Measured from the feet rather than the eyes, so h climbs from ground level up 2.4 blocks.
     * dir still carries the pitch, so looking up or down tilts the curve.
     */
    public static void renderAxeHeavyVerticalSlash(Player p, AuraProfile profile) {
        Location loc = p.getLocation();
        Vector dir = loc.getDirection().normalize();
        Color color = profile.getAuraColor();
        Particle.DustOptions dust = new Particle.DustOptions(color, 2.2f);
        
        p.getWorld().playSound(loc, Sound.ENTITY_PLAYER_ATTACK_STRONG, 1.2f, 0.5f);

        // Vertical slashing curve bulging forward in the middle
        for (double h = 0.0; h <= 2.4; h += 0.2) {
            // sin(h/2.4·π) is 0 at h = 0 and h = 2.4 and 1 at h = 1.2. The curve therefore sits
            // 1.5 blocks out at its ends and bulges to 2.0 blocks at mid-height.
            double depth = Math.sin(h / 2.4 * Math.PI) * 0.5;
            Location slashLoc = loc.clone().add(dir.clone().multiply(1.5 + depth)).add(0, h, 0);
            p.getWorld().spawnParticle(Particle.DUST, slashLoc, 4, 0.08, 0.08, 0.08, 0, dust);
            p.getWorld().spawnParticle(Particle.CRIT, slashLoc, 1, 0.05, 0.05, 0.05, 0);
        }
    }

    /**
     * Rotates about the Y axis, leaving Y unchanged and returning a new vector; for (0,0,1) and 90
     * degrees, x = 0·0 - 1·1 = -1 and z = 0·1 + 1·0 = 0, giving (-1,0,0).
     */
    private static Vector rotateVectorAroundY(Vector vec, double angle) {
        double cos = Math.cos(angle);
        double sin = Math.sin(angle);
        double x = vec.getX() * cos - vec.getZ() * sin;
        double z = vec.getX() * sin + vec.getZ() * cos;
        return new Vector(x, vec.getY(), z);
    }
}
