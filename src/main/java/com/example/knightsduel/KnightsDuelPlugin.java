/*
 * Runs a Paper plugin that combines sneak-click player duels, a timed sword parry system with an
 * exhaustion meter, and aura-level weapon abilities with particle trails. onEnable reads the
 * config, registers this class and the ability listeners, binds the aura commands and starts two
 * repeating tasks: one draws per-weapon trails for players at aura level 7 or more, and the other
 * drains exhaustion. All player state lives in UUID-keyed maps shared by the event handlers:
 * invites and their timeouts, duel sessions, low-health forfeit timers, one aura cooldown
 * timestamp per player, and parry stance, debounce, exhaustion and lockout data. onCombat keeps
 * duelists apart from outsiders and grades parries by how long ago the stance was raised. endDuel
 * is the only place a duel is removed; it clears the duel's team, effects, timers and parry data
 * and rewards the winner, and quit, death, the low-health timer and onDisable all route through
 * it.
 */
package com.example.knightsduel;

import com.example.knightsduel.weapons.CustomWeaponManager;
import com.example.knightsduel.weapons.DaggerAuraListener;
import com.example.knightsduel.weapons.ElementalistAuraListener;
import com.example.knightsduel.weapons.GreatswordAuraListener;
import com.example.knightsduel.weapons.MageAuraListener;
import com.example.knightsduel.weapons.WarlockAuraListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;
import net.kyori.adventure.title.Title;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.entity.Ambient;
import org.bukkit.entity.Animals;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Boss;
import org.bukkit.entity.Enemy;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Flying;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Monster;
import org.bukkit.entity.Player;
import org.bukkit.entity.Slime;
import org.bukkit.entity.WaterMob;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.EntityRegainHealthEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerItemHeldEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.event.player.PlayerSwapHandItemsEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.Team;
import org.bukkit.util.Vector;

/**
 * Serves as both the plugin entry point and a Listener registered on itself in onEnable, so every
 * handler here works on the same maps below; Bukkit events and scheduler tasks both run on the
 * server's main thread.
 */
public final class KnightsDuelPlugin extends JavaPlugin implements Listener {

    /**
     * Maps an invited player's UUID to the challenger's UUID. Keying by the invitee allows one
     * outstanding invite per player, because onPlayerInteractEntity ignores new challenges while
     * an entry exists.
     */
    private final Map<UUID, UUID> pendingInvites = new HashMap<>();
    /**
     * Holds the ten-second expiry task for each pending invite, keyed by the invitee like
     * pendingInvites, so both entries can be dropped together.
     */
    private final Map<UUID, BukkitTask> inviteTimeouts = new HashMap<>();
    /**
     * Stores each duel twice, under both participants' UUIDs, pointing at the same DuelSession
     * object; onCombat compares those references to tell whether two players share a duel.
     */
    private final Map<UUID, DuelSession> activeDuels = new HashMap<>();
    /**
     * Holds the twenty-second forfeit timers started when a duelist is left at a half heart or
     * less, keyed by the victim so a second low hit does not start another timer.
     */
    private final Map<UUID, BukkitTask> lowHealthTasks = new HashMap<>();

    // Aura moves cooldowns
    private final Map<UUID, Long> auraCooldowns = new HashMap<>();

    // Global Stance / Exhaustion maps
    private final Map<UUID, Long> parryStanceTimes = new HashMap<>();
    /**
     * Works alongside parryStanceTimes, the map above, which stores when each player last raised a
     * sword stance. onCombat grades a hit by the age of that stance entry and removes it once used
     * or expired.
     */
    private final Map<UUID, Long> lastParryClick = new HashMap<>(); // Debounce timestamp
    /**
     * A missing key counts as an empty meter, because the regen task deletes an entry when it
     * reaches 0.0 instead of storing zero.
     */
    private final Map<UUID, Double> exhaustionMeters = new HashMap<>(); // 0.0 to 100.0 percentage
    /**
     * Set 25 seconds ahead when the meter reaches 100. isParryLockedOut deletes it lazily on the
     * first check at or after that time.
     */
    private final Map<UUID, Long> parryLockoutTimes = new HashMap<>(); // Lockout expiration

    // Swing direction toggles
    private final Map<UUID, Boolean> tridentSwingToggle = new HashMap<>();
    /**
     * Flips on each mace swing rendered by renderWeaponSwing, as tridentSwingToggle does for
     * tridents. A missing key reads as false, so the first swing renders with isVertical false.
     */
    private final Map<UUID, Boolean> maceSwingToggle = new HashMap<>();

    private ConfigManager configManager;
    /**
     * This field and the ability handlers down to greatswordAuraListener are created only when
     * abilities are enabled in the config. Otherwise they stay null, and the getters at the end
     * return null.
     */
    private TridentAura tridentAura;
    private SpearAbilities spearAbilities;
    private SwordAura swordAura;
    private AxeAura axeAura;
    private AuraBow auraBow;
    private CrossbowAura crossbowAura;
    private MaceAura maceAura;
    private MageAuraListener mageAuraListener;
    private WarlockAuraListener warlockAuraListener;
    private ElementalistAuraListener elementalistAuraListener;
    private DaggerAuraListener daggerAuraListener;
    private GreatswordAuraListener greatswordAuraListener;
    /**
     * Created on every enable, so getWeaponManager returns a non-null value after onEnable; its
     * init runs only when custom weapons are enabled.
     */
    private CustomWeaponManager weaponManager;

