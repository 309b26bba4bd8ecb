/*
 * Stores a player's aura profile in that player's persistent data container. The profile holds a
 * level from 1 to 10, XP, a gauge fraction from 0 to 1, an aura type name, an RGB color and a win
 * count, each under its own plugin-namespaced key. The keys are static and must be set by initKeys
 * before any profile is built, because the constructor writes defaults through them. Every getter
 * reads straight from the container, so separate profile objects for one player see the same
 * values. Gauge writes refresh a boss bar kept in a static map by player UUID, and level writes
 * reapply potion buffs.
 */
package com.example.knightsduel;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.bossbar.BossBar;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Color;
import org.bukkit.NamespacedKey;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public class AuraProfile {

    private final Player player;
    private final PersistentDataContainer pdc;

    // --- CACHED KEYS ---
    private static NamespacedKey KEY_LEVEL;
    private static NamespacedKey KEY_XP;
    private static NamespacedKey KEY_GAUGE;
    private static NamespacedKey KEY_AURA_TYPE;
    private static NamespacedKey KEY_COLOR_R;
    private static NamespacedKey KEY_COLOR_G;
    private static NamespacedKey KEY_COLOR_B;
    private static NamespacedKey KEY_WINS;

    /**
     * Shared by all profile objects, so a new profile for the same player reuses the bar already
     * shown; an entry stays until removeBossBar is called for that player.
     */
    private static final Map<UUID, BossBar> activeBossBars = new HashMap<>();

    /**
     * Must be called before any AuraProfile is created.
     */
    public static void initKeys(Plugin plugin) {
        // Each key takes the plugin's namespace, so the values stored under it stay with the
        // player between sessions.
        KEY_LEVEL = new NamespacedKey(plugin, "aura_level");
        KEY_XP = new NamespacedKey(plugin, "aura_xp");
        KEY_GAUGE = new NamespacedKey(plugin, "aura_gauge");
        KEY_AURA_TYPE = new NamespacedKey(plugin, "aura_type");
        KEY_COLOR_R = new NamespacedKey(plugin, "aura_color_r");
        KEY_COLOR_G = new NamespacedKey(plugin, "aura_color_g");
        KEY_COLOR_B = new NamespacedKey(plugin, "aura_color_b");
        KEY_WINS = new NamespacedKey(plugin, "aura_wins");
    }

    public AuraProfile(Player player) {
        this.player = player;
        this.pdc = player.getPersistentDataContainer();
        // Defaults are written only where an entry is missing, so building a profile for a
        // returning player keeps the values already stored.
        setDefaultValuesIfNeeded();
    }

    private void setDefaultValuesIfNeeded() {
        if (!pdc.has(KEY_LEVEL, PersistentDataType.INTEGER)) {
            pdc.set(KEY_LEVEL, PersistentDataType.INTEGER, 1);
        }
        if (!pdc.has(KEY_XP, PersistentDataType.INTEGER)) {
            pdc.set(KEY_XP, PersistentDataType.INTEGER, 0);
        }
        if (!pdc.has(KEY_GAUGE, PersistentDataType.FLOAT)) {
            pdc.set(KEY_GAUGE, PersistentDataType.FLOAT, 1.0f); // Starts Full
        }
        if (!pdc.has(KEY_AURA_TYPE, PersistentDataType.STRING)) {
            pdc.set(KEY_AURA_TYPE, PersistentDataType.STRING, AuraType.NONE.name());
        }

        // Default Red Color
        if (!pdc.has(KEY_COLOR_R, PersistentDataType.INTEGER)) pdc.set(KEY_COLOR_R, PersistentDataType.INTEGER, 255);
        if (!pdc.has(KEY_COLOR_G, PersistentDataType.INTEGER)) pdc.set(KEY_COLOR_G, PersistentDataType.INTEGER, 85);
        if (!pdc.has(KEY_COLOR_B, PersistentDataType.INTEGER)) pdc.set(KEY_COLOR_B, PersistentDataType.INTEGER, 85);

        // Default wins to 0 if not present
        if (!pdc.has(KEY_WINS, PersistentDataType.INTEGER)) {
            pdc.set(KEY_WINS, PersistentDataType.INTEGER, 0);
        }
    }

    // --- Level ---
    public int getLevel() { return pdc.getOrDefault(KEY_LEVEL, PersistentDataType.INTEGER, 1); }
    public void setLevel(int level) {
        // Clamps to the range 1 to 10, so 12 stores 10 and 0 stores 1, then reapplies buffs so a
        // level of 3 or 5 takes effect at once.
        int clampedLevel = Math.max(1, Math.min(10, level));
        pdc.set(KEY_LEVEL, PersistentDataType.INTEGER, clampedLevel);
        applyPassiveBuffs();
    }
    public int getXp() { return pdc.getOrDefault(KEY_XP, PersistentDataType.INTEGER, 0); }

    // --- Gauge ---
    public float getGauge() { return pdc.getOrDefault(KEY_GAUGE, PersistentDataType.FLOAT, 1.0f); }
    public void setGauge(float value) {
        // Clamps to 0..1 before storing, so any overshoot is dropped: 0.9 plus 25% stores 1.0. All
        // gauge writes in this class go through here, so each one refreshes the boss bar.
        float clamped = Math.max(0.0f, Math.min(1.0f, value));
        pdc.set(KEY_GAUGE, PersistentDataType.FLOAT, clamped);
        updateBossBar();
    }
    public void addAuraPercent(double percent) {
        float currentGauge = getGauge();
        // The percent uses a 0–100 scale and the gauge uses 0–1, so 25.0 adds 0.25.
        float addedGauge = (float) (percent / 100.0);
        setGauge(currentGauge + addedGauge);
    }
    public boolean consumeGauge(float amount) {
        float current = getGauge();
        // Spends only when the full amount is available; with 0.3 stored, a request for 0.5
        // returns false and leaves 0.3.
        if (current >= amount) {
            setGauge(current - amount);
            return true;
        }
        return false;
    }
    public void refillGauge() { setGauge(1.0f); }

    // --- Type & Color ---
    public AuraType getAuraType() {
        String name = pdc.getOrDefault(KEY_AURA_TYPE, PersistentDataType.STRING, AuraType.NONE.name());
        // A stored name that matches no constant falls back to NONE instead of throwing.
        try { return AuraType.valueOf(name); } catch (IllegalArgumentException e) { return AuraType.NONE; }
    }
    public void setAuraType(AuraType type) { pdc.set(KEY_AURA_TYPE, PersistentDataType.STRING, type.name()); }
    public Color getAuraColor() {
        int r = pdc.getOrDefault(KEY_COLOR_R, PersistentDataType.INTEGER, 255);
        int g = pdc.getOrDefault(KEY_COLOR_G, PersistentDataType.INTEGER, 85);
        int b = pdc.getOrDefault(KEY_COLOR_B, PersistentDataType.INTEGER, 85);
        // The stored components are combined into one color; the defaults give 255, 85, 85.
        return Color.fromRGB(r, g, b);
    }
    public void setAuraColor(Color color) {
        pdc.set(KEY_COLOR_R, PersistentDataType.INTEGER, color.getRed());
        pdc.set(KEY_COLOR_G, PersistentDataType.INTEGER, color.getGreen());
        pdc.set(KEY_COLOR_B, PersistentDataType.INTEGER, color.getBlue());
    }

    // --- Wins & XP ---

    /**
     * Gets the total number of wins for this player.
     */
    public int getWins() {
        return pdc.getOrDefault(KEY_WINS, PersistentDataType.INTEGER, 0);
    }

    /**
     * Adds a win to the counter and awards the specific XP amount.
     */
    public void addWinAndXp(int amount) {
        // 1. Add to Win Count
        int currentWins = getWins();
        // The win is counted before XP is handled, so it is recorded even at max level.
        pdc.set(KEY_WINS, PersistentDataType.INTEGER, currentWins + 1);

        // 2. Add XP (same level-up logic as addXp)
        int currentXp = getXp() + amount;
        int currentLevel = getLevel();
        // The threshold grows with level, so level 3 needs 600. At level 3 with 550 XP, an award
        // of 100 gives 650, which passes 600, so 50 carries into level 4.
        int xpNeeded = currentLevel * 200;

        // At most one level is gained per call; whatever remains above the threshold is kept as
        // XP.
        if (currentXp >= xpNeeded && currentLevel < 10) {
            currentXp -= xpNeeded;
            currentLevel++;
            // setLevel triggers buffs

            // Send level up feedback specifically if we hit a new level
            setLevel(currentLevel);
            player.sendMessage(Component.text("\ud83c\udf89 Your Aura has grown stronger! Level " + currentLevel, NamedTextColor.GOLD, TextDecoration.BOLD));
            player.playSound(player.getLocation(), Sound.UI_TOAST_CHALLENGE_COMPLETE, 1f, 1f);
        } else if (currentLevel >= 10) {
            currentXp = 0; // At max level XP stays at 0
        }

        // Written last so the stored XP matches the level decided above.
        pdc.set(KEY_XP, PersistentDataType.INTEGER, currentXp);
    }

    /**
     * Uses the same threshold rule as addWinAndXp, with no win count, message or sound.
     */
    public void addXp(int amount) {
        int currentXp = getXp() + amount;
        int currentLevel = getLevel();
        int xpNeeded = currentLevel * 200;
        if (currentXp >= xpNeeded && currentLevel < 10) {
            currentXp -= xpNeeded;
            setLevel(currentLevel + 1);
        } else if (currentLevel >= 10) {
            currentXp = 0;
        }
        pdc.set(KEY_XP, PersistentDataType.INTEGER, currentXp);
    }

    // --- Passives & BossBar ---
    public void applyPassiveBuffs() {
        int level = getLevel();
        // Duration -1 makes the effect last indefinitely, and amplifier 0 gives level I, with
        // ambient and particles off and the icon shown. This method only adds effects.
        if (level >= 3) player.addPotionEffect(new PotionEffect(PotionEffectType.RESISTANCE, -1, 0, false, false, true));
        if (level >= 5) player.addPotionEffect(new PotionEffect(PotionEffectType.SPEED, -1, 0, false, false, true));
    }

    public void updateBossBar() {
        UUID uuid = player.getUniqueId();
        BossBar bar = activeBossBars.get(uuid);
        // The gauge is clamped again before display; rounding shows 0.456 as 46%.
        float progress = Math.max(0.0f, Math.min(1.0f, getGauge()));
        Component title = Component.text("Aura Gauge: ", NamedTextColor.AQUA)
                .append(Component.text(Math.round(progress * 100) + "%", NamedTextColor.WHITE));
        // The first call for a player creates and shows the bar; later calls change its title and
        // progress in place.
        if (bar == null) {
            bar = BossBar.bossBar(title, progress, BossBar.Color.BLUE, BossBar.Overlay.PROGRESS);
            activeBossBars.put(uuid, bar);
            player.showBossBar(bar);
        } else {
            bar.name(title);
            bar.progress(progress);
        }
    }

    public static void removeBossBar(Player player) {
        // Dropping the map entry means the next updateBossBar call builds and shows a fresh bar.
        BossBar bar = activeBossBars.remove(player.getUniqueId());
        if (bar != null) player.hideBossBar(bar);
    }

    // --- AURA TYPES ---
    public enum AuraType {
        /**
         * NONE is the default stored for new profiles and must stay at index 0, because the random
         * scroll picks only from index 1 onward.
         */
        NONE("None", NamedTextColor.GRAY),
        RAGE_BURST("Rage Burst (Sword)", NamedTextColor.RED),
        AURA_SLASH("Aura Slash (Sword)", NamedTextColor.AQUA),
        AURA_BURST("Aura Burst (Sword)", NamedTextColor.LIGHT_PURPLE),
        SPINNING_EXECUTION("Spinning Execution (Axe)", NamedTextColor.GOLD),
        HEAVY_PIN("Heavy Pin (Axe)", NamedTextColor.AQUA),
        TRENCH_RUNNER("Trench Runner (Axe)", NamedTextColor.RED),
        TIDAL_RIPTIDE("Tidal Riptide (Trident)", NamedTextColor.AQUA),
        SCYLLAS_SURGE("Scylla's Surge (Trident)", NamedTextColor.DARK_AQUA),
        ABYSSAL_JAVELIN("Abyssal Javelin (Trident)", NamedTextColor.BLUE),
        SKYSTRIKE_VAULT("Skystrike Vault (Spear)", NamedTextColor.GOLD),
        PHALANX_SHOCKWAVE("Phalanx Shockwave (Spear)", NamedTextColor.YELLOW),
        GUNGNIRS_CHARGE("Gungnir's Charge (Spear)", NamedTextColor.DARK_PURPLE),
        SONIC_BOW("Sonic Shot (Bow)", NamedTextColor.AQUA),
        BARRAGE_BOW("Aura Barrage (Bow)", NamedTextColor.LIGHT_PURPLE),
        WINDWARD_BOW("Windward Shot (Bow)", NamedTextColor.GREEN),
        SKYFALL_CROSSBOW("Skyfall Artillery (Crossbow)", NamedTextColor.GOLD),
        GUNPOWDER_CROSSBOW("Gunpowder Reaction (Crossbow)", NamedTextColor.RED),
        BURST_CROSSBOW("Burst Barrage (Crossbow)", NamedTextColor.LIGHT_PURPLE),
        GRAB_AND_DUNK("Grab and Dunk (Mace)", NamedTextColor.GOLD),
        VOIDING_TENDENCY("Voiding Tendency (Mace)", NamedTextColor.DARK_PURPLE),
        EARTH_SHATTERING_STRIKE("Earth Shattering Strike (Mace)", NamedTextColor.RED),
        CRIMSON_RAZOR_DASH("Crimson Razor Dash (Dagger)", NamedTextColor.RED),
        EVISCERATION("Evisceration (Dagger)", NamedTextColor.DARK_RED),
        SNEAK_AND_CUT("Sneak and Cut (Dagger)", NamedTextColor.DARK_GRAY),
        JUDGEMENT_BLADE("Judgement Blade (Greatsword)", NamedTextColor.GOLD),
        CHAINS_OF_RETRIBUTION("Chains of Retribution (Greatsword)", NamedTextColor.DARK_RED),
        AEGIS_MAELSTROM("Aegis Maelstrom (Greatsword)", NamedTextColor.RED),
        MAGE("ArchMage (Wand)", NamedTextColor.LIGHT_PURPLE),
        WARLOCK("Warlock (Wand)", NamedTextColor.DARK_PURPLE),
        ELEMENTALIST("Elementalist (Wand)", NamedTextColor.DARK_AQUA);

        private final String displayName;
        private final NamedTextColor color;

        AuraType(String displayName, NamedTextColor color) {
            this.displayName = displayName;
            this.color = color;
        }

        /**
         * Returns a bold component in the constant's own color, used when announcing a newly
         * assigned type.
         */
        public Component getDisplayName() {
            return Component.text(displayName, color, TextDecoration.BOLD);
        }
    }
}
