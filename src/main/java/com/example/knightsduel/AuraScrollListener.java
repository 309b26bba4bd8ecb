/*
 * Registers two crafted paper scrolls and handles their use. Right-clicking the gold-named max
 * scroll sets the aura level to 10, and the aqua-named random scroll assigns a random aura type
 * other than NONE; each use consumes one scroll. A scroll is recognised only by its material and
 * its exact display name, which the recipes and the advancement reward build the same way. Recipes
 * are registered from the constructor, and earning the iron tools advancement gives the player a
 * random scroll. Each effect works through a new AuraProfile, so AuraProfile.initKeys must already
 * have run.
 */
package com.example.knightsduel;

import java.util.Random;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerAdvancementDoneEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.ShapedRecipe;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.Plugin;

public class AuraScrollListener implements Listener {

    private final Plugin plugin;
    private final NamespacedKey maxScrollKey;
    private final NamespacedKey randomScrollKey;
    private final Random random = new Random();

    public AuraScrollListener(Plugin plugin) {
        this.plugin = plugin;
        this.maxScrollKey = new NamespacedKey(plugin, "aura_max_scroll");
        this.randomScrollKey = new NamespacedKey(plugin, "aura_random_scroll");
        registerRecipes();
    }

    public void registerRecipes() {
        // --- Max Scroll Recipe (6 Iron + 3 Paper) ---
        ItemStack maxScroll = new ItemStack(Material.PAPER);
        ItemMeta maxMeta = maxScroll.getItemMeta();
        if (maxMeta != null) {
            maxMeta.setDisplayName(ChatColor.GOLD.toString() + ChatColor.BOLD + "Aura Max Scroll");
            maxScroll.setItemMeta(maxMeta);
        }

        ShapedRecipe maxRecipe = new ShapedRecipe(maxScrollKey, maxScroll);
        // Two rows of iron ingots above one row of paper.
        maxRecipe.shape("DDD", "DDD", "PPP");
        maxRecipe.setIngredient('D', Material.IRON_INGOT);
        maxRecipe.setIngredient('P', Material.PAPER);
        // Clearing any recipe already under this key before adding keeps one registration per key
        // if the constructor runs more than once.
        plugin.getServer().removeRecipe(maxScrollKey);
        plugin.getServer().addRecipe(maxRecipe);

        // --- Random Scroll Recipe (8 Lapis + 1 Paper) ---
        ItemStack randomScroll = new ItemStack(Material.PAPER);
        ItemMeta randomMeta = randomScroll.getItemMeta();
        if (randomMeta != null) {
            randomMeta.setDisplayName(ChatColor.AQUA.toString() + ChatColor.BOLD + "Random Aura Scroll");
            randomScroll.setItemMeta(randomMeta);
        }

        ShapedRecipe randomRecipe = new ShapedRecipe(randomScrollKey, randomScroll);
        // Paper in the centre, surrounded by eight lapis.
        randomRecipe.shape("###", "#P#", "###");
        randomRecipe.setIngredient('#', Material.LAPIS_LAZULI);
        randomRecipe.setIngredient('P', Material.PAPER);
        plugin.getServer().removeRecipe(randomScrollKey);
        plugin.getServer().addRecipe(randomRecipe);
    }

    @EventHandler
    public void onPlayerInteract(PlayerInteractEvent event) {
        // Only right-clicks count; left-clicks and physical actions pass through untouched.
        if (event.getAction() != Action.RIGHT_CLICK_AIR && event.getAction() != Action.RIGHT_CLICK_BLOCK) return;

        ItemStack item = event.getItem();
        // The cheap checks on material and meta come first, so most interactions return before a
        // profile is built.
        if (item == null || item.getType() != Material.PAPER || !item.hasItemMeta()) return;

        ItemMeta meta = item.getItemMeta();
        if (meta == null || !meta.hasDisplayName()) return;

        Player player = event.getPlayer();
        String displayName = meta.getDisplayName();

        // Load the player's AuraProfile
        AuraProfile profile = new AuraProfile(player);

        // The name must equal the one built in registerRecipes, colour codes included, so any
        // change to that name must be made in all three places.
        if (displayName.equals(ChatColor.GOLD.toString() + ChatColor.BOLD + "Aura Max Scroll")) {
            // Cancelling stops the click's normal action on the block or item.
            event.setCancelled(true);
            profile.setLevel(10);
            // Takes one from the held stack, so a stack of 1 drops to 0.
            item.setAmount(item.getAmount() - 1);
            player.sendMessage(ChatColor.GOLD + "Your Aura level has been maximized to 10!");
            player.playSound(player.getLocation(), Sound.UI_TOAST_CHALLENGE_COMPLETE, 1f, 1f);
        } else if (displayName.equals(ChatColor.AQUA.toString() + ChatColor.BOLD + "Random Aura Scroll")) {
            event.setCancelled(true);

            AuraProfile.AuraType[] types = AuraProfile.AuraType.values();
            // The index runs from 1 to length-1, which skips NONE at index 0. With 31 constants,
            // nextInt(30) gives 0–29, shifted to 1–30. The current type can be drawn again.
            AuraProfile.AuraType randomType = types[1 + random.nextInt(types.length - 1)]; // any type but NONE

            profile.setAuraType(randomType);
            item.setAmount(item.getAmount() - 1);
            player.sendMessage(Component.text("Your Aura type has shifted to: ", NamedTextColor.AQUA)
                    .append(randomType.getDisplayName()));
            player.playSound(player.getLocation(), Sound.BLOCK_ENCHANTMENT_TABLE_USE, 1f, 1f);
            // Thirty enchant particles spread around a point one block above the player's feet.
            player.getWorld().spawnParticle(Particle.ENCHANT, player.getLocation().add(0, 1, 0), 30, 0.5, 0.5, 0.5, 0.1);
        }
    }

    @EventHandler
    public void onAdvancementDone(PlayerAdvancementDoneEvent event) {
        // Only the key's path is compared, not its namespace.
        String advancementKey = event.getAdvancement().getKey().getKey();
        if (advancementKey.equals("story/iron_tools")) {
            Player player = event.getPlayer();
            ItemStack randomScroll = new ItemStack(Material.PAPER);
            ItemMeta randomMeta = randomScroll.getItemMeta();
            if (randomMeta != null) {
                // The name is built the same way as the crafted random scroll, so onPlayerInteract
                // accepts this reward too.
                randomMeta.setDisplayName(ChatColor.AQUA.toString() + ChatColor.BOLD + "Random Aura Scroll");
                randomScroll.setItemMeta(randomMeta);
            }
            player.getInventory().addItem(randomScroll);
            player.sendMessage(ChatColor.AQUA + "You received a Random Aura Scroll for earning the Iron Pickaxe achievement!");
        }
    }
}
