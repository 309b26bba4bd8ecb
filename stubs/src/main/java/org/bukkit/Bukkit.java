// Stand-in for Paper (not the real Paper API): static access to the one running server.
package org.bukkit;

import java.util.Collection;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.Recipe;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scoreboard.ScoreboardManager;

import standin.Server;

public final class Bukkit {
    private static Server server;

    private Bukkit() { }

    public static Server getServer() { return server; }

    public static void setServer(Server running) { server = running; }

    public static BukkitScheduler getScheduler() { return server.getScheduler(); }

    public static Collection<Player> getOnlinePlayers() { return server.getOnlinePlayers(); }

    public static Player getPlayer(UUID id) { return server.getPlayer(id); }

    public static ScoreboardManager getScoreboardManager() { return server.getScoreboardManager(); }

    public static boolean addRecipe(Recipe recipe) { return server.addRecipe(recipe); }

    /**
     * The owner is dropped, unlike Paper, whose inventory reports it as holder; sizes that are not
     * multiples of 9 are not rejected.
     */
    public static Inventory createInventory(InventoryHolder owner, int size, Component title) { return new Inventory(size, title); }
}
