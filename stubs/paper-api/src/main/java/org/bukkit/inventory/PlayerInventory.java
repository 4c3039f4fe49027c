// Stand-in for the Paper API (stubs/paper-api): a player's 36 slots, hands and armour.
package org.bukkit.inventory;

import java.util.HashMap;

public class PlayerInventory extends Inventory {
    private final EntityEquipment equipment = new EntityEquipment();

    public PlayerInventory() { super(36, "Inventory"); }

    public EntityEquipment equipment() { return equipment; }
    /**
     * The main hand here is kept apart from the 36 slots, so addItem never fills it; in Bukkit it
     * is the selected hotbar slot, one of those slots.
     */
    public ItemStack getItemInMainHand() { return equipment.getItemInMainHand(); }
    public ItemStack getItemInOffHand() { return equipment.getItemInOffHand(); }
    public ItemStack getHelmet() { return equipment.getHelmet(); }
    public ItemStack getChestplate() { return equipment.getChestplate(); }
    public ItemStack getLeggings() { return equipment.getLeggings(); }
    public ItemStack getBoots() { return equipment.getBoots(); }

    /** Fills similar stacks first, then empty slots; returns, by argument index, what did not fit. */
    public HashMap<Integer, ItemStack> addItem(ItemStack... stacks) {
        HashMap<Integer, ItemStack> leftovers = new HashMap<>();
        for (int index = 0; index < stacks.length; index++) {
            ItemStack stack = stacks[index].clone();
            int left = stack.getAmount();
            for (int slot = 0; slot < getSize() && left > 0; slot++) {
                ItemStack present = getItem(slot);
                if (present == null) continue;
                if (!present.isSimilar(stack)) continue;
                int moved = Math.min(left, stack.getMaxStackSize() - present.getAmount());
                if (moved > 0) { present.setAmount(present.getAmount() + moved); left -= moved; }
            }
            for (int slot = 0; slot < getSize() && left > 0; slot++) {
                if (getItem(slot) != null) continue;
                ItemStack placed = stack.clone();
                placed.setAmount(Math.min(left, stack.getMaxStackSize()));
                setItem(slot, placed);
                left -= placed.getAmount();
            }
            if (left > 0) { stack.setAmount(left); leftovers.put(index, stack); }
        }
        return leftovers;
    }
}
