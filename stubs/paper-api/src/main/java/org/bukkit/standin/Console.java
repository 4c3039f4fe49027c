// Stand-in for the Paper API (stubs/paper-api): the server's console. It loads each plugin jar given on the command line, puts the operator
// Steve in the world and reads lines from standard input until "stop"; tests start it in-process the same way.
package org.bukkit.standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.boss.BossBar;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public final class Console {
    private static final String USAGE = "Lines: /<command>, console <command>, tab <line>, op, deop, join <name>, spawn <TYPE> [REASON], hit <attacker> <victim> <damage>, "
            + "die, click <slot> [right|shift], drag <slot>, equip <slot> <MATERIAL>, tp <x> <y> <z> [world], time <ticks>, weather <clear|rain|thunder>, "
            + "tick [n], entities, menu, bars, effects, stop";
    private final Server server;
    private final Player steve;
    private final List<Entity> numbered = new ArrayList<>();

    private Console(Server server, Player steve) { this.server = server; this.steve = steve; }

    /** Starts a server in the folder, loads the plugin each class loader holds, and puts the operator Steve in the world. */
    public static Console start(File folder, List<ClassLoader> plugins) throws ReflectiveOperationException {
        Server server = new Server(folder);
        for (ClassLoader plugin : plugins) server.load(plugin);
        Player steve = server.join("Steve");
        steve.setOp(true);
        return new Console(server, steve);
    }

    public static void main(String[] args) throws Exception {
        List<ClassLoader> loaders = new ArrayList<>();
        for (String jar : args) loaders.add(new URLClassLoader(new URL[]{new File(jar).toURI().toURL()}, Console.class.getClassLoader()));
        Console console = start(new File("."), loaders);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line = in.readLine(); line != null && console.run(line); line = in.readLine()) { }
        console.server.shutdown();
    }

    public Server server() { return server; }
    public Player steve() { return steve; }

    /** Runs one console line; returns false on "stop", after shutting the server down. */
    public boolean run(String line) {
        String[] words = line.trim().split("\\s+");
        String rest = line.trim().contains(" ") ? line.trim().substring(line.trim().indexOf(' ') + 1) : "";
        try {
            switch (words[0].toLowerCase(Locale.ROOT)) {
                case "" -> { }
                case "console" -> server.dispatchCommand(server.getConsoleSender(), rest.replaceFirst("^/", ""));
                case "tab" -> server.print("[Steve tab] " + String.join(", ", server.tabComplete(steve, line.stripLeading().substring(4).stripLeading().replaceFirst("^/", ""))));
                case "op", "deop" -> steve.setOp(words[0].equalsIgnoreCase("op"));
                case "join" -> server.join(words[1]);
                case "spawn" -> spawn(EntityType.valueOf(words[1].toUpperCase(Locale.ROOT)), words.length > 2 ? CreatureSpawnEvent.SpawnReason.valueOf(words[2].toUpperCase(Locale.ROOT)) : CreatureSpawnEvent.SpawnReason.NATURAL);
                case "hit" -> hit(entity(words[1]), (LivingEntity) entity(words[2]), Double.parseDouble(words[3]));
                case "die" -> steve.damage(steve.getHealth());
                case "click" -> click(Integer.parseInt(words[1]), words.length > 2 && words[2].equals("right"), words.length > 2 && words[2].equals("shift"));
                case "drag" -> drag(Integer.parseInt(words[1]));
                case "equip" -> equip(words[1], new ItemStack(Material.valueOf(words[2].toUpperCase(Locale.ROOT))));
                case "tp" -> steve.teleport(new Location(words.length > 4 ? server.getWorld(words[4]) : steve.getWorld(), Double.parseDouble(words[1]), Double.parseDouble(words[2]), Double.parseDouble(words[3])));
                case "time" -> steve.getWorld().setTime(Long.parseLong(words[1]));
                case "weather" -> { steve.getWorld().setStorm(!words[1].equals("clear")); steve.getWorld().setThundering(words[1].equals("thunder")); }
                case "tick" -> { for (int i = words.length > 1 ? Integer.parseInt(words[1]) : 1; i > 0; i--) server.tick(); }
                case "entities" -> { for (World world : server.getWorlds()) for (Entity entity : world.getEntities()) server.print(describe(entity)); }
                case "menu" -> menu();
                case "bars" -> { for (BossBar bar : server.getBossBars()) server.print("bar " + ChatColor.stripColor(bar.getTitle()) + " " + bar.getProgress() + " " + bar.getPlayers().stream().map(Player::getName).toList()
                        + " " + bar.getColor() + " " + bar.getStyle() + (bar.isVisible() ? "" : " hidden")); }
                case "effects" -> server.takeEffects().forEach((kind, count) -> server.print(kind + " x" + count));
                case "stop" -> { server.shutdown(); return false; }
                default -> {
                    if (!line.trim().startsWith("/")) throw new IllegalArgumentException(line);
                    server.dispatchCommand(steve, line.trim().substring(1));
                }
            }
        } catch (RuntimeException e) {
            server.print("Unknown or malformed line (" + e + "). " + USAGE);
        }
        return true;
    }

    private int number(Entity entity) {
        if (!numbered.contains(entity)) numbered.add(entity);
        return numbered.indexOf(entity) + 1;
    }

    private Entity entity(String name) {
        if (name.equals("me")) return steve;
        if (name.matches("\\d+")) {
            for (World world : server.getWorlds()) world.getEntities().forEach(this::number);
            return numbered.get(Integer.parseInt(name) - 1);
        }
        Player player = server.getPlayerExact(name);
        if (player == null) throw new IllegalArgumentException(name);
        return player;
    }

    private void spawn(EntityType type, CreatureSpawnEvent.SpawnReason reason) {
        Entity entity = steve.getWorld().spawnEntity(steve.getLocation().add(3, 0, 0), type, reason);
        server.print(entity.isValid() ? "Spawned #" + number(entity) + " " + type : "Spawn of " + type + " was cancelled");
    }

    private void hit(Entity attacker, LivingEntity victim, double damage) {
        EntityDamageByEntityEvent event = new EntityDamageByEntityEvent(attacker, victim, damage);
        Bukkit.getPluginManager().callEvent(event);
        if (!event.isCancelled()) victim.damage(event.getFinalDamage(), attacker);
        server.print(event.isCancelled() ? "The hit was cancelled" : describe(victim));
    }

    private void click(int slot, boolean right, boolean shift) {
        InventoryView view = steve.getOpenInventory();
        if (view == null) { server.print("Steve has no menu open"); return; }
        InventoryClickEvent event = new InventoryClickEvent(view, slot, right, shift);
        Bukkit.getPluginManager().callEvent(event);
        // An uncancelled click of any kind just empties the slot; in Paper a right click takes
        // half the stack, a shift click moves it into the other inventory, and a plain click puts
        // it on the cursor.
        if (!event.isCancelled() && slot >= 0 && slot < view.getTopInventory().getSize() && view.getTopInventory().getItem(slot) != null) {
            view.getTopInventory().setItem(slot, null);
            server.print("[Steve] took the item from slot " + slot);
        }
    }

    private void drag(int slot) {
        InventoryView view = steve.getOpenInventory();
        if (view == null) { server.print("Steve has no menu open"); return; }
        // The event carries no slots or items, and nothing is placed even when it is not
        // cancelled; Paper's drag event lists the slots it touches and, uncancelled, puts the
        // items there.
        InventoryDragEvent event = new InventoryDragEvent(view);
        Bukkit.getPluginManager().callEvent(event);
        server.print(event.isCancelled() ? "The drag was cancelled" : "[Steve] dragged into slot " + slot);
    }

    private void equip(String slot, ItemStack item) {
        EntityEquipment gear = steve.getEquipment();
        switch (slot) {
            case "hand" -> gear.setItemInMainHand(item);
            case "off-hand" -> gear.setItemInOffHand(item);
            case "helmet" -> gear.setHelmet(item);
            case "chestplate" -> gear.setChestplate(item);
            case "leggings" -> gear.setLeggings(item);
            case "boots" -> gear.setBoots(item);
            default -> throw new IllegalArgumentException(slot);
        }
    }

    private void menu() {
        InventoryView view = steve.getOpenInventory();
        if (view == null) { server.print("Steve has no menu open"); return; }
        server.print("menu " + ChatColor.stripColor(view.getTitle()));
        for (int slot = 0; slot < view.getTopInventory().getSize(); slot++) {
            ItemStack item = view.getTopInventory().getItem(slot);
            ItemMeta meta = item == null ? null : item.getItemMeta();
            if (meta == null || !meta.hasDisplayName() || ChatColor.stripColor(meta.getDisplayName()).isBlank()) continue;
            server.print(slot + " " + item.getType() + " " + ChatColor.stripColor(meta.getDisplayName())
                    + (meta.hasLore() ? " | " + ChatColor.stripColor(String.join(" / ", meta.getLore())) : ""));
        }
    }

    private String describe(Entity entity) {
        Location at = entity.getLocation();
        StringBuilder text = new StringBuilder(String.format(Locale.ROOT, "#%d %s %s %.1f %.1f %.1f", number(entity), entity.getType(), at.getWorld().getName(), at.getX(), at.getY(), at.getZ()));
        if (entity instanceof Player player) text.append(" ").append(player.getName());
        if (entity instanceof LivingEntity living) {
            text.append(String.format(Locale.ROOT, " health %.1f/%.1f", living.getHealth(), living.getAttribute(Attribute.MAX_HEALTH).getValue()));
            for (Attribute attribute : Attribute.values()) {
                if (living.getAttribute(attribute) != null) text.append(String.format(Locale.ROOT, " %s=%.3f", attribute.name().toLowerCase(Locale.ROOT), living.getAttribute(attribute).getBaseValue()));
            }
            if (!living.getActivePotionEffects().isEmpty()) text.append(" effects ").append(living.getActivePotionEffects());
            text.append(" ").append(living.getEquipment());
        }
        if (entity.customName() != null) text.append(" name \"").append(ChatColor.stripColor(LegacyComponentSerializer.legacySection().serialize(entity.customName()))).append('"');
        if (entity.isGlowing()) text.append(" glowing");
        if (entity.getFireTicks() > 0) text.append(" fire ").append(entity.getFireTicks());
        if (entity instanceof Mob mob && mob.getTarget() != null) text.append(" target #").append(number(mob.getTarget()));
        if (!entity.getPersistentDataContainer().getKeys().isEmpty()) {
            text.append(" data ").append(entity.getPersistentDataContainer().getKeys().stream().map(Object::toString).sorted().collect(Collectors.joining(",")));
        }
        return text.toString();
    }
}
