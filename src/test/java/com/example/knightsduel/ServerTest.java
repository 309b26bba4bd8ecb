package com.example.knightsduel;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

import standin.Server;

/**
 * Starts the stand-in server with the plugin loaded from plugin.yml, as the console does.
 * Players join at (0.5, 64, 0.5) facing +Z.
 */
abstract class ServerTest {

    @TempDir
    Path dir;
    Server server;
    KnightsDuelPlugin plugin;

    @BeforeEach
    void startServer() throws IOException {
        start(null);
    }

    /** (Re)starts the server; a config, when given, is written before the plugin is enabled. */
    void start(String configYaml) throws IOException {
        if (configYaml != null) {
            Path config = dir.resolve("plugins/KnightsDuel/config.yml");
            Files.createDirectories(config.getParent());
            Files.writeString(config, configYaml);
        }
        server = new Server(dir.toFile(), new PrintStream(OutputStream.nullOutputStream()));
        plugin = (KnightsDuelPlugin) server.loadPlugin(getClass().getClassLoader());
    }

    /** A player at aura level 10 with the given aura type, holding the item. */
    Player knight(String name, AuraProfile.AuraType type, ItemStack held) {
        Player player = server.join(name);
        AuraProfile profile = new AuraProfile(player);
        profile.setLevel(10);
        profile.setAuraType(type);
        player.getInventory().setItemInMainHand(held);
        return player;
    }

    Player knight(String name, AuraProfile.AuraType type, Material held) {
        return knight(name, type, new ItemStack(held));
    }

    /** A zombie the given distance in front of a player who just joined. */
    LivingEntity zombieAhead(double distance) {
        return server.spawnMob("zombie", "zombie", new Location(server.getWorld(), 0.5, 64, 0.5 + distance));
    }

    /** An item of the type with a display name, such as a stick named "Knight Spear". */
    static ItemStack named(Material type, String name) {
        ItemStack item = new ItemStack(type);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName(name);
        item.setItemMeta(meta);
        return item;
    }

    static boolean saw(Player player, String text) {
        return player.seen().stream().anyMatch(line -> line.contains(text));
    }

    static float gauge(Player player) {
        return new AuraProfile(player).getGauge();
    }
}
