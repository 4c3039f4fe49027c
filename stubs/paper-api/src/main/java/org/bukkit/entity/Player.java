// Stand-in for the Paper API (stubs/paper-api): an online player: messages, titles, menus, inventory, experience, operator status and permissions.
package org.bukkit.entity;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.PlayerInventory;

public class Player extends LivingEntity implements CommandSender {
    private final String name;
    private final PlayerInventory inventory = new PlayerInventory();
    private InventoryView openView;
    private boolean op;
    private int exp;

    public Player(String name, Location location) { super(EntityType.PLAYER, location); this.name = name; }

    @Override public String getName() { return name; }
    public void setOp(boolean op) { this.op = op; }
    public int getTotalExperience() { return exp; }
    public void giveExp(int amount) { exp += amount; }
    public PlayerInventory getInventory() { return inventory; }
    @Override public EntityEquipment getEquipment() { return inventory.equipment(); }

    /**
     * An operator holds every permission here; in Bukkit, operators lack permissions defaulted to
     * false or negated.
     */
    @Override public boolean hasPermission(String permission) { return op || getWorld().getServer().defaultPermission(permission); }
    @Override public void sendMessage(String message) { show("", message); }
    public void sendActionBar(Component message) { show(" action bar", LegacyComponentSerializer.legacySection().serialize(message)); }
    /**
     * The three timing arguments are ignored here; Bukkit uses them as fade and stay times in
     * ticks.
     */
    public void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut) { show(" title", title + (subtitle == null || subtitle.isEmpty() ? "" : " | " + subtitle)); }

    private void show(String channel, String text) { getWorld().getServer().print("[" + name + channel + "] " + ChatColor.stripColor(text)); }

    public InventoryView getOpenInventory() { return openView; }

    public InventoryView openInventory(Inventory inventory) {
        openView = new InventoryView(inventory, this);
        show(" opens", inventory.getTitle());
        return openView;
    }

    public void closeInventory() { openView = null; }
}
