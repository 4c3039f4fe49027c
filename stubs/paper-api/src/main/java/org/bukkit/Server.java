// Stand-in for the Paper API (stubs/paper-api): the server: worlds, players, plugins, commands, scheduler, boss bars and ticks.
// load() is the one loading path, used by the console for a plugin jar and by tests for the test classpath.
package org.bukkit;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import io.papermc.paper.plugin.configuration.PluginMeta;

import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

public class Server {
    private final File root;
    private final Map<String, World> worlds = new LinkedHashMap<>();
    private final List<Player> players = new ArrayList<>();
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final Map<String, PluginCommand> commands = new LinkedHashMap<>();
    private final Set<String> defaultPermissions = new HashSet<>();
    private final List<BossBar> bossBars = new ArrayList<>();
    private final PluginManager pluginManager = new PluginManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final ConsoleCommandSender console = new ConsoleCommandSender(this);
    private final List<String> effects = new ArrayList<>();
    /** Every line the server printed, for tests to read. */
    public final List<String> output = new ArrayList<>();

    public Server(File root) {
        this.root = root;
        for (World.Environment environment : List.of(World.Environment.NORMAL, World.Environment.NETHER, World.Environment.THE_END)) {
            String name = switch (environment) { case NORMAL -> "world"; case NETHER -> "world_nether"; default -> "world_the_end"; };
            worlds.put(name, new World(this, name, environment));
        }
        Bukkit.setServer(this);
    }

    public void print(String line) { output.add(line); System.out.println(line); }

    public void error(String message, Throwable cause) {
        print("[SEVERE] " + message + ": " + cause);
        cause.printStackTrace();
    }

    /** Loads the plugin whose plugin.yml the class loader holds, as a server does, and enables it. */
    @SuppressWarnings("unchecked")
    public JavaPlugin load(ClassLoader loader) throws ReflectiveOperationException {
        Map<String, Object> descriptor;
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            if (in == null) throw new IllegalArgumentException("plugin.yml not found");
            descriptor = new Yaml().load(in);
        } catch (java.io.IOException e) {
            throw new IllegalArgumentException(e);
        }
        PluginMeta meta = new PluginMeta(String.valueOf(descriptor.get("name")), String.valueOf(descriptor.get("version")), String.valueOf(descriptor.get("main")));
        JavaPlugin plugin = (JavaPlugin) Class.forName(meta.getMainClass(), true, loader).getDeclaredConstructor().newInstance();
        plugin.init(this, meta, new File(root, "plugins/" + meta.getName()), loader);
        ((Map<String, Map<String, Object>>) descriptor.getOrDefault("commands", Map.of())).forEach((name, settings) -> {
            Map<String, Object> values = settings == null ? Map.of() : settings;
            commands.put(name, new PluginCommand(name, String.valueOf(values.getOrDefault("usage", "")), plugin));
        });
        ((Map<String, Map<String, Object>>) descriptor.getOrDefault("permissions", Map.of())).forEach((name, settings) -> {
            if (settings != null && "true".equals(String.valueOf(settings.get("default")))) defaultPermissions.add(name);
        });
        plugins.add(plugin);
        // load never calls onLoad; Bukkit calls it on each plugin before enabling.
        plugin.setEnabled(true);
        plugin.onEnable();
        return plugin;
    }

    public void shutdown() {
        // Plugins are disabled in load order; Bukkit's plugin manager disables them in reverse
        // load order.
        for (JavaPlugin plugin : plugins) {
            plugin.onDisable();
            plugin.setEnabled(false);
            scheduler.cancelTasks(plugin);
        }
    }

    public PluginCommand getPluginCommand(String name, JavaPlugin plugin) {
        PluginCommand command = commands.get(name);
        return command != null && command.getPlugin() == plugin ? command : null;
    }

    public boolean defaultPermission(String permission) { return defaultPermissions.contains(permission); }

    /** Sends a plugin.yml command to its executor; any other command line is printed as run and otherwise ignored. */
    public boolean dispatchCommand(CommandSender sender, String line) {
        String[] words = line.split(" ", -1);
        PluginCommand command = commands.get(words[0].toLowerCase());
        if (command == null) {
            // Bukkit instead sends the sender an unknown-command message.
            print("[Server] ran: " + line);
            return false;
        }
        try {
            return command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
        } catch (RuntimeException e) {
            sender.sendMessage("An internal error occurred while attempting to perform this command");
            error("Unhandled exception executing command '" + line + "'", e);
            return false;
        }
    }

    public List<String> tabComplete(CommandSender sender, String line) {
        String[] words = line.split(" ", -1);
        PluginCommand command = commands.get(words[0].toLowerCase());
        return command == null || words.length < 2 ? List.of() : command.tabComplete(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    public Player join(String name) {
        Location spawn = players.isEmpty() ? new Location(getWorld("world"), 0.5, 64, 0.5) : players.getFirst().getLocation();
        Player player = new Player(name, spawn);
        players.add(player);
        spawn.getWorld().addEntity(player);
        return player;
    }

    /** Death at zero health: the death event fires, a dead mob leaves its world and a dead player comes back at full health. */
    public void kill(LivingEntity entity) {
        if (entity instanceof Player player) {
            pluginManager.callEvent(new PlayerDeathEvent(player));
            player.resetAfterDeath();
            return;
        }
        // The mob is already out of its world when EntityDeathEvent fires; in Bukkit the event
        // fires while the dying entity is still in the world.
        entity.remove();
        pluginManager.callEvent(new EntityDeathEvent(entity));
    }

    public void tick() {
        scheduler.tick();
        for (World world : worlds.values()) world.setFullTime(world.getFullTime() + 1);
    }

    public void record(String effect) { effects.add(effect); }

    /** The effects since the last call, counted by kind. */
    public Map<String, Integer> takeEffects() {
        Map<String, Integer> counts = new LinkedHashMap<>();
        for (String effect : effects) counts.merge(effect, 1, Integer::sum);
        effects.clear();
        return counts;
    }

    public Collection<Player> getOnlinePlayers() { return List.copyOf(players); }
    public Player getPlayerExact(String name) { return players.stream().filter(player -> player.getName().equalsIgnoreCase(name)).findFirst().orElse(null); }
    public Player getPlayer(UUID id) { return players.stream().filter(player -> player.getUniqueId().equals(id)).findFirst().orElse(null); }
    public List<World> getWorlds() { return List.copyOf(worlds.values()); }
    public World getWorld(String name) { return worlds.get(name); }
    public PluginManager getPluginManager() { return pluginManager; }
    public BukkitScheduler getScheduler() { return scheduler; }
    public ConsoleCommandSender getConsoleSender() { return console; }
    /**
     * The holder is dropped; in Bukkit the new inventory's getHolder returns it.
     */
    public Inventory createInventory(Object holder, int size, String title) { return new Inventory(size, title); }
    public List<BossBar> getBossBars() { return List.copyOf(bossBars); }

    public BossBar createBossBar(String title, BarColor color, BarStyle style) {
        BossBar bar = new BossBar(title, color, style);
        bossBars.add(bar);
        return bar;
    }
}