    @Override
    public void onEnable() {
        // Created first because every feature switch below reads it.
        this.configManager = new ConfigManager(this);
        // Runs before any listener is registered and before any AuraProfile is built in the tasks
        // and handlers below.
        AuraProfile.initKeys(this); // Initialize registry keys

        // Registers this class's own handlers. DodgeMechanic and AuraScrollListener are registered
        // whatever the config says.
        getServer().getPluginManager().registerEvents(this, this);
        getServer().getPluginManager().registerEvents(new DodgeMechanic(this), this);
        getServer().getPluginManager().registerEvents(new AuraScrollListener(this), this);

        this.weaponManager = new CustomWeaponManager(this);
        // With the feature off, the manager object still exists but init is skipped.
        if (configManager.areCustomWeaponsEnabled()) {
            weaponManager.init();
            getLogger().info("Custom weapons feature is enabled.");
        } else {
            getLogger().info("Custom weapons feature is disabled via config.");
        }

        // With abilities off, all ability fields stay null. The trail task, onPlayerInteract and
        // onSwapHandItems check the same flag, and onPlayerQuit null-checks tridentAura, so none
        // of these reach a null handler.
        if (configManager.areAbilitiesEnabled()) {
            this.tridentAura = new TridentAura(this);
            this.spearAbilities = new SpearAbilities(this);
            this.swordAura = new SwordAura(this);
            this.axeAura = new AxeAura(this);
            this.auraBow = new AuraBow(this);
            // TridentAura, SpearAbilities, SwordAura and AxeAura are only called directly from
            // this class. The bow, crossbow, mace and custom-weapon handlers are also registered
            // as listeners here.
            getServer().getPluginManager().registerEvents(auraBow, this);
            this.crossbowAura = new CrossbowAura(this);
            getServer().getPluginManager().registerEvents(crossbowAura, this);
            this.maceAura = new MaceAura(this);
            getServer().getPluginManager().registerEvents(maceAura, this);
            this.mageAuraListener = new MageAuraListener(this);
            getServer().getPluginManager().registerEvents(mageAuraListener, this);
            this.warlockAuraListener = new WarlockAuraListener(this);
            getServer().getPluginManager().registerEvents(warlockAuraListener, this);
            this.elementalistAuraListener = new ElementalistAuraListener(this);
            getServer().getPluginManager().registerEvents(elementalistAuraListener, this);
            this.daggerAuraListener = new DaggerAuraListener(this);
            getServer().getPluginManager().registerEvents(daggerAuraListener, this);
            this.greatswordAuraListener = new GreatswordAuraListener(this);
            getServer().getPluginManager().registerEvents(greatswordAuraListener, this);
            getLogger().info("Abilities feature is enabled.");
        } else {
            getLogger().info("Abilities feature is disabled via config.");
        }

        // One AuraCommand instance serves three commands. Each is bound only if getCommand finds
        // it declared in the plugin description; getCommand returns null otherwise, so an
        // undeclared command is skipped instead of throwing.
        AuraCommand auraCommand = new AuraCommand(this);
        if (getCommand("aura") != null) {
            getCommand("aura").setExecutor(auraCommand);
            getCommand("aura").setTabCompleter(auraCommand);
        }
        if (getCommand("aurastats") != null) {
            getCommand("aurastats").setExecutor(auraCommand);
            getCommand("aurastats").setTabCompleter(auraCommand);
        }
        if (getCommand("auracolor") != null) {
            getCommand("auracolor").setExecutor(auraCommand);
            getCommand("auracolor").setTabCompleter(auraCommand);
        }

        // Debug command to instantly fill gauge
        if (getCommand("fullaura") != null) {
            // Returning true stops Bukkit from printing the command's usage text. Non-player
            // senders get a plain reply, because the refill needs a Player.
            getCommand("fullaura").setExecutor((sender, command, label, args) -> {
                if (sender instanceof Player player) {
                    // This class never caches profiles: each use builds a new AuraProfile from the
                    // player.
                    AuraProfile profile = new AuraProfile(player);
                    profile.refillGauge();
                    player.sendMessage(Component.text("✨ Aura Gauge fully replenished!", NamedTextColor.GOLD, TextDecoration.BOLD));
                    player.playSound(player.getLocation(), Sound.BLOCK_AMETHYST_BLOCK_CHIME, 1.0f, 1.2f);
                } else {
                    sender.sendMessage("This command can only be used by players.");
                }
                return true;
            });
        }

        // Repeating task to render Weapon-Specific Particle Trails every 2 ticks (10 times per second)
        if (configManager.areAbilitiesEnabled()) {
            // The task starts after a 1-tick delay and repeats every 2 ticks, about ten runs a
            // second at the standard 20 ticks per second.
            Bukkit.getScheduler().runTaskTimer(this, () -> {
                // Loops over a copy of the online players rather than the live collection.
                for (Player p : new ArrayList<>(Bukkit.getOnlinePlayers())) {
                    ItemStack mainHand = p.getInventory().getItemInMainHand();
                    AuraProfile profile = new AuraProfile(p);

                    // Only players at aura level 7 or more get a trail; lower levels are skipped
                    // without further checks.
                    if (profile.getLevel() >= 7) {
                        // Name and tag checks run before the material-suffix checks. So an item
                        // named with "spear" or "mace", or tagged as a wand, greatsword or dagger,
                        // gets that trail even if its material ends in _SWORD or _AXE.
                        if (isSpear(mainHand)) {
                            spawnSpearParticleTrail(p, profile.getAuraColor());
                        } else if (isMace(mainHand)) {
                            spawnMaceParticleTrail(p, profile.getAuraColor());
                        } else if (isWand(mainHand)) {
                            spawnWandParticleTrail(p, profile.getAuraColor());
                        } else if (isGreatsword(mainHand)) {
                            spawnGreatswordParticleTrail(p, profile.getAuraColor());
                        } else if (isDagger(mainHand)) {
                            spawnDaggerParticleTrail(p, profile.getAuraColor());
                        } else {
                            // Falls back to the Bukkit material name. TRIDENT is matched exactly,
                            // and any material not matched by a branch here gets no trail.
                            String matName = mainHand.getType().name();
                            if (matName.endsWith("_SWORD")) {
                                swordAura.spawnSwordParticleTrail(p, profile.getAuraColor());
                            } else if (matName.endsWith("_AXE")) {
                                axeAura.spawnAxeParticleTrail(p, profile.getAuraColor());
                            } else if (matName.equals("TRIDENT") || matName.endsWith("_TRIDENT")) {
                                spawnTridentParticleTrail(p, profile.getAuraColor());
                            }
                        }
                    }
                }
            }, 1, 2);
        }

        // Exhaustion Regeneration Task (every 1 second, recover 5% exhaustion per second)
        Bukkit.getScheduler().runTaskTimer(this, () -> {
            // Runs every second, after a 20-tick delay with a 20-tick period, and removes 5 points
            // from each unlocked player's meter. Example: a meter at 30 reads 25 after one second
            // and is deleted after six.
            for (Player p : Bukkit.getOnlinePlayers()) {
                UUID uuid = p.getUniqueId();
                // isParryLockedOut also clears an expired lockout and sends the recovery message,
                // so this loop usually tells the player within a second of expiry. Example: after
                // a break at 100, the meter holds for 25 s and then needs 20 more seconds to
                // drain.
                if (isParryLockedOut(uuid)) continue; // Paused while locked out
                
                if (exhaustionMeters.containsKey(uuid)) {
                    double current = exhaustionMeters.get(uuid);
                    if (current > 0) {
                        // Floors the meter at 0.0. A zero result deletes the entry, so a missing
                        // key always means an empty meter.
                        double next = Math.max(0.0, current - 5.0);
                        if (next == 0.0) {
                            exhaustionMeters.remove(uuid);
                        } else {
                            exhaustionMeters.put(uuid, next);
                        }
                    }
                }
            }
        }, 20L, 20L);

        getLogger().info("KnightsDuel plugin enabled successfully!");
    }

    @Override
    public void onDisable() {
        // Copies the values into a HashSet for two reasons: each session appears under two keys,
        // and endDuel removes entries from activeDuels during the loop. The set ends each duel
        // once. A null winner ends the duel with no reward and no defeat message.
        for (DuelSession session : new HashSet<>(activeDuels.values())) {
            endDuel(session, null, "Plugin Reload");
        }
        // Runs after the duels have ended. It wipes parry, exhaustion, lockout, cooldown and swing
        // toggle state for all players.
        clearParryStateData();
    }

    public ConfigManager getConfigManager() {
        return configManager;
    }

    /**
     * Compares the level before and after adding XP to detect a level-up. The subtitle, with an
     * empty title, is shown on every call; the level-up message and sound appear only when the
     * level rose. Example: amount 18 shows "+18 Aura XP".
     */
    public void addAuraXp(Player player, int amount) {
        AuraProfile profile = new AuraProfile(player);
        int oldLevel = profile.getLevel();
        profile.addXp(amount);
        int newLevel = profile.getLevel();
        
        Component subtitleComp = Component.text("+" + amount + " Aura XP", NamedTextColor.YELLOW)
            .decoration(TextDecoration.ITALIC, true)
            .decoration(TextDecoration.BOLD, false);
            
        player.showTitle(Title.title(
            Component.empty(),
            subtitleComp
        ));

        if (newLevel > oldLevel) {
            player.sendMessage(Component.text("✨ AURA LEVEL UP! You are now Level " + newLevel + "!", NamedTextColor.LIGHT_PURPLE, TextDecoration.BOLD));
            player.playSound(player.getLocation(), Sound.UI_TOAST_CHALLENGE_COMPLETE, 1.0f, 1.2f);
        }
    }

    public CustomWeaponManager getWeaponManager() {
        return weaponManager;
    }

    public boolean isInDuel(Player player) {
        return activeDuels.containsKey(player.getUniqueId());
    }

