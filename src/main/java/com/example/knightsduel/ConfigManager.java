package com.example.knightsduel;

import java.util.List;

import org.bukkit.World;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Entity;

/**
 * Centralized configuration manager to parse, read, and reload config values safely.
 */
public class ConfigManager {

    private final KnightsDuelPlugin plugin;

    public ConfigManager(KnightsDuelPlugin plugin) {
        this.plugin = plugin;
        // Writes the bundled default only when no config file exists, so existing edits are kept.
        plugin.saveDefaultConfig();
    }

    public void reload() {
        // Every getter reads through plugin.getConfig() without caching, so reloaded values apply
        // right away.
        plugin.reloadConfig();
    }

    public FileConfiguration getConfig() {
        return plugin.getConfig();
    }

    public KnightsDuelPlugin getPlugin() {
        return plugin;
    }

    /**
     * Checks if the feature "duel" is enabled in the configuration.
     *
     * @return true if enabled
     */
    public boolean isDuelsEnabled() {
        // Defaults to enabled when the key is missing.
        return getConfig().getBoolean("features.duel", true);
    }

    /**
     * Alias. Both names must keep reading the same key.
     */
    public boolean isDuelEnabled() {
        return isDuelsEnabled();
    }

    /**
     * Checks if the feature "aura-abilities" is enabled in the configuration.
     *
     * @return true if enabled
     */
    public boolean areAbilitiesEnabled() {
        return getConfig().getBoolean("features.aura-abilities", true);
    }

    public boolean isAuraAbilitiesEnabled() {
        return areAbilitiesEnabled();
    }

    /**
     * Checks if the feature "custom-weapon" is enabled in the configuration.
     *
     * @return true if enabled
     */
    public boolean areCustomWeaponsEnabled() {
        return getConfig().getBoolean("features.custom-weapon", true);
    }

    public boolean isCustomWeaponEnabled() {
        return areCustomWeaponsEnabled();
    }

    /**
     * Verifies if the given world is present in the world whitelist.
     *
     * @param world the target world
     * @return true if allowed
     */
    public boolean isWorldAllowed(World world) {
        // A null world is never allowed.
        if (world == null) return false;
        // A missing list reads as empty, so no world is allowed. Names must match exactly, case
        // included.
        List<String> whitelistedWorlds = getConfig().getStringList("worlds.whitelist");
        return whitelistedWorlds.contains(world.getName());
    }

    /**
     * Verifies if the given entity's world is present in the whitelist.
     *
     * @param entity the target entity
     * @return true if allowed
     */
    public boolean isWorldAllowed(Entity entity) {
        // A null entity is never allowed.
        return entity != null && isWorldAllowed(entity.getWorld());
    }
}
