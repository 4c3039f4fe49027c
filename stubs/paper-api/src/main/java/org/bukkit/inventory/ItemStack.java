// Stand-in for the Paper API (stubs/paper-api): a stack of items, with its meta and its YAML form.
package org.bukkit.inventory;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;

public class ItemStack implements Cloneable {
    private final Material type;
    private int amount;
    private ItemMeta meta;

    public ItemStack(Material type) { this(type, 1); }
    public ItemStack(Material type, int amount) { this.type = type; this.amount = amount; }

    public Material getType() { return type; }
    public int getAmount() { return amount; }
    public void setAmount(int amount) { this.amount = amount; }
    public int getMaxStackSize() { return type.getMaxStackSize(); }
    public boolean hasItemMeta() { return meta != null; }
    public ItemMeta getItemMeta() { return type.isAir() ? null : meta == null ? new ItemMeta() : meta.clone(); }
    public boolean setItemMeta(ItemMeta meta) { this.meta = meta == null ? null : meta.clone(); return true; }

    /**
     * Compares only type, whether meta is present, display name and lore, not persistent data;
     * Bukkit's isSimilar compares the whole meta, persistent data included.
     */
    public boolean isSimilar(ItemStack other) {
        return other != null && type == other.type && hasItemMeta() == other.hasItemMeta()
                && (meta == null || java.util.Objects.equals(meta.getDisplayName(), other.meta.getDisplayName()) && java.util.Objects.equals(meta.getLore(), other.meta.getLore()));
    }

    @Override public ItemStack clone() {
        try {
            ItemStack copy = (ItemStack) super.clone();
            copy.meta = meta == null ? null : meta.clone();
            return copy;
        } catch (CloneNotSupportedException e) { throw new AssertionError(e); }
    }

    /**
     * Name and lore are written as flat keys and persistent data is dropped; Bukkit keeps the
     * whole meta under a single meta key.
     */
    public Map<String, Object> serialize() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("type", type.name());
        if (amount != 1) map.put("amount", amount);
        if (meta != null && meta.hasDisplayName()) map.put("name", meta.getDisplayName());
        if (meta != null && meta.hasLore()) map.put("lore", meta.getLore());
        return map;
    }

    public static ItemStack deserialize(Map<String, Object> map) {
        ItemStack item = new ItemStack(Material.valueOf(String.valueOf(map.get("type"))), map.get("amount") instanceof Number n ? n.intValue() : 1);
        if (map.containsKey("name") || map.containsKey("lore")) {
            ItemMeta meta = new ItemMeta();
            if (map.get("name") != null) meta.setDisplayName(String.valueOf(map.get("name")));
            if (map.get("lore") instanceof List<?> lore) meta.setLore(lore.stream().map(String::valueOf).toList());
            item.setItemMeta(meta);
        }
        return item;
    }

    @Override public String toString() { return type + (amount == 1 ? "" : "x" + amount); }
}
