// Stand-in for the Paper API (stubs/paper-api): the items an entity holds and wears.
package org.bukkit.inventory;

/**
 * Keeps six equipment slots as plain fields. An empty hand reads as a new AIR stack. An empty
 * armor slot reads as null.
 */
public class EntityEquipment {
    private ItemStack mainHand;
    private ItemStack offHand;
    private ItemStack helmet;
    private ItemStack chestplate;
    private ItemStack leggings;
    private ItemStack boots;

    public ItemStack getItemInMainHand() { return mainHand == null ? new ItemStack(org.bukkit.Material.AIR) : mainHand; }
    public ItemStack getItemInOffHand() { return offHand == null ? new ItemStack(org.bukkit.Material.AIR) : offHand; }
    public ItemStack getHelmet() { return helmet; }
    public ItemStack getChestplate() { return chestplate; }
    public ItemStack getLeggings() { return leggings; }
    public ItemStack getBoots() { return boots; }
    public void setItemInMainHand(ItemStack item) { mainHand = item; }
    public void setItemInOffHand(ItemStack item) { offHand = item; }
    public void setHelmet(ItemStack item) { helmet = item; }
    public void setChestplate(ItemStack item) { chestplate = item; }
    public void setLeggings(ItemStack item) { leggings = item; }
    public void setBoots(ItemStack item) { boots = item; }

    @Override public String toString() {
        return "hand=" + mainHand + " off=" + offHand + " head=" + helmet + " chest=" + chestplate + " legs=" + leggings + " feet=" + boots;
    }
}
