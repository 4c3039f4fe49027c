/*
 * Builds the 54-slot Encounter Director menu, with one clickable icon per boss mutation key found
 * under "bosses.mutations" in the bosses file. Every icon carries an action string under this
 * class's own key, and EncounterGuiListener reads that string back. It also uses TITLE_PREFIX to
 * recognize these views.
 */
package network.paragon.mobmutations.gui;

import java.util.List;

import network.paragon.mobmutations.MobMutations;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

public final class EncounterGui {
    /**
     * Both menu titles begin with this prefix, and the listener matches views by it.
     */
    public static final String TITLE_PREFIX = "§5§lMobMutations §8• §dEncounter Director";
    private final MobMutations plugin;
    private final NamespacedKey actionKey;

    public EncounterGui(MobMutations plugin) {
        this.plugin = plugin;
        this.actionKey = new NamespacedKey(plugin, "encounter-gui-action");
    }

    public void openMain(Player player) {
        Inventory inv = Bukkit.createInventory(null, 54, TITLE_PREFIX + " §8• Bosses");
        fill(inv);
        ConfigurationSection section = plugin.config().bosses().getConfigurationSection("bosses.mutations");
        if (section != null) {
            // Filling starts at slot 10 and runs through consecutive slots. The loop stops before
            // slot 44, so at most 34 bosses are listed, and later keys are left out.
            int slot = 10;
            for (String name : section.getKeys(false)) {
                if (slot >= 44) break;
                inv.setItem(slot++, item(Material.DRAGON_EGG, "§d§l" + name, List.of("§7Launch a full encounter preview.", "§7Build 15 adaptive AI enabled when configured.", "§eLeft-click: start preview", "§7Right-click: status"), "boss:" + name));
            }
        }
        // The close button sits in slot 49, outside the range used for boss icons.
        inv.setItem(49, item(Material.BARRIER, "§cClose", List.of(), "close"));
        player.openInventory(inv);
    }

    /**
     * The chosen mutation only appears in the chat message; the menu shown is the same full list.
     */
    public void open(Player player, String mutationName) {
        openMain(player);
        player.sendMessage("§d§lEncounter Director §8» §7Selected §f" + mutationName + "§7. Use the boss icon to preview.");
    }

    public NamespacedKey actionKey() {
        return actionKey;
    }

    /**
     * Stores the action string in the item's persistent data, which is where the listener looks
     * for it.
     */
    private ItemStack item(Material material, String name, List<String> lore, String action) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName(name);
        meta.setLore(lore);
        meta.getPersistentDataContainer().set(actionKey, PersistentDataType.STRING, action);
        item.setItemMeta(meta);
        return item;
    }

    /**
     * Fills every slot with untagged glass panes first, so empty positions are filled but trigger
     * no action.
     */
    private void fill(Inventory inv) {
        for (int i = 0; i < inv.getSize(); i++) inv.setItem(i, new ItemStack(Material.BLACK_STAINED_GLASS_PANE));
    }
}
