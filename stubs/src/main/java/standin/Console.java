// Stand-in for Paper (not the real Paper server): the console that starts the server with a plugin and reads one action a line.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public final class Console {
    private final Server server;

    private Console(Server server) { this.server = server; }

    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("usage: java -jar paper-standin.jar <plugin jar>");
            System.exit(2);
        }
        PrintStream out = new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8);
        Server server = new Server(new File("."), out);
        server.loadPlugin(new File(args[0]));
        Console console = new Console(server);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            if (line.equals("stop")) break;
            out.println("> " + line);
            long particles = server.getWorld().getParticleCount(), sounds = server.getWorld().getSoundCount(), lightning = server.getWorld().getLightningCount();
            try {
                console.run(line.split("\\s+"));
            } catch (RuntimeException e) {
                out.println("error: " + e.getMessage());
            }
            long p = server.getWorld().getParticleCount() - particles, s = server.getWorld().getSoundCount() - sounds, l = server.getWorld().getLightningCount() - lightning;
            if (p + s + l > 0) out.println("  (" + p + " particles, " + s + " sounds" + (l > 0 ? ", " + l + " lightning" : "") + ")");
        }
        server.shutdown();
    }

    private void run(String[] w) throws InterruptedException {
        switch (w[0]) {
            case "join" -> server.join(w[1]);
            case "quit" -> server.quit(player(w[1]));
            case "respawn" -> server.respawn(player(w[1]));
            case "spawn" -> server.spawnMob(w[1], w[2], w.length >= 6 ? at(w, 3) : server.getWorld().getBlockAt(0, 64, 0).getLocation().add(0.5, 0, 3.5));
            case "tp" -> {
                Location to = at(w, 2);
                if (w.length >= 7) to = new Location(to.getWorld(), to.getX(), to.getY(), to.getZ(), Float.parseFloat(w[5]), Float.parseFloat(w[6]));
                entity(w[1]).teleport(to);
            }
            case "give" -> {
                ItemStack item = new ItemStack(Material.valueOf(w[2].toUpperCase()));
                if (w.length > 3) {
                    ItemMeta meta = item.getItemMeta();
                    meta.setDisplayName(String.join(" ", Arrays.copyOfRange(w, 3, w.length)));
                    item.setItemMeta(meta);
                }
                server.give(player(w[1]), item);
            }
            case "craft" -> {
                Map<Character, Material> keys = new HashMap<>();
                for (int i = 5; i < w.length; i++) keys.put(w[i].charAt(0), Material.valueOf(w[i].substring(2).toUpperCase()));
                Material[][] grid = new Material[3][3];
                for (int r = 0; r < 3; r++) {
                    for (int c = 0; c < 3; c++) grid[r][c] = w[2 + r].charAt(c) == '.' ? Material.AIR : keys.get(w[2 + r].charAt(c));
                }
                server.craft(player(w[1]), grid);
            }
            case "smith" -> server.smith(player(w[1]), Material.valueOf(w[2].toUpperCase()), Material.valueOf(w[3].toUpperCase()));
            case "sneak" -> server.sneak(player(w[1]), w[2].equals("on"));
            case "sprint" -> player(w[1]).setSprinting(w[2].equals("on"));
            case "click" -> server.click(player(w[1]), w[2].equals("left"), w.length > 3 && w[3].equals("block"));
            case "swap" -> server.swap(player(w[1]));
            case "jump" -> server.jump(player(w[1]));
            case "drop" -> server.drop(player(w[1]));
            case "slot" -> server.selectSlot(player(w[1]), Integer.parseInt(w[2]));
            case "interact" -> server.interact(player(w[1]), entity(w[2]));
            case "attack" -> server.attack(player(w[1]), (LivingEntity) entity(w[2]), w.length > 3 ? Double.valueOf(w[3]) : null);
            case "shoot" -> server.shoot(player(w[1]), Float.parseFloat(w[2]));
            case "heal" -> server.heal(player(w[1]), Double.parseDouble(w[2]));
            case "advance" -> server.advance(player(w[1]), w[2]);
            case "invclick" -> server.inventoryClick(player(w[1]), Integer.parseInt(w[2]), w.length > 3 ? ClickType.valueOf(w[3].toUpperCase()) : ClickType.LEFT);
            case "invdrag" -> server.inventoryDrag(player(w[1]));
            case "break" -> server.breakBlock(player(w[1]), Integer.parseInt(w[2]), Integer.parseInt(w[3]), Integer.parseInt(w[4]));
            case "place" -> server.placeBlock(player(w[1]), Integer.parseInt(w[2]), Integer.parseInt(w[3]), Integer.parseInt(w[4]), Material.valueOf(w[5].toUpperCase()));
            case "setblock" -> server.getWorld().setTypeAt(Integer.parseInt(w[1]), Integer.parseInt(w[2]), Integer.parseInt(w[3]), Material.valueOf(w[4].toUpperCase()));
            case "cmd" -> server.dispatch(sender(w[1]), String.join(" ", Arrays.copyOfRange(w, 2, w.length)));
            case "tab" -> server.log("completions: " + server.tabComplete(sender(w[1]), String.join(" ", Arrays.copyOfRange(w, 2, w.length))));
            case "tick" -> server.tick(w.length > 1 ? Integer.parseInt(w[1]) : 1);
            case "wait" -> { // real time passes for the plugin's millisecond cooldowns, and the ticks of that time with it
                long ms = Long.parseLong(w[1]);
                Thread.sleep(ms);
                // A real server spreads these ticks over the wait at 20 a second, but here they
                // all run at once after the sleep. Any remainder is dropped, so a wait of 130 ms
                // runs 2 ticks.
                server.tick((int) (ms / 50));
            }
            case "info" -> server.info(entity(w[1]));
            default -> throw new IllegalArgumentException("unknown action " + w[0]);
        }
    }

    private Location at(String[] w, int from) {
        return new Location(server.getWorld(), Double.parseDouble(w[from]), Double.parseDouble(w[from + 1]), Double.parseDouble(w[from + 2]));
    }

    private Entity entity(String name) {
        Entity entity = server.getEntity(name);
        if (entity == null) throw new IllegalArgumentException("no one called " + name);
        return entity;
    }

    private Player player(String name) {
        if (entity(name) instanceof Player player) return player;
        throw new IllegalArgumentException(name + " is not a player");
    }

    private CommandSender sender(String name) { return name.equals("console") ? server.getConsoleSender() : player(name); }
}
