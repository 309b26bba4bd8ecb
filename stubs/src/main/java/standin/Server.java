// Stand-in for Paper (not the real Paper server): the one server object that loads the plugin and does the host's work.
package standin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.bossbar.BossBar;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.advancement.Advancement;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeModifier;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Arrow;
import org.bukkit.entity.Cow;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Zombie;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityRegainHealthEvent;
import org.bukkit.event.entity.EntityShootBowEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.inventory.PrepareSmithingEvent;
import org.bukkit.event.player.PlayerAdvancementDoneEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerItemHeldEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.event.player.PlayerSwapHandItemsEvent;
import org.bukkit.event.player.PlayerToggleSneakEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.Recipe;
import org.bukkit.inventory.ShapedRecipe;
import org.bukkit.inventory.SmithingTransformRecipe;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scoreboard.ScoreboardManager;
import org.bukkit.scoreboard.Team;
import org.yaml.snakeyaml.Yaml;

import com.destroystokyo.paper.event.player.PlayerJumpEvent;

public class Server {
    private final File root;
    private final PrintStream out;
    private final List<String> output = new ArrayList<>();
    private final World world = new World("world");
    private final List<Player> players = new ArrayList<>();
    private final Map<String, UUID> playerIds = new HashMap<>(); // a player keeps their UUID when they join again
    private final PluginManager pluginManager = new PluginManager(this);
    private final BukkitScheduler scheduler = new BukkitScheduler(this::log);
    private final ScoreboardManager scoreboardManager = new ScoreboardManager();
    private final Map<NamespacedKey, Recipe> recipes = new LinkedHashMap<>();
    private final Map<String, PluginCommand> commands = new LinkedHashMap<>();
    private final CommandSender console = new ConsoleSender(this);
    private JavaPlugin plugin;

    /** A server whose plugins keep their data under root/plugins, printing what happens to out. */
    public Server(File root, PrintStream out) {
        this.root = root;
        this.out = out;
        Bukkit.setServer(this);
    }

    public void log(String line) {
        output.add(line);
        out.println(line);
    }

    public PrintStream out() { return out; }

    /** Every line printed so far. */
    public List<String> output() { return new ArrayList<>(output); }

    // ---- Loading the plugin --------------------------------------------------------------

    public JavaPlugin loadPlugin(File jar) throws IOException {
        return loadPlugin(new URLClassLoader(new URL[]{jar.toURI().toURL()}, Server.class.getClassLoader()));
    }

