// Stand-in for Paper (not the real Paper API): an online player: hands, sneaking, messages, titles, boss bars, windows and recipes, printed as text.
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.bossbar.BossBar;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import net.kyori.adventure.title.Title;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.Sound;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.PlayerInventory;

public class Player extends LivingEntity implements CommandSender {
    private final PlayerInventory inventory = new PlayerInventory();
    private final List<String> seen = new ArrayList<>();
    private final List<BossBar> bossBars = new ArrayList<>();
    private final Set<NamespacedKey> discoveredRecipes = new LinkedHashSet<>();
    private boolean sneaking, sprinting, online = true;
    private InventoryView openWindow;

    /** The server hands a player who joins again the UUID they had. */
    public Player(Location location, String name, UUID uuid) { super(location, name, 0.6, 1.8, uuid); }

    public PlayerInventory getInventory() { return inventory; }
    public boolean isSneaking() { return sneaking; }
    public void setSneaking(boolean sneaking) { this.sneaking = sneaking; }
    public boolean isSprinting() { return sprinting; }
    public void setSprinting(boolean sprinting) { this.sprinting = sprinting; }
    public boolean isOnline() { return online; }

    /** Called by the server when the player leaves. */
    public void disconnect() { online = false; remove(); }

    /** Called by the server on respawn: full health, no effects, at the spawn point. */
    public void respawn(Location spawn) {
        dead = false;
        health = MAX_HEALTH;
        getActivePotionEffects().forEach(e -> removePotionEffect(e.getType()));
        teleport(spawn);
    }

    @Override
    public void sendMessage(String message) { show(ChatColor.stripColor(message)); }

    @Override
    public void sendMessage(Component message) { show(plain(message)); }

    @Override
    public void showTitle(Title title) { show("title: " + plain(title.title()) + " | " + plain(title.subtitle())); }

    @Override
    public void showBossBar(BossBar bar) {
        bossBars.add(bar);
        show("boss bar: " + plain(bar.name()));
    }

    @Override
    public void hideBossBar(BossBar bar) { bossBars.remove(bar); }

    public List<BossBar> activeBossBars() { return new ArrayList<>(bossBars); }

    /**
     * Plays to the whole world here, while Paper plays it only to this player.
     */
    public void playSound(Location location, Sound sound, float volume, float pitch) { getWorld().playSound(location, sound, volume, pitch); }

    public boolean discoverRecipe(NamespacedKey recipe) { return discoveredRecipes.add(recipe); }
    public Set<NamespacedKey> getDiscoveredRecipes() { return new LinkedHashSet<>(discoveredRecipes); }

    public InventoryView openInventory(Inventory inventory) {
        openWindow = new InventoryView(inventory, this);
        show("opened window: " + plain(inventory.title()));
        return openWindow;
    }

    /** The open window, or the player's own inventory when none is open. */
    public InventoryView getOpenInventory() { return openWindow != null ? openWindow : new InventoryView(inventory, this); }

    /** Everything this player was shown: chat, titles, boss bars, windows. */
    public List<String> seen() { return new ArrayList<>(seen); }

    private void show(String text) {
        seen.add(text);
        Bukkit.getServer().log("[" + name + "] " + text);
    }

    private static String plain(Component component) { return PlainTextComponentSerializer.plainText().serialize(component); }
}
