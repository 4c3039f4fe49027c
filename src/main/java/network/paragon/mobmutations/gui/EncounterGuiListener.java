/*
 * Cancels every click and drag inside views whose title starts with the Encounter Director prefix,
 * so the menu cannot be changed. Clicked items tagged with an action string are then dispatched.
 * "close" shuts the inventory. For "boss:<name>", a right-click asks the encounter service for
 * status, and any other click starts a preview.
 */
package network.paragon.mobmutations.gui;

import network.paragon.mobmutations.MobMutations;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;

public final class EncounterGuiListener implements Listener {
    private final MobMutations plugin;
    private final EncounterGui gui;

    public EncounterGuiListener(MobMutations plugin, EncounterGui gui) {
        this.plugin = plugin;
        this.gui = gui;
    }

    @EventHandler
    public void click(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player player)) return;
        if (!event.getView().getTitle().startsWith(EncounterGui.TITLE_PREFIX)) return;
        // Cancelling comes before the item checks, so even untagged filler panes cannot be taken.
        event.setCancelled(true);
        ItemStack item = event.getCurrentItem();
        if (item == null || item.getItemMeta() == null) return;
        String action = item.getItemMeta().getPersistentDataContainer().get(gui.actionKey(), PersistentDataType.STRING);
        if (action == null) return;
        if (action.equals("close")) {
            player.closeInventory();
            return;
        }
        if (action.startsWith("boss:")) {
            String boss = action.substring("boss:".length());
            // Only right-clicks request status; left, shift and other clicks all start a preview.
            if (event.isRightClick()) plugin.encounters().sendStatus(player, boss);
            else plugin.encounters().startPreview(player, boss);
        }
    }

    /**
     * Drags are a separate event from clicks, so they need their own cancellation to keep items
     * from being spread into the menu.
     */
    @EventHandler
    public void drag(InventoryDragEvent event) {
        if (event.getView().getTitle().startsWith(EncounterGui.TITLE_PREFIX)) event.setCancelled(true);
    }
}