    /** Reads plugin.yml from the loader, creates the main class with its commands and data folder, and enables it. */
    @SuppressWarnings("unchecked")
    public JavaPlugin loadPlugin(ClassLoader loader) throws IOException {
        Map<String, Object> description;
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            if (in == null) throw new IOException("The plugin has no plugin.yml");
            description = new Yaml().load(in);
        }
        String name = (String) description.get("name");
        Map<String, Map<String, Object>> declared = (Map<String, Map<String, Object>>) description.getOrDefault("commands", Map.of());
        declared.forEach((command, props) -> commands.put(command,
                new PluginCommand(command, String.valueOf(props == null ? "/" + command : props.getOrDefault("usage", "/" + command)))));
        try {
            plugin = (JavaPlugin) loader.loadClass((String) description.get("main")).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IOException("Cannot create the main class " + description.get("main"), e);
        }
        plugin.init(this, name, new File(root, "plugins/" + name), loader, commands);
        log("[" + name + "] Enabling " + name + " v" + description.get("version"));
        // Only onEnable runs here, while the real server calls the plugin's onLoad before enabling
        // it.
        plugin.onEnable();
        return plugin;
    }

    public void shutdown() {
        if (plugin == null) return;
        log("[" + plugin.getName() + "] Disabling " + plugin.getName());
        // Only onDisable runs here, while the real server also cancels the plugin's scheduled
        // tasks and unregisters its listeners when it disables it, so timers keep running here if
        // the test keeps ticking.
        plugin.onDisable();
    }

    // ---- What the plugin asks of the server -------------------------------------------------

    public World getWorld() { return world; }
    public PluginManager getPluginManager() { return pluginManager; }
    public BukkitScheduler getScheduler() { return scheduler; }
    public ScoreboardManager getScoreboardManager() { return scoreboardManager; }
    public Collection<Player> getOnlinePlayers() { return new ArrayList<>(players); }

    public Player getPlayer(UUID id) { return players.stream().filter(p -> p.getUniqueId().equals(id)).findFirst().orElse(null); }

    public Entity getEntity(UUID id) { return world.getEntities().stream().filter(e -> e.getUniqueId().equals(id)).findFirst().orElse(null); }

    /** An online player, or else a live mob, by name. */
    public Entity getEntity(String name) {
        for (Player p : players) if (p.getName().equals(name)) return p;
        return world.getEntities().stream().filter(e -> !e.isDead() && name.equals(e.getName())).findFirst().orElse(null);
    }

    public boolean addRecipe(Recipe recipe) { return recipes.putIfAbsent(recipe.getKey(), recipe) == null; }
    public boolean removeRecipe(NamespacedKey key) { return recipes.remove(key) != null; }
    public Recipe getRecipe(NamespacedKey key) { return recipes.get(key); }

    public void tick() {
        scheduler.tick();
        world.tick();
    }

    public void tick(int ticks) { for (int i = 0; i < ticks; i++) tick(); }

    // ---- Players and mobs ----------------------------------------------------------------

    private Location spawnPoint() { return new Location(world, 0.5, 64, 0.5); }

    public Player join(String name) {
        Player player = new Player(spawnPoint(), name, playerIds.computeIfAbsent(name, n -> UUID.randomUUID()));
        players.add(player);
        world.addEntity(player);
        log(name + " joined the game");
        pluginManager.callEvent(new PlayerJoinEvent(player));
        return player;
    }

    public void quit(Player player) {
        log(player.getName() + " left the game");
        pluginManager.callEvent(new PlayerQuitEvent(player));
        players.remove(player);
        player.disconnect();
    }

    public void respawn(Player player) {
        // The player is moved to the fixed spawn point before the event fires, while on Paper
        // handlers of PlayerRespawnEvent can set the respawn location and the server uses it.
        player.respawn(spawnPoint());
        log(player.getName() + " respawned");
        pluginManager.callEvent(new PlayerRespawnEvent(player));
    }

    public LivingEntity spawnMob(String kind, String name, Location location) {
        Class<? extends LivingEntity> type = switch (kind) {
            case "zombie" -> Zombie.class;
            case "cow" -> Cow.class;
            case "armor_stand" -> ArmorStand.class;
            default -> throw new IllegalArgumentException("Unknown mob " + kind);
        };
        LivingEntity mob = world.spawn(location, type);
        mob.setCustomName(name);
        log("spawned " + kind + " " + name + " at " + location);
        return mob;
    }

    /** Puts an item in the player's main hand. */
    public ItemStack give(Player player, ItemStack item) {
        player.getInventory().setItemInMainHand(item);
        log(player.getName() + " now holds " + item);
        return item;
    }

    // ---- What a player does ---------------------------------------------------------------

    /** A left or right click with the main hand (and, for a right click, the off hand when it holds something). */
    public List<PlayerInteractEvent> click(Player player, boolean left, boolean atBlock) {
        Action action = left ? (atBlock ? Action.LEFT_CLICK_BLOCK : Action.LEFT_CLICK_AIR) : (atBlock ? Action.RIGHT_CLICK_BLOCK : Action.RIGHT_CLICK_AIR);
        List<PlayerInteractEvent> fired = new ArrayList<>();
        PlayerInventory inventory = player.getInventory();
        ItemStack main = inventory.getItemInMainHand();
        if (left || atBlock || !main.getType().isAir()) { // as on Paper, a right click at the air with an empty hand fires nothing
            fired.add(new PlayerInteractEvent(player, action, main.getType().isAir() ? null : main, EquipmentSlot.HAND));
        }
        if (!left && !inventory.getItemInOffHand().getType().isAir()) {
            fired.add(new PlayerInteractEvent(player, action, inventory.getItemInOffHand(), EquipmentSlot.OFF_HAND));
        }
        for (PlayerInteractEvent event : fired) {
            pluginManager.callEvent(event);
            if (event.isCancelled()) log("(" + player.getName() + "'s " + event.getHand() + " " + action + " was cancelled)");
        }
        return fired;
    }

    public PlayerSwapHandItemsEvent swap(Player player) {
        PlayerInventory inventory = player.getInventory();
        ItemStack main = inventory.getItemInMainHand(), off = inventory.getItemInOffHand();
        PlayerSwapHandItemsEvent event = new PlayerSwapHandItemsEvent(player);
        pluginManager.callEvent(event);
        if (!event.isCancelled()) {
            // The items read before the event are swapped whatever handlers did, while on Paper
            // the event carries both hand items, handlers can replace them, and the server uses
            // the event's items.
            inventory.setItemInMainHand(off);
            inventory.setItemInOffHand(main);
        }
        return event;
    }

    /** Jumps from the ground: the jump velocity first, which handlers may change, or take back by cancelling. */
    public PlayerJumpEvent jump(Player player) {
        if (!player.isOnGround()) return null;
        var before = player.getVelocity();
        player.setVelocity(before.clone().setY(0.42));
        PlayerJumpEvent event = new PlayerJumpEvent(player);
        pluginManager.callEvent(event);
        if (event.isCancelled()) player.setVelocity(before);
        return event;
    }

    public PlayerDropItemEvent drop(Player player) {
        PlayerDropItemEvent event = new PlayerDropItemEvent(player);
        pluginManager.callEvent(event);
        if (!event.isCancelled()) {
            ItemStack held = player.getInventory().getItemInMainHand();
            // Only the held stack shrinks by one and no item entity appears in the world, unlike
            // the real server, which spawns the dropped item.
            held.setAmount(held.getAmount() - 1);
        }
        return event;
    }

    public PlayerItemHeldEvent selectSlot(Player player, int slot) {
        PlayerItemHeldEvent event = new PlayerItemHeldEvent(player);
        pluginManager.callEvent(event);
        if (!event.isCancelled()) player.getInventory().setHeldItemSlot(slot);
        return event;
    }

    public PlayerToggleSneakEvent sneak(Player player, boolean sneaking) {
        PlayerToggleSneakEvent event = new PlayerToggleSneakEvent(player, sneaking);
        pluginManager.callEvent(event);
        if (!event.isCancelled()) player.setSneaking(sneaking);
        return event;
    }

    public PlayerInteractEntityEvent interact(Player player, Entity target) {
        PlayerInteractEntityEvent event = new PlayerInteractEntityEvent(player, target);
        pluginManager.callEvent(event);
        return event;
    }

    /** A melee hit: the given damage, or the held item's (its attack damage modifiers, else a plain weapon's). */
    public void attack(Player player, LivingEntity target, Double damage) {
        target.damage(damage != null ? damage : attackDamage(player.getInventory().getItemInMainHand()), player);
    }

    private static double attackDamage(ItemStack item) {
        ItemMeta meta = item.getItemMeta();
        List<AttributeModifier> modifiers = meta == null ? List.of() : meta.getAttributeModifiers(Attribute.GENERIC_ATTACK_DAMAGE);
        // Every modifier's amount is summed whatever its operation, and a plain weapon's damage is
        // fixed by kind (any sword 7, any axe 9), while the real game applies each operation in
        // turn and scales damage with the material, enchantments and attack cooldown.
        if (!modifiers.isEmpty()) return 1 + modifiers.stream().mapToDouble(AttributeModifier::getAmount).sum();
        String type = item.getType().name();
        if (type.endsWith("_SWORD")) return 7;
        if (type.endsWith("_AXE") || type.equals("TRIDENT")) return 9;
        return type.equals("MACE") ? 6 : 1;
    }

    /** Looses an arrow from the held bow or crossbow at 3 blocks a tick times the draw force. */
    public Arrow shoot(Player player, float force) {
        ItemStack bow = player.getInventory().getItemInMainHand();
        if (bow.getType() != Material.BOW && bow.getType() != Material.CROSSBOW) {
            log(player.getName() + " holds no bow or crossbow");
            return null;
        }
        Arrow arrow = world.spawn(player.getEyeLocation(), Arrow.class);
        arrow.setShooter(player);
        arrow.setVelocity(player.getLocation().getDirection().multiply(3.0 * force));
        EntityShootBowEvent event = new EntityShootBowEvent(player, bow, arrow, force);
        pluginManager.callEvent(event);
        if (event.isCancelled()) arrow.remove();
        log(player.getName() + (event.isCancelled() ? "'s shot was cancelled" : " shot an arrow at " + arrow.getVelocity() + " a tick"));
        return arrow;
    }

    public EntityRegainHealthEvent heal(LivingEntity entity, double amount) {
        EntityRegainHealthEvent event = new EntityRegainHealthEvent(entity, amount);
        pluginManager.callEvent(event);
        // The amount passed in is applied, not the one the event holds after handlers ran, while
        // the real server heals by the event's amount.
        if (!event.isCancelled()) entity.setHealth(entity.getHealth() + amount);
        log(String.format("%s healed to %.1f", entity.getName(), entity.getHealth()));
        return event;
    }

    public void advance(Player player, String key) {
        log(player.getName() + " has made the advancement [" + key + "]");
        pluginManager.callEvent(new PlayerAdvancementDoneEvent(player, new Advancement(new NamespacedKey("minecraft", key))));
    }

    public InventoryClickEvent inventoryClick(Player player, int slot, ClickType click) {
        InventoryView view = player.getOpenInventory();
        boolean own = view.getTopInventory() == player.getInventory();
        InventoryType.SlotType type = !own ? InventoryType.SlotType.CONTAINER
                : slot < 9 || slot == PlayerInventory.OFF_HAND_SLOT ? InventoryType.SlotType.QUICKBAR
                : slot >= 36 ? InventoryType.SlotType.ARMOR : InventoryType.SlotType.CONTAINER;
        InventoryClickEvent event = new InventoryClickEvent(view, slot, type, click);
        pluginManager.callEvent(event);
        // No item moves even when the click goes through, unlike the real server, which carries
        // out a click that is not cancelled.
        log("(" + player.getName() + "'s " + click + " click on slot " + slot + (event.isCancelled() ? " was cancelled)" : " went through)"));
        return event;
    }

    public InventoryDragEvent inventoryDrag(Player player) {
        InventoryDragEvent event = new InventoryDragEvent(player.getOpenInventory());
        pluginManager.callEvent(event);
        log("(" + player.getName() + "'s drag " + (event.isCancelled() ? "was cancelled)" : "went through)"));
        return event;
    }

    public BlockBreakEvent breakBlock(Player player, int x, int y, int z) {
        BlockBreakEvent event = new BlockBreakEvent(world.getBlockAt(x, y, z), player);
        pluginManager.callEvent(event);
        log(player.getName() + (event.isCancelled() ? " could not break " : " broke ") + event.getBlock());
        // The block just turns to air and drops nothing, while the real server drops the block's
        // items unless the event turns drops off.
        if (!event.isCancelled()) event.getBlock().setType(Material.AIR);
        return event;
    }

    public BlockPlaceEvent placeBlock(Player player, int x, int y, int z, Material type) {
        BlockPlaceEvent event = new BlockPlaceEvent(world.getBlockAt(x, y, z), player);
        pluginManager.callEvent(event);
        if (!event.isCancelled()) event.getBlock().setType(type);
        log(player.getName() + (event.isCancelled() ? " could not place " + type : " placed " + event.getBlock()));
        return event;
    }

    /** Matches a 3x3 grid (AIR for empty) against the shaped recipes; the result goes to the hand. */
    public ItemStack craft(Player player, Material[][] grid) {
        // No crafting events fire and the result replaces whatever the hand held, while the real
        // server fires PrepareItemCraftEvent and CraftItemEvent that let handlers change or block
        // the result.
        for (Recipe recipe : recipes.values()) {
            if (recipe instanceof ShapedRecipe shaped && matches(shaped, grid)) {
                log(player.getName() + " crafted with " + shaped.getKey());
                return give(player, shaped.getResult());
            }
        }
        log("No recipe matches that grid");
        return null;
    }

    private static boolean matches(ShapedRecipe recipe, Material[][] grid) {
        String[] shape = recipe.getShape();
        int width = Arrays.stream(shape).mapToInt(String::length).max().orElse(0);
        Material[][] wanted = new Material[shape.length][width];
        for (int r = 0; r < shape.length; r++) {
            for (int c = 0; c < width; c++) wanted[r][c] = c < shape[r].length() ? recipe.getIngredient(shape[r].charAt(c)) : Material.AIR;
        }
        Material[][] trimmed = trim(grid);
        return Arrays.deepEquals(trim(wanted), trimmed) || Arrays.deepEquals(trim(wanted), mirror(trimmed));
    }

    /** The smallest box of the grid that holds every non-empty slot. */
    private static Material[][] trim(Material[][] grid) {
        int top = grid.length, bottom = -1, left = Integer.MAX_VALUE, right = -1;
        for (int r = 0; r < grid.length; r++) {
            for (int c = 0; c < grid[r].length; c++) {
                if (grid[r][c].isAir()) continue;
                top = Math.min(top, r); bottom = Math.max(bottom, r); left = Math.min(left, c); right = Math.max(right, c);
            }
        }
        Material[][] box = new Material[Math.max(0, bottom - top + 1)][];
        for (int r = 0; r < box.length; r++) box[r] = Arrays.copyOfRange(grid[top + r], left, right + 1);
        return box;
    }

    private static Material[][] mirror(Material[][] grid) {
        Material[][] mirrored = new Material[grid.length][];
        for (int r = 0; r < grid.length; r++) {
            mirrored[r] = new Material[grid[r].length];
            for (int c = 0; c < grid[r].length; c++) mirrored[r][c] = grid[r][grid[r].length - 1 - c];
        }
        return mirrored;
    }

    /** The smithing table: template, the held item as base, and addition; PrepareSmithingEvent decides the result. */
    public ItemStack smith(Player player, Material template, Material addition) {
        Inventory table = new Inventory(3, Component.text("Upgrade Gear"));
        table.setItem(0, new ItemStack(template));
        table.setItem(1, player.getInventory().getItemInMainHand());
        table.setItem(2, new ItemStack(addition));
        ItemStack offered = recipes.values().stream()
                .filter(r -> r instanceof SmithingTransformRecipe s && s.matches(table.getItem(0), table.getItem(1), table.getItem(2)))
                .map(Recipe::getResult).findFirst().orElse(null);
        PrepareSmithingEvent event = new PrepareSmithingEvent(new InventoryView(table, player), offered);
        pluginManager.callEvent(event);
        if (event.getResult() == null || event.getResult().getType().isAir()) {
            log("The smithing table offers nothing");
            return null;
        }
        return give(player, event.getResult());
    }

    // ---- Commands ---------------------------------------------------------------------------

    public CommandSender getConsoleSender() { return console; }

    public void dispatch(CommandSender sender, String line) {
        String[] words = line.trim().split("\\s+");
        String label = words[0].startsWith("/") ? words[0].substring(1) : words[0];
        PluginCommand command = commands.get(label);
        // Any sender may run any command here, while the real server first checks the command's
        // permission.
        if (command == null || command.getExecutor() == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return;
        }
        if (!command.getExecutor().onCommand(sender, command, label, Arrays.copyOfRange(words, 1, words.length))) {
            // The usage text is sent as written, while Bukkit replaces "<command>" in it with the
            // label that was typed.
            sender.sendMessage(command.getUsage());
        }
    }

    public List<String> tabComplete(CommandSender sender, String line) {
        String[] words = line.trim().split("\\s+");
        String label = words[0].startsWith("/") ? words[0].substring(1) : words[0];
        PluginCommand command = commands.get(label);
        if (command == null || command.getTabCompleter() == null) return List.of();
        return command.getTabCompleter().onTabComplete(sender, command, label, Arrays.copyOfRange(words, 1, words.length));
    }

    // ---- info ---------------------------------------------------------------------------------

    /** Prints what there is to know of an entity. */
    public void info(Entity entity) {
        log(entity.getName() + " at " + entity.getLocation() + (entity.isOnGround() ? " on the ground" : " in the air")
                + ", velocity " + entity.getVelocity());
        if (entity instanceof LivingEntity living) {
            log(String.format("  health %.1f%s, effects %s", living.getHealth(), living.isDead() ? " (dead)" : "", living.getActivePotionEffects()));
        }
        if (!(entity instanceof Player player)) return;
        log("  main hand: " + player.getInventory().getItemInMainHand());
        log("  off hand: " + player.getInventory().getItemInOffHand());
        log("  data: " + player.getPersistentDataContainer());
        InventoryView view = player.getOpenInventory();
        List<String> items = new ArrayList<>();
        for (int i = 0; i < view.getTopInventory().getSize(); i++) {
            ItemStack item = view.getTopInventory().getItem(i);
            if (item != null && !item.getType().isAir()) items.add(i + ": " + item);
        }
        log("  window: " + plain(view.title()) + " " + items);
        Team team = scoreboardManager.getMainScoreboard().getEntryTeam(player.getName());
        log("  team: " + (team == null ? "none" : team.getName() + " (" + team.color() + ")") + ", boss bars: "
                + player.activeBossBars().stream().map(BossBar::name).map(Server::plain).toList()
                + ", recipes discovered: " + player.getDiscoveredRecipes().size());
    }

    private static String plain(Component component) { return PlainTextComponentSerializer.plainText().serialize(component); }
}