    /**
     * Custom items are recognised by a STRING value under the weapon manager's key in the item's
     * persistent data container, not by material. Null items and items without meta never match.
     * isDagger and isWand follow the same pattern.
     */
    private boolean isGreatsword(ItemStack item) {
        if (item == null || !item.hasItemMeta()) return false;
        return item.getItemMeta().getPersistentDataContainer().has(CustomWeaponManager.KEY_GREATSWORD_TIER, PersistentDataType.STRING);
    }

    private boolean isDagger(ItemStack item) {
        if (item == null || !item.hasItemMeta()) return false;
        return item.getItemMeta().getPersistentDataContainer().has(CustomWeaponManager.KEY_DAGGER_TIER, PersistentDataType.STRING);
    }

    private boolean isWand(ItemStack item) {
        if (item == null || !item.hasItemMeta()) return false;
        return item.getItemMeta().getPersistentDataContainer().has(CustomWeaponManager.KEY_WAND_TIER, PersistentDataType.STRING);
    }

    /**
     * Matches first on a material name containing SPEAR, then on a display name that contains
     * "spear" after lowercasing. Null or air never matches, and a plain item without a custom name
     * fails the second test.
     */
    private boolean isSpear(ItemStack item) {
        if (item == null || item.getType().isAir()) return false;
        String matName = item.getType().name();
        if (matName.endsWith("_SPEAR") || matName.contains("SPEAR")) return true;
        if (item.hasItemMeta() && item.getItemMeta().hasDisplayName()) {
            return item.getItemMeta().getDisplayName().toLowerCase().contains("spear");
        }
        return false;
    }

    /**
     * Applies the same two-step test as isSpear with MACE and "mace". Unlike the other weapon
     * checks in this class, it is public.
     */
    public boolean isMace(ItemStack item) {
        if (item == null || item.getType().isAir()) return false;
        String matName = item.getType().name();
        if (matName.endsWith("_MACE") || matName.contains("MACE")) return true;
        if (item.hasItemMeta() && item.getItemMeta().hasDisplayName()) {
            return item.getItemMeta().getDisplayName().toLowerCase().contains("mace");
        }
        return false;
    }

    /**
     * Clears all players' entries from the parry, exhaustion, lockout, cooldown and swing toggle
     * maps at once. Invites, duels and low-health timers are not touched here.
     */
    private void clearParryStateData() {
        parryStanceTimes.clear();
        lastParryClick.clear();
        exhaustionMeters.clear();
        parryLockoutTimes.clear();
        auraCooldowns.clear();
        tridentSwingToggle.clear();
        maceSwingToggle.clear();
    }

    /**
     * Has a side effect. On the first call at or after the stored expiry, it deletes the lockout,
     * tells the player (if online) that parrying is back, and returns false. Example: locked at
     * t=0, a check at t=24999 ms returns true, and a check at t=25000 returns false and sends the
     * message.
     */
    private boolean isParryLockedOut(UUID uuid) {
        if (!parryLockoutTimes.containsKey(uuid)) return false;
        if (System.currentTimeMillis() >= parryLockoutTimes.get(uuid)) {
            parryLockoutTimes.remove(uuid);
            Player p = Bukkit.getPlayer(uuid);
            if (p != null) {
                p.sendMessage(Component.text("🛡️ Defensive stance recovered! You can parry again.", NamedTextColor.GREEN));
                p.playSound(p.getLocation(), Sound.BLOCK_NOTE_BLOCK_CHIME, 0.8f, 1.5f);
            }
            return false;
        }
        return true;
    }

