/*
 * Serves /aura, /aurastats and /auracolor from one executor. Each call builds a fresh AuraProfile
 * from the player, and the command name then picks the handler. The handler shows level, XP,
 * gauge, type and wins in a nine-slot window or as chat lines, or it stores a new aura colour.
 * Both displays compute XP progress and gauge percent the same way, so a change to one should be
 * mirrored in the other. Tab completion offers colour names only for the first argument of
 * /auracolor.
 */
package com.example.knightsduel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.Material;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Handles /aura, /aurastats and /auracolor.
 */
public class AuraCommand implements CommandExecutor, TabCompleter {

    private final KnightsDuelPlugin plugin;

    public AuraCommand(KnightsDuelPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Console and command blocks get a plain message; returning true stops Bukkit from also
        // printing the usage text.
        if (!(sender instanceof Player player)) {
            sender.sendMessage("This command can only be used by players.");
            return true;
        }
        AuraProfile profile = new AuraProfile(player);

        // Switching on the registered name rather than the label sends every alias to the same
        // case; returning false for an unknown name makes Bukkit print that command's usage.
        switch (command.getName().toLowerCase()) {
            case "aura" -> openProfileWindow(player, profile);
            case "aurastats" -> sendStats(player, profile);
            case "auracolor" -> setColor(player, profile, args);
            default -> {
                return false;
            }
        }
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        List<String> matches = new ArrayList<>();
        // Only the first argument of /auracolor is completed; any other command or position gets
        // an empty list.
        if (command.getName().equalsIgnoreCase("auracolor") && args.length == 1) {
            String typed = args[0].toLowerCase();
            for (String name : NamedTextColor.NAMES.keys()) {
                if (name.startsWith(typed)) matches.add(name);
            }
            // The keys come in no promised order, so they are sorted; typing "DA" becomes "da" and
            // gives the six dark_ names alphabetically.
            Collections.sort(matches);
        }
        return matches;
    }

    // --- /aura: read-only profile window ---
    private void openProfileWindow(Player player, AuraProfile profile) {
        // Nine slots make one row with no holder; the four stats sit in the odd slots 1, 3, 5 and
        // 7.
        Inventory window = Bukkit.createInventory(null, 9,
                Component.text("✨ Aura Profile", NamedTextColor.DARK_PURPLE, TextDecoration.BOLD));

        // The XP target is level times 200, so level 3 with 450 XP reads "XP: 450 / 600".
        window.setItem(1, createItem(Material.EXPERIENCE_BOTTLE,
                Component.text("Aura Level " + profile.getLevel(), NamedTextColor.GOLD),
                Component.text("XP: " + profile.getXp() + " / " + profile.getLevel() * 200, NamedTextColor.GRAY)));
        // The gauge is taken as a fraction: 0.456 becomes Math.round(45.6) = 46, shown as "46%".
        window.setItem(3, createItem(Material.BLAZE_POWDER,
                Component.text("Aura Gauge", NamedTextColor.AQUA),
                Component.text(Math.round(profile.getGauge() * 100) + "%", NamedTextColor.WHITE)));
        window.setItem(5, createItem(Material.NETHER_STAR,
                Component.text("Aura Type", NamedTextColor.LIGHT_PURPLE),
                profile.getAuraType().getDisplayName()));
        window.setItem(7, createItem(Material.GOLDEN_SWORD,
                Component.text("Duel Wins", NamedTextColor.YELLOW),
                Component.text(String.valueOf(profile.getWins()), NamedTextColor.WHITE)));

        player.openInventory(window);
    }

    private ItemStack createItem(Material material, Component name, Component lore) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            // Item names and lore render in italics unless italic is turned off explicitly, so it
            // is cleared here and bold is forced on.
            meta.displayName(name.decoration(TextDecoration.ITALIC, false).decoration(TextDecoration.BOLD, true));
            meta.lore(List.of(lore.decoration(TextDecoration.ITALIC, false)));
            item.setItemMeta(meta);
        }
        return item;
    }

    // --- /aurastats: the same figures in chat ---
    private void sendStats(Player player, AuraProfile profile) {
        player.sendMessage(Component.text("✨ Aura Stats", NamedTextColor.DARK_PURPLE, TextDecoration.BOLD));
        player.sendMessage(statLine("Level: ", Component.text(profile.getLevel(), NamedTextColor.WHITE)));
        player.sendMessage(statLine("XP: ", Component.text(profile.getXp() + " / " + profile.getLevel() * 200, NamedTextColor.WHITE)));
        player.sendMessage(statLine("Aura Gauge: ", Component.text(Math.round(profile.getGauge() * 100) + "%", NamedTextColor.WHITE)));
        player.sendMessage(statLine("Aura Type: ", profile.getAuraType().getDisplayName()));
        player.sendMessage(statLine("Duel Wins: ", Component.text(profile.getWins(), NamedTextColor.WHITE)));
    }

    private Component statLine(String label, Component value) {
        return Component.text(label, NamedTextColor.GRAY).append(value);
    }

    // --- /auracolor <colour> ---
    private void setColor(Player player, AuraProfile profile, String[] args) {
        // A missing argument or a name not in NAMES both leave color null and end in the usage
        // message; lowercasing lets "Red" match.
        NamedTextColor color = args.length > 0 ? NamedTextColor.NAMES.value(args[0].toLowerCase()) : null;
        if (color == null) {
            player.sendMessage(Component.text("Usage: /auracolor <colour>", NamedTextColor.RED));
            return;
        }
        profile.setAuraColor(Color.fromRGB(color.red(), color.green(), color.blue()));
        // The canonical key is echoed, so input "GOLD" is shown as "gold", drawn in that colour.
        player.sendMessage(Component.text("✨ Aura colour set to " + NamedTextColor.NAMES.key(color) + "!", color, TextDecoration.BOLD));
    }
}