    /**
     * Adds to the meter. On reaching 100 it caps the meter there, starts a 25 s lockout, drops any
     * raised stance, and applies 3 s (60 ticks) of Slowness II and Weakness I. Example: 90 plus 30
     * is 120, which caps to 100 and locks; 40 plus 30 stores 70 and reports "70%".
     */
    private void addExhaustion(Player player, double amount) {
        UUID uuid = player.getUniqueId();
        double current = exhaustionMeters.getOrDefault(uuid, 0.0) + amount;
        if (current >= 100.0) {
            exhaustionMeters.put(uuid, 100.0);
            parryLockoutTimes.put(uuid, System.currentTimeMillis() + 25000L); // 25s lockout
            parryStanceTimes.remove(uuid); // Break stance

            player.showTitle(Title.title(
                Component.text("STANCE BROKEN!", NamedTextColor.RED, TextDecoration.BOLD),
                Component.text("Locked out of parrying for 25s", NamedTextColor.GRAY)
            ));
            player.getWorld().playSound(player.getLocation(), Sound.ITEM_SHIELD_BREAK, 1.0f, 0.6f);
            player.getWorld().playSound(player.getLocation(), Sound.BLOCK_ANVIL_DESTROY, 0.8f, 0.8f);
            player.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, 60, 1));
            player.addPotionEffect(new PotionEffect(PotionEffectType.WEAKNESS, 60, 0));
        } else {
            exhaustionMeters.put(uuid, current);
            // The %.0f format shows the meter as a whole percent.
            player.sendMessage(Component.text("⚠️ Stance Exhaustion: " + String.format("%.0f", current) + "%", NamedTextColor.YELLOW));
        }
    }

    // Visual particle effect for Tridents in water/air
    private void spawnTridentParticleTrail(Player player, Color color) {
        // Each trail helper draws a few aura-coloured dust particles near the player's feet, plus
        // one themed particle. The helpers differ only in dust size, spread and that extra
        // particle, and the trail task calls them every 2 ticks.
        var footLoc = player.getLocation().add(0, 0.1, 0);
        Particle.DustOptions dust = new Particle.DustOptions(color, 1.4f);
        player.getWorld().spawnParticle(Particle.DUST, footLoc, 2, 0.3, 0.05, 0.3, 0.0, dust);
        player.getWorld().spawnParticle(Particle.SPLASH, footLoc, 1, 0.2, 0.05, 0.2, 0.0);
    }

    private void spawnSpearParticleTrail(Player player, Color color) {
        var footLoc = player.getLocation().add(0, 0.1, 0);
        Particle.DustOptions dust = new Particle.DustOptions(color, 1.3f);
        player.getWorld().spawnParticle(Particle.DUST, footLoc, 2, 0.25, 0.05, 0.25, 0.0, dust);
        player.getWorld().spawnParticle(Particle.CRIT, footLoc, 1, 0.2, 0.05, 0.2, 0.02);
    }

    private void spawnMaceParticleTrail(Player player, Color color) {
        var footLoc = player.getLocation().add(0, 0.1, 0);
        Particle.DustOptions dust = new Particle.DustOptions(color, 1.5f);
        player.getWorld().spawnParticle(Particle.DUST, footLoc, 2, 0.3, 0.05, 0.3, 0.0, dust);
        // The BLOCK particle takes the block data of the block at the player's own position.
        player.getWorld().spawnParticle(Particle.BLOCK, footLoc, 1, 0.2, 0.05, 0.2, 0.0, player.getLocation().getBlock().getBlockData());
    }

    private void spawnWandParticleTrail(Player player, Color color) {
        // The wand trail is raised 1.0 above the player's location instead of at the feet, with
        // more vertical spread (0.3).
        var wandLoc = player.getLocation().add(0, 1.0, 0);
        Particle.DustOptions dust = new Particle.DustOptions(color, 1.2f);
        player.getWorld().spawnParticle(Particle.DUST, wandLoc, 2, 0.2, 0.3, 0.2, 0.0, dust);
        player.getWorld().spawnParticle(Particle.WITCH, wandLoc, 1, 0.2, 0.2, 0.2, 0.01);
    }

    private void spawnGreatswordParticleTrail(Player player, Color color) {
        var footLoc = player.getLocation().add(0, 0.1, 0);
        Particle.DustOptions dust = new Particle.DustOptions(color, 1.6f);
        player.getWorld().spawnParticle(Particle.DUST, footLoc, 3, 0.4, 0.05, 0.4, 0.0, dust);
        player.getWorld().spawnParticle(Particle.CRIT, footLoc, 1, 0.3, 0.05, 0.3, 0.02);
    }

    private void spawnDaggerParticleTrail(Player player, Color color) {
        var footLoc = player.getLocation().add(0, 0.1, 0);
        Particle.DustOptions dust = new Particle.DustOptions(color, 1.1f);
        player.getWorld().spawnParticle(Particle.DUST, footLoc, 2, 0.2, 0.05, 0.2, 0.0, dust);
        player.getWorld().spawnParticle(Particle.SWEEP_ATTACK, footLoc, 1, 0.15, 0.05, 0.15, 0.0);
    }

    /**
     * Called on weapon left-clicks and from onCombat for any player attacker. The level 7 check
     * comes before any toggle is read, so lower levels never flip a toggle. There are no wand,
     * greatsword or dagger checks here, so those items fall through to the material-name tests.
     */
    public void renderWeaponSwing(Player player) {
        ItemStack mainHand = player.getInventory().getItemInMainHand();
        AuraProfile profile = new AuraProfile(player);
        if (profile.getLevel() < 7) return;

        UUID uuid = player.getUniqueId();

        if (isSpear(mainHand)) {
            SwordTrailRenderer.renderSpearThrust(player, profile);
        } else if (isMace(mainHand)) {
            // Reads the stored flag and then flips it, so successive mace swings pass false, true,
            // false, and so on. The trident toggle below works the same way.
            boolean isVertical = maceSwingToggle.getOrDefault(uuid, false);
            maceSwingToggle.put(uuid, !isVertical);
            SwordTrailRenderer.renderMaceSwing(player, profile, isVertical);
        } else {
            String matName = mainHand.getType().name();
            if (matName.endsWith("_SWORD")) {
                // A sword swung while standing or walking renders an arc slash; while sneaking or
                // sprinting it renders a stab.
                if (!player.isSneaking() && !player.isSprinting()) {
                    SwordTrailRenderer.renderArcSlash(player, profile);
                } else {
                    SwordTrailRenderer.renderSharpStab(player, profile);
                }
            } else if (matName.endsWith("_AXE")) {
                SwordTrailRenderer.renderAxeHeavyVerticalSlash(player, profile);
            } else if (matName.equals("TRIDENT") || matName.endsWith("_TRIDENT")) {
                boolean isVertical = tridentSwingToggle.getOrDefault(uuid, false);
                tridentSwingToggle.put(uuid, !isVertical);
                SwordTrailRenderer.renderTridentSprintSlash(player, profile, isVertical);
            }
        }
    }

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        // Each join builds a fresh profile to refresh the boss bar and reapply passive buffs.
        Player player = event.getPlayer();
        AuraProfile profile = new AuraProfile(player);
        profile.updateBossBar();
        profile.applyPassiveBuffs();
    }

    @EventHandler
    public void onPlayerRespawn(PlayerRespawnEvent event) {
        // Deferred by 2 ticks so the gauge refill and buffs are applied after the respawn event
        // has finished. The isOnline check covers a player who left in the meantime.
        Bukkit.getScheduler().runTaskLater(this, () -> {
            Player player = event.getPlayer();
            if (player.isOnline()) {
                AuraProfile profile = new AuraProfile(player);
                profile.refillGauge();
                profile.applyPassiveBuffs();
            }
        }, 2L);
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();
        if (isInDuel(player)) {
            DuelSession session = activeDuels.get(player.getUniqueId());
            // Quitting mid-duel forfeits: whichever of p1 and p2 is not the quitter wins, with
            // reason "Combat logged".
            UUID winnerId = player.getUniqueId().equals(session.p1) ? session.p2 : session.p1;
            endDuel(session, winnerId, "Combat logged");
        }
        // Drops the invite addressed to this player and its expiry timer, then cancels any
        // low-health forfeit timer.
        cancelInviteTimeout(player.getUniqueId());
        pendingInvites.remove(player.getUniqueId());
        cancelLowHealthTask(player.getUniqueId());
        
        UUID uuid = player.getUniqueId();
        parryStanceTimes.remove(uuid);
        lastParryClick.remove(uuid);
        exhaustionMeters.remove(uuid);
        parryLockoutTimes.remove(uuid);
        auraCooldowns.remove(uuid);
        tridentSwingToggle.remove(uuid);
        maceSwingToggle.remove(uuid);
        // tridentAura is null when abilities are disabled, hence the check.
        if (tridentAura != null) {
            tridentAura.removeCombo(uuid);
        }
        AuraProfile.removeBossBar(player);
    }

    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        // Matches the open view by its exact title component, colour and bold included, so only
        // the Aura Profile view is locked. Every click in that view is cancelled.
        if (event.getView().title().equals(Component.text("✨ Aura Profile", NamedTextColor.DARK_PURPLE, TextDecoration.BOLD))) {
            event.setCancelled(true);
            if (event.getClick() == ClickType.NUMBER_KEY || event.getClick() == ClickType.SWAP_OFFHAND) {
                event.setCancelled(true);
            }
        }
    }

    @EventHandler
    public void onInventoryDrag(InventoryDragEvent event) {
        // Drags fire as a separate event from clicks, so they are cancelled here as well.
        if (event.getView().title().equals(Component.text("✨ Aura Profile", NamedTextColor.DARK_PURPLE, TextDecoration.BOLD))) {
            event.setCancelled(true);
        }
    }

    @EventHandler
    public void onSwapHandItems(PlayerSwapHandItemsEvent event) {
        // With abilities on, holding a spear turns the swap-hands key into the spear ability. The
        // swap is cancelled at any level, but the ability fires only from level 7.
        if (!configManager.areAbilitiesEnabled()) return;
        Player player = event.getPlayer();
        ItemStack mainHand = player.getInventory().getItemInMainHand();
        
        if (isSpear(mainHand)) {
            event.setCancelled(true);
            AuraProfile profile = new AuraProfile(player);
            if (profile.getLevel() >= 7) {
                triggerSpearAbility(player, profile);
            }
        }
    }

    @EventHandler
    public void onKillEntity(EntityDeathEvent event) {
        Player killer = event.getEntity().getKiller();
        if (killer != null) {
            LivingEntity victim = event.getEntity();
            // Only kills credited to a player count. Hostile is tested first, so a mob matching
            // both groups counts as hostile. Victims in neither group, such as players, give
            // nothing.
            boolean isHostile = victim instanceof Enemy || victim instanceof Monster || victim instanceof Slime || victim instanceof Flying || victim instanceof Boss;
            boolean isPassive = victim instanceof Animals || victim instanceof WaterMob || victim instanceof Ambient;

            if (isHostile) {
                // nextInt excludes its upper bound, so a hostile kill gives 15 to 20 XP.
                int auraXpGained = ThreadLocalRandom.current().nextInt(15, 21);
                addAuraXp(killer, auraXpGained);
                killer.playSound(killer.getLocation(), Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 0.5f, 1.5f);
            } else if (isPassive) {
                // A passive kill gives 0 to 10 XP. A roll of 0 skips addAuraXp and its subtitle,
                // but the quieter pickup sound still plays.
                int auraXpGained = ThreadLocalRandom.current().nextInt(0, 11);
                if (auraXpGained > 0) {
                    addAuraXp(killer, auraXpGained);
                }
                killer.playSound(killer.getLocation(), Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 0.3f, 1.2f);
            }
        }
    }

    /**
     * Because of ignoreCancelled, hits already cancelled when this handler runs add nothing. Any
     * other hit on a living target that is not an armor stand calls addAuraPercent with 2.0,
     * whether the target is a mob or a player.
     */
    @EventHandler(ignoreCancelled = true)
    public void onEntityHitAuraGain(EntityDamageByEntityEvent event) {
        if (!(event.getDamager() instanceof Player player)) return;
        if (!(event.getEntity() instanceof LivingEntity target)) return;
        if (target instanceof ArmorStand) return;

        AuraProfile profile = new AuraProfile(player);
        profile.addAuraPercent(2.0);
    }

    @EventHandler
    public void onPlayerInteractEntity(PlayerInteractEntityEvent event) {
        // A sneaking right-click on another player either sends a challenge or accepts one.
        // Example: A clicks B, which stores B→A and starts a 10 s timer; B then clicks A within 10
        // s, finds A under its own key, and the duel starts.
        if (!configManager.isDuelsEnabled()) return;
        Entity clicked = event.getRightClicked();
        if (!(clicked instanceof Player target)) return;
        Player sender = event.getPlayer();
        if (!sender.isSneaking()) return;
        if (isInDuel(sender) || isInDuel(target)) {
            sender.sendMessage(Component.text("One of you is already in an active duel!", NamedTextColor.RED));
            return;
        }
        UUID senderId = sender.getUniqueId();
        UUID targetId = target.getUniqueId();
        // The clicker was previously challenged by the clicked player, so this click accepts. The
        // clicker's own invite timer is cancelled before the duel starts.
        if (pendingInvites.containsKey(senderId) && pendingInvites.get(senderId).equals(targetId)) {
            cancelInviteTimeout(senderId);
            pendingInvites.remove(senderId);
            startDuel(sender, target);
            return;
        }
        // If the target already holds an invite from anyone, including this sender, the click is
        // ignored silently and no new challenge is sent.
        if (pendingInvites.containsKey(targetId)) return;
        pendingInvites.put(targetId, senderId);
        sender.sendMessage(Component.text("Challenged ", NamedTextColor.YELLOW).append(target.name().color(NamedTextColor.GOLD)).append(Component.text(" to a Knight's Duel!", NamedTextColor.YELLOW)));
        target.sendMessage(Component.text("⚔ ", NamedTextColor.DARK_RED).append(sender.name().color(NamedTextColor.GOLD)).append(Component.text(" has challenged you! ", NamedTextColor.YELLOW)).append(Component.text("Shift-Right-Click to accept (10s).", NamedTextColor.GREEN, TextDecoration.BOLD)));
        // After 200 ticks (10 s), the timer clears both the invite and its own entry in
        // inviteTimeouts.
        BukkitTask task = new BukkitRunnable() {
            @Override
            public void run() {
                pendingInvites.remove(targetId);
                inviteTimeouts.remove(targetId);
            }
        }.runTaskLater(this, 200L);
        inviteTimeouts.put(targetId, task);
    }

    private void startDuel(Player p1, Player p2) {
        DuelSession session = new DuelSession(p1.getUniqueId(), p2.getUniqueId());
        activeDuels.put(p1.getUniqueId(), session);
        activeDuels.put(p2.getUniqueId(), session);
        Scoreboard board = Bukkit.getScoreboardManager().getMainScoreboard();
        // Builds a team name from "d_" plus the first 14 characters of a random UUID string, 16
        // characters in total. The random part gives each concurrent duel its own team.
        String teamName = "d_" + UUID.randomUUID().toString().substring(0, 14);
        Team team = board.registerNewTeam(teamName);
        // Both duelists join a red team. Combined with Glowing below, this gives them an outline
        // in the team colour.
        team.color(NamedTextColor.RED);
        team.addEntry(p1.getName());
        team.addEntry(p2.getName());
        session.teamName = teamName;
        // A duration of -1 is an infinite effect, with ambient and particles off, so it lasts
        // until cleanupPlayer removes it in endDuel.
        p1.addPotionEffect(new PotionEffect(PotionEffectType.GLOWING, -1, 0, false, false));
        p2.addPotionEffect(new PotionEffect(PotionEffectType.GLOWING, -1, 0, false, false));
        Component startMsg = Component.text("⚔ THE DUEL HAS BEGUN! ⚔", NamedTextColor.RED, TextDecoration.BOLD);
        p1.sendMessage(startMsg);
        p2.sendMessage(startMsg);
    }

    /**
     * Tears the duel down in order: forfeit timers, parry state, team, glow, then both activeDuels
     * keys, and only then handles the winner and loser messages. Passing a null winnerId skips the
     * messages and the reward.
     */
    private void endDuel(DuelSession session, UUID winnerId, String reason) {
        Player p1 = Bukkit.getPlayer(session.p1);
        Player p2 = Bukkit.getPlayer(session.p2);

        // Cancels both forfeit timers first, so a pending low-health timer cannot fire for a duel
        // that has already ended.
        cancelLowHealthTask(session.p1);
        cancelLowHealthTask(session.p2);

        // Parry data is reset here only for players who are online; a player who quit has theirs
        // cleared in onPlayerQuit.
        if (p1 != null) resetPlayerParryData(p1.getUniqueId());
        if (p2 != null) resetPlayerParryData(p2.getUniqueId());

        Scoreboard board = Bukkit.getScoreboardManager().getMainScoreboard();
        // getTeam can return null, so the team is unregistered only if it still exists.
        Team team = board.getTeam(session.teamName);
        if (team != null) team.unregister();
        cleanupPlayer(p1);
        cleanupPlayer(p2);
        // Both keys must go, because the session is stored under each participant's UUID.
        activeDuels.remove(session.p1);
        activeDuels.remove(session.p2);

        if (winnerId != null) {
            Player winner = Bukkit.getPlayer(winnerId);
            // The loser is whichever participant is not the winner.
            Player loser = Bukkit.getPlayer(winnerId.equals(session.p1) ? session.p2 : session.p1);

            if (winner != null && winner.isOnline()) {
                winner.sendMessage(Component.text("🏆 You won the duel!", NamedTextColor.GOLD, TextDecoration.BOLD));
                AuraProfile profile = new AuraProfile(winner);
                int oldLevel = profile.getLevel();
                // Records the win and adds 100 XP, then reapplies passive buffs. The level is
                // compared before and after to decide whether to announce a level-up.
                profile.addWinAndXp(100);
                profile.applyPassiveBuffs();
                int newLevel = profile.getLevel();
                winner.sendMessage(Component.text("⚔ +100 Aura XP Earned!", NamedTextColor.AQUA));
                if (newLevel > oldLevel) {
                    winner.sendMessage(Component.text("✨ AURA LEVEL UP! You are now Level " + newLevel + "!", NamedTextColor.LIGHT_PURPLE, TextDecoration.BOLD));
                    winner.playSound(winner.getLocation(), Sound.UI_TOAST_CHALLENGE_COMPLETE, 1.0f, 1.2f);
                }
            }

            if (loser != null && loser.isOnline()) {
                loser.sendMessage(Component.text("💀 Defeated in duel (" + reason + ")", NamedTextColor.RED));
            }
        }
    }

    private void resetPlayerParryData(UUID uuid) {
        parryStanceTimes.remove(uuid);
        lastParryClick.remove(uuid);
        exhaustionMeters.remove(uuid);
        parryLockoutTimes.remove(uuid);
    }

    private void cleanupPlayer(Player player) {
        // Tolerates a null or offline player, so endDuel can pass results from Bukkit.getPlayer
        // directly.
        if (player != null && player.isOnline()) player.removePotionEffect(PotionEffectType.GLOWING);
    }

    @EventHandler
    public void onBlockBreak(BlockBreakEvent event) {
        // Duelists cannot break blocks. onBlockPlace below applies the same rule to placing
        // blocks.
        if (isInDuel(event.getPlayer())) event.setCancelled(true);
    }

    @EventHandler
    public void onBlockPlace(BlockPlaceEvent event) {
        if (isInDuel(event.getPlayer())) event.setCancelled(true);
    }

    /**
     * MONITOR priority reads the final damage after other handlers have changed it, and
     * ignoreCancelled skips hits that were parried or blocked.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onHealthCheck(EntityDamageByEntityEvent event) {
        if (!(event.getEntity() instanceof Player victim)) return;
        if (!isInDuel(victim)) return;
        // Example: at 3.0 health, a final damage of 2.5 leaves 0.5 and starts the timer. A hit
        // that would kill (0 or below), or that leaves more than 1.0, starts nothing.
        double finalHealth = victim.getHealth() - event.getFinalDamage();
        if (finalHealth > 0 && finalHealth <= 1.0) {
            if (!lowHealthTasks.containsKey(victim.getUniqueId())) {
                victim.sendMessage(Component.text("⚠️ Half a heart remaining! Recover within 20s or forfeit!", NamedTextColor.RED));
                BukkitTask task = new BukkitRunnable() {
                    @Override
                    public void run() {
                        // Checks again at expiry. The duel is forfeited only if the victim is
                        // still online, at 1.0 health or less, and still in a duel; it ends as a
                        // win for the other participant.
                        if (victim.isOnline() && victim.getHealth() <= 1.0 && isInDuel(victim)) {
                            DuelSession session = activeDuels.get(victim.getUniqueId());
                            UUID winnerId = victim.getUniqueId().equals(session.p1) ? session.p2 : session.p1;
                            endDuel(session, winnerId, "20s Low Health Timeout");
                        }
                        // Removes its own entry whether or not the duel was forfeited, so a later
                        // low hit can start a new timer.
                        lowHealthTasks.remove(victim.getUniqueId());
                    }
                }.runTaskLater(this, 400L);
                lowHealthTasks.put(victim.getUniqueId(), task);
            }
        }
    }

    @EventHandler
    public void onHealthRegain(EntityRegainHealthEvent event) {
        if (!(event.getEntity() instanceof Player player)) return;
        // Cancels the timer for any player whose health would rise above 1.0. Example: 0.6 plus a
        // 1.0 regain gives 1.6, which cancels. Players without a timer are unaffected.
        if (player.getHealth() + event.getAmount() > 1.0) cancelLowHealthTask(player.getUniqueId());
    }

    private void cancelLowHealthTask(UUID uuid) {
        // remove returns the stored task, so the timer is cancelled and forgotten in one step.
        if (lowHealthTasks.containsKey(uuid)) lowHealthTasks.remove(uuid).cancel();
    }

    // Click interactions for weapon auras and sword parrying
    @EventHandler
    public void onPlayerInteract(PlayerInteractEvent event) {
        // With abilities off, clicks get no aura handling here, and sword right-clicks do not
        // raise a parry stance either.
        if (!configManager.areAbilitiesEnabled()) return;
        Player player = event.getPlayer();
        Action action = event.getAction();
        ItemStack mainHand = player.getInventory().getItemInMainHand();

        // Greatswords, daggers and wands are not handled here
        if (isGreatsword(mainHand)) {
            return;
        } else if (isDagger(mainHand)) {
            return;
        } else if (isWand(mainHand)) {
            return;
        }

        // The remaining branches check, in order: spear, mace, trident material, _AXE, then
        // _SWORD. Any other item does nothing.
        String matName = mainHand.getType().name();
        UUID uuid = player.getUniqueId();

        // Below level 7, a spear does nothing here. A sneaking left-click fires the spear ability
        // and cancels the click. A plain left-click only renders a swing. Right-clicks are left to
        // vanilla.
        if (isSpear(mainHand)) {
            AuraProfile profile = new AuraProfile(player);
            if (profile.getLevel() < 7) {
                return;
            }
            
            if (action == Action.LEFT_CLICK_AIR || action == Action.LEFT_CLICK_BLOCK) {
                if (player.isSneaking()) {
                    triggerSpearAbility(player, profile);
                    event.setCancelled(true);
                    return;
                } else {
                    renderWeaponSwing(player);
                    return;
                }
            }
        } else if (isMace(mainHand)) {
            AuraProfile profile = new AuraProfile(player);
            if (profile.getLevel() < 7) {
                return;
            }
            if (action == Action.LEFT_CLICK_AIR || action == Action.LEFT_CLICK_BLOCK) {
                renderWeaponSwing(player);
                return;
            }
        } else if (matName.equals("TRIDENT") || matName.endsWith("_TRIDENT")) {
            // The three trident aura types use different triggers. A left-click not used by a move
            // falls through to the swing render after the type checks.
            AuraProfile profile = new AuraProfile(player);
            if (profile.getLevel() < 7) return;
            long now = System.currentTimeMillis();
            long lastUse = auraCooldowns.getOrDefault(uuid, 0L);
            AuraProfile.AuraType type = profile.getAuraType();
            if (type == AuraProfile.AuraType.TIDAL_RIPTIDE) {
                if (action == Action.LEFT_CLICK_AIR || action == Action.LEFT_CLICK_BLOCK) {
                    // Slams only while tridentAura reports it is waiting for one. Otherwise the
                    // left-click falls through to a normal swing render.
                    if (tridentAura.isWaitingForSlam(uuid)) {
                        tridentAura.executeTidalRiptideSlam(player, profile);
                        event.setCancelled(true);
                        return;
                    }
                }

                if (action == Action.RIGHT_CLICK_AIR || action == Action.RIGHT_CLICK_BLOCK) {
                    // PlayerInteractEvent fires once for each hand. Off-hand right-clicks are
                    // cancelled and ignored, so the move can fire only from the main hand and the
                    // off-hand use does nothing.
                    if (event.getHand() != EquipmentSlot.HAND) {
                        event.setCancelled(true);
                        return;
                    }
                    // The cooldown is checked before the gauge, so a click during cooldown spends
                    // no gauge. Every failure cancels the event.
                    if (now - lastUse < 4000L) {
                        player.sendMessage(Component.text("⏳ Tidal Riptide on cooldown!", NamedTextColor.RED));
                        event.setCancelled(true);
                        return;
                    }
                    if (!profile.consumeGauge(0.50f)) {
                        player.sendMessage(Component.text("❌ Aura Gauge empty!", NamedTextColor.RED));
                        event.setCancelled(true);
                        return;
                    }
                    // The cooldown is stamped only after consumeGauge succeeds, so a click with an
                    // empty gauge does not restart it.
                    auraCooldowns.put(uuid, now);
                    tridentAura.executeTidalRiptideLaunch(player, profile);
                    event.setCancelled(true);
                    return;
                }
            } else if (type == AuraProfile.AuraType.SCYLLAS_SURGE) {
                if (action == Action.RIGHT_CLICK_AIR || action == Action.RIGHT_CLICK_BLOCK) {
                    if (player.isSneaking()) {
                        if (event.getHand() != EquipmentSlot.HAND) {
                            event.setCancelled(true);
                            return;
                        }
                        // Scylla's Surge needs a sneaking right-click from the main hand and uses
                        // a 3000 ms cooldown, following the same cooldown-then-gauge order.
                        if (now - lastUse < 3000L) {
                            player.sendMessage(Component.text("⏳ Scylla's Surge on cooldown!", NamedTextColor.RED));
                            event.setCancelled(true);
                            return;
                        }
                        if (!profile.consumeGauge(0.50f)) {
                            player.sendMessage(Component.text("❌ Aura Gauge empty!", NamedTextColor.RED));
                            event.setCancelled(true);
                            return;
                        }
                        auraCooldowns.put(uuid, now);
                        tridentAura.executeScyllasSurge(player, profile);
                        event.setCancelled(true);
                        return;
                    }
                }
            } else if (type == AuraProfile.AuraType.ABYSSAL_JAVELIN) {
                if (action == Action.LEFT_CLICK_AIR || action == Action.LEFT_CLICK_BLOCK) {
                    if (player.isSneaking()) {
                        // Abyssal Javelin needs a sneaking left-click and uses a 2500 ms cooldown.
                        // There is no hand check in this branch.
                        if (now - lastUse < 2500L) {
                            player.sendMessage(Component.text("⏳ Abyssal Javelin on cooldown!", NamedTextColor.RED));
                            event.setCancelled(true);
                            return;
                        }
                        if (!profile.consumeGauge(0.50f)) {
                            player.sendMessage(Component.text("❌ Aura Gauge empty!", NamedTextColor.RED));
                            event.setCancelled(true);
                            return;
                        }
                        auraCooldowns.put(uuid, now);
                        tridentAura.executeAbyssalJavelin(player, profile);
                        event.setCancelled(true);
                        return;
                    }
                }
            }
            if (action == Action.LEFT_CLICK_AIR || action == Action.LEFT_CLICK_BLOCK) {
                renderWeaponSwing(player);
                return;
            }
        } else if (matName.endsWith("_AXE")) {
            AuraProfile profile = new AuraProfile(player);
            if (profile.getLevel() >= 7) {
                long now = System.currentTimeMillis();
                long lastUse = auraCooldowns.getOrDefault(uuid, 0L);
                if (action == Action.LEFT_CLICK_AIR || action == Action.LEFT_CLICK_BLOCK) {
                    // Short-circuit evaluation calls consumeGauge only after the type and 2500 ms
                    // cooldown checks pass. If any check fails, the left-click silently renders a
                    // normal swing instead.
                    if (profile.getAuraType() == AuraProfile.AuraType.HEAVY_PIN && now - lastUse >= 2500L && profile.consumeGauge(0.50f)) {
                        auraCooldowns.put(uuid, now);
                        axeAura.executeHeavyPinProjectile(player, profile);
                        return;
                    }
                    renderWeaponSwing(player);
                    return;
                } else if (action == Action.RIGHT_CLICK_AIR || action == Action.RIGHT_CLICK_BLOCK) {
                    if (player.isSneaking()) {
                        // Spinning Execution and Trench Runner share activateAxeAuraPower and a
                        // 3000 ms cooldown, both triggered by a sneaking main-hand right-click.
                        if (profile.getAuraType() == AuraProfile.AuraType.SPINNING_EXECUTION || profile.getAuraType() == AuraProfile.AuraType.TRENCH_RUNNER) {
                            if (event.getHand() != EquipmentSlot.HAND) {
                                event.setCancelled(true);
                                return;
                            }
                            if (now - lastUse < 3000L) {
                                player.sendMessage(Component.text("⏳ Axe Aura on cooldown!", NamedTextColor.RED));
                                event.setCancelled(true);
                                return;
                            }
                            if (!profile.consumeGauge(0.50f)) {
                                player.sendMessage(Component.text("❌ Aura Gauge empty!", NamedTextColor.RED));
                                event.setCancelled(true);
                                return;
                            }
                            auraCooldowns.put(uuid, now);
                            axeAura.activateAxeAuraPower(player, profile);
                            event.setCancelled(true);
                            return;
                        }
                    }
                }
            }
        } else if (matName.endsWith("_SWORD")) {
            // Left or right click with a Sword
            if (action == Action.LEFT_CLICK_AIR || action == Action.LEFT_CLICK_BLOCK) {
                AuraProfile profile = new AuraProfile(player);
                // With AURA_SLASH, a left-click fires the sword power when 2000 ms have passed and
                // the gauge allows. If either check fails, the click falls through to the level-7
                // swing render.
                if (profile.getLevel() >= 7 && profile.getAuraType() == AuraProfile.AuraType.AURA_SLASH) {
                    long now = System.currentTimeMillis();
                    long lastUse = auraCooldowns.getOrDefault(uuid, 0L);
                    if (now - lastUse >= 2000L && profile.consumeGauge(0.50f)) {
                        auraCooldowns.put(uuid, now);
                        swordAura.activateSwordAuraPower(player, profile);
                        return;
                    }
                }
                if (profile.getLevel() >= 7) {
                    renderWeaponSwing(player);
                }
            } else if (action == Action.RIGHT_CLICK_AIR || action == Action.RIGHT_CLICK_BLOCK) {
                // For a sneaking player at level 7 or more, a right-click never reaches the parry
                // code. Only RAGE_BURST and AURA_BURST activate here, AURA_SLASH gets a tip, and
                // any other type does nothing. Players who are not sneaking, or are below level 7,
                // go on to the parry stance.
                if (player.isSneaking()) {
                    AuraProfile profile = new AuraProfile(player);
                    if (profile.getLevel() >= 7) {
                        // Off-hand right-clicks end here without cancelling the event.
                        if (event.getHand() != EquipmentSlot.HAND) return;
                        AuraProfile.AuraType type = profile.getAuraType();
                        if (type == AuraProfile.AuraType.RAGE_BURST || type == AuraProfile.AuraType.AURA_BURST || type == AuraProfile.AuraType.AURA_SLASH) {
                            if (type == AuraProfile.AuraType.AURA_SLASH) {
                                player.sendMessage(Component.text("💡 Tip: Left-click with your sword to trigger Samurai Slash!", NamedTextColor.YELLOW));
                                return;
                            }
                            long now = System.currentTimeMillis();
                            long lastUse = auraCooldowns.getOrDefault(uuid, 0L);
                            if (now - lastUse < 2000L) {
                                // Shows the remaining cooldown to one decimal. Example: 1200 ms
                                // since the last use gives (2000 − 1200) / 1000 = 0.8, shown as
                                // "0.8s".
                                player.sendMessage(Component.text("⏳ Aura move on cooldown! (" + String.format("%.1f", (2000L - (now - lastUse)) / 1000.0) + "s)", NamedTextColor.RED));
                                return;
                            }
                            if (!profile.consumeGauge(0.50f)) {
                                player.sendMessage(Component.text("❌ Aura Gauge empty!", NamedTextColor.RED));
                                return;
                            }
                            auraCooldowns.put(uuid, now);
                            swordAura.activateSwordAuraPower(player, profile);
                            return;
                        }
                        return;
                    }
                }

                // Vanilla block style stance blocking swords
                if (isParryLockedOut(uuid)) {
                    player.sendMessage(Component.text("🚫 Stance exhausted! You cannot parry yet.", NamedTextColor.RED));
                    player.playSound(player.getLocation(), Sound.ENTITY_VILLAGER_NO, 0.6f, 1.0f);
                } else {
                    long now = System.currentTimeMillis();
                    // Accepts at most one click per 50 ms. Each accepted click moves the stance
                    // start to now, which restarts the 300 ms perfect-parry window graded in
                    // onCombat.
                    if (!lastParryClick.containsKey(uuid) || (now - lastParryClick.get(uuid)) >= 50L) { // Debounce right-click clicks
                        lastParryClick.put(uuid, now);
                        parryStanceTimes.put(uuid, now);
                        // Applies a one-tick Slowness at amplifier 255, with ambient, particles
                        // and icon all off, alongside an armour sound as stance feedback.
                        player.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, 1, 255, false, false, false));
                        player.playSound(player.getLocation(), Sound.ITEM_ARMOR_EQUIP_IRON, 0.6f, 1.8f);
                    }
                }
            }
        }
    }

    /**
     * Shares the single aura cooldown. It checks 2500 ms first, then the gauge, and stamps the
     * cooldown only when both pass.
     */
    private void triggerSpearAbility(Player player, AuraProfile profile) {
        UUID uuid = player.getUniqueId();
        long now = System.currentTimeMillis();
        long lastUse = auraCooldowns.getOrDefault(uuid, 0L);
        if (now - lastUse < 2500L) {
            player.sendMessage(Component.text("⏳ Spear Aura on cooldown!", NamedTextColor.RED));
            return;
        }
        if (!profile.consumeGauge(0.50f)) {
            player.sendMessage(Component.text("❌ Aura Gauge empty!", NamedTextColor.RED));
            return;
        }
        auraCooldowns.put(uuid, now);
        activateSpearAuraPower(player, profile);
    }

    /**
     * Dispatches on the current aura type. Types other than the three listed fall into the empty
     * default.
     */
    private void activateSpearAuraPower(Player player, AuraProfile profile) {
        var type = profile.getAuraType();
        switch (type) {
            case SKYSTRIKE_VAULT -> spearAbilities.executeSkystrikeVault(player, profile);
            case PHALANX_SHOCKWAVE -> spearAbilities.executePhalanxShockwave(player, profile);
            case GUNGNIRS_CHARGE -> spearAbilities.executeGungnirsCharge(player, profile);
            default -> { }
        }
    }

    /**
     * Renders a swing trail for every player attacker, even for hits that this method then
     * cancels.
     */
    @EventHandler
    public void onCombat(EntityDamageByEntityEvent event) {
        if (event.getDamager() instanceof Player attacker) {
            renderWeaponSwing(attacker);
        }

        if (!(event.getEntity() instanceof Player defender)) return;
        if (!(event.getDamager() instanceof LivingEntity damager)) return;
        UUID defenderId = defender.getUniqueId();

        // Block combat between a duelist and a player outside that duel state
        if (damager instanceof Player attacker) {
            if (isInDuel(defender) || isInDuel(attacker)) {
                // Compares DuelSession references. For a duelist and an outsider, the outsider's
                // lookup returns null, which never equals a session, so the hit is cancelled. Two
                // players who are both outside duels skip this check entirely.
                if (activeDuels.get(defenderId) == activeDuels.get(attacker.getUniqueId())) {
                    // Both in the same duel, allow combat
                } else {
                    event.setCancelled(true);
                    return;
                }
            }
        }

        // A hit from any living entity, not only a player, is graded against a raised stance.
        // While the defender is locked out, the stance entry is left untouched.
        if (parryStanceTimes.containsKey(defenderId)) {
            if (!isParryLockedOut(defenderId)) {
                // Example: a stance raised at t and a hit at t+250 ms is a perfect parry; a hit at
                // t+600 is imperfect; a hit at t+1500 just drops the stance and takes full damage.
                long duration = System.currentTimeMillis() - parryStanceTimes.get(defenderId);
                
                if (duration <= 300L) {
                    // Perfect Parry (Anvil + Sword Clash) negate 100% & add 10% exhaustion
                    event.setCancelled(true);
                    parryStanceTimes.remove(defenderId);
                    
                    var loc = defender.getLocation().add(0, 1.0, 0);
                    defender.getWorld().playSound(loc, Sound.ITEM_SHIELD_BLOCK, 1.0f, 1.8f);
                    defender.getWorld().playSound(loc, Sound.BLOCK_ANVIL_PLACE, 0.6f, 1.5f);
                    defender.getWorld().spawnParticle(Particle.CRIT, loc, 20, 0.3, 0.3, 0.3, 0.15);
                    
                    if (damager instanceof Player attacker) {
                        // Pushes the attacker along the direction from defender to attacker,
                        // scaled to 0.5, then replaces the vertical part with a 0.2 lift.
                        Vector push = attacker.getLocation().toVector().subtract(defender.getLocation().toVector()).normalize().multiply(0.5);
                        push.setY(0.2);
                        attacker.setVelocity(push);
                        attacker.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, 30, 1));
                        attacker.sendMessage(Component.text("⚔️ PARRIED! Your attack was deflected!", NamedTextColor.RED));
                    }
                    
                    defender.sendMessage(Component.text("🛡️ PERFECT PARRY! Negated 100% Damage (+10% Exhaustion)", NamedTextColor.GREEN, TextDecoration.BOLD));
                    addExhaustion(defender, 10.0);
                    // Returning here skips the aura hit particles below, because the hit was fully
                    // negated.
                    return;
                } else if (duration <= 1000L) {
                    // Imperfect Parry (Shield Thud) halves damage & add 30% exhaustion
                    event.setDamage(event.getDamage() * 0.50);
                    parryStanceTimes.remove(defenderId);
                    
                    defender.getWorld().playSound(defender.getLocation(), Sound.ITEM_SHIELD_BLOCK, 0.8f, 1.0f);
                    defender.sendMessage(Component.text("🛡️ IMPERFECT PARRY! Blocked 50% Damage (+30% Exhaustion)", NamedTextColor.YELLOW));
                    addExhaustion(defender, 30.0);
                } else {
                    // Outside 1.0s window, just expire stance
                    parryStanceTimes.remove(defenderId);
                }
            }
        }

        // A level-7 player attacker leaves aura-coloured dust on the defending player at chest
        // height.
        if (damager instanceof Player attacker) {
            AuraProfile profile = new AuraProfile(attacker);
            if (profile.getLevel() >= 7) {
                Particle.DustOptions dust = new Particle.DustOptions(profile.getAuraColor(), 1.2f);
                defender.getWorld().spawnParticle(Particle.DUST, defender.getLocation().add(0, 1.0, 0), 20, 0.3, 0.5, 0.3, dust);
            }
        }
    }

    @EventHandler
    public void onItemSwitch(PlayerItemHeldEvent event) {
        // Changing the hotbar slot drops any raised stance, so the parry window cannot carry over
        // to another item.
        parryStanceTimes.remove(event.getPlayer().getUniqueId());
    }

    @EventHandler
    public void onDropItem(PlayerDropItemEvent event) {
        // Dropping an item clears the stance in the same way.
        parryStanceTimes.remove(event.getPlayer().getUniqueId());
    }

    @EventHandler
    public void onPlayerDeath(PlayerDeathEvent event) {
        Player victim = event.getEntity();
        // Every player death resets stance, debounce, exhaustion and lockout, duel or not.
        // Cooldowns and swing toggles are kept.
        resetPlayerParryData(victim.getUniqueId());
        if (isInDuel(victim)) {
            DuelSession session = activeDuels.get(victim.getUniqueId());
            UUID winnerId = victim.getUniqueId().equals(session.p1) ? session.p2 : session.p1;
            // A duelist's death gives the win to the other participant, with reason "Killed in
            // action".
            endDuel(session, winnerId, "Killed in action");
        }
    }

    private void cancelInviteTimeout(UUID uuid) {
        // Removes and cancels the invitee's expiry timer in one step; a player with no timer is
        // skipped.
        if (inviteTimeouts.containsKey(uuid)) inviteTimeouts.remove(uuid).cancel();
    }

    /**
     * Like the other ability getters below, this returns null when abilities are disabled in the
     * config.
     */
    public AuraBow getAuraBow() {
        return auraBow;
    }

    public CrossbowAura getCrossbowAura() {
        return crossbowAura;
    }

    public MageAuraListener getMageAuraListener() {
        return mageAuraListener;
    }

    public WarlockAuraListener getWarlockAuraListener() {
        return warlockAuraListener;
    }

    public ElementalistAuraListener getElementalistAuraListener() {
        return elementalistAuraListener;
    }

    public DaggerAuraListener getDaggerAuraListener() {
        return daggerAuraListener;
    }

    public GreatswordAuraListener getGreatswordAuraListener() {
        return greatswordAuraListener;
    }
}
