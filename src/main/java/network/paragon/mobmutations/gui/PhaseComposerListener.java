/*
 * Routes clicks in the phase composer inventory to actions stored on each button item. A click is
 * handled only if it comes from a player in a view whose title starts with the composer prefix.
 * The event is cancelled before anything else, so no item can be moved out. The button's action
 * string is read from its persistent data under the GUI's action key and split on colons into
 * type, mob, and an optional phase and ability index. Each type then reopens the main menu, sends
 * a message, or calls the GUI's mutate with matching arguments. Drags in the same view are always
 * cancelled.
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

/**
 * Listens to phase composer gui.
 */
public final class PhaseComposerListener implements Listener {

    private final MobMutations plugin;
    private final PhaseComposerGui gui;

    public PhaseComposerListener(MobMutations plugin, PhaseComposerGui gui) {
        this.plugin = plugin;
        this.gui = gui;
    }

    @EventHandler
    public void click(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player player)) return;
        // A view counts as the composer only if its title begins with the composer's prefix, colour
        // codes included.
        if (!event.getView().getTitle().startsWith(PhaseComposerGui.TITLE_PREFIX)) return;
        // Cancelling comes before the item checks, so clicks on empty slots or on items without an
        // action still move nothing.
        event.setCancelled(true);

        ItemStack item = event.getCurrentItem();
        if (item == null || item.getItemMeta() == null) return;

        String action = item.getItemMeta().getPersistentDataContainer().get(gui.actionKey(), PersistentDataType.STRING);

        if (action == null) {
            return;
        }

        // For example, "ability:zombie:2:1" gives type "ability", mob "zombie", phase 2 and
        // ability index 1.
        String[] parts = action.split(":");

        if (parts.length < 2) {
            return;
        }

        String type = parts[0];
        String mob = parts[1];

        if (type.equals("back")) {
            plugin.gui().openMain(player);
            return;
        }

        if (type.equals("info")) {
            player.sendMessage("§7Configure §fphase-announcement §7in bosses.yml. "
                    + "Placeholders: §f%phase% §f%mob% §f%mutation%");
            return;
        }

        if (type.equals("locked")) {
            player.sendMessage("§7That phase is locked. Increase the phase count first.");
            return;
        }

        if (type.equals("count")) {
            // Count needs only the mob, so it is handled before the three-part check below.
            gui.mutate(player, "count", mob, 1, 0, false);
            return;
        }

        if (parts.length < 3) {
            return;
        }

        // A phase or ability index that is not a number makes the click do nothing instead of
        // throwing.
        try {
            int phase = Integer.parseInt(parts[2]);

            if (type.equals("phase")) {
                gui.mutate(player, "phase", mob, phase, 0, event.isShiftClick());
            } else if (type.equals("ability") && parts.length >= 4) {
                gui.mutate(player, "ability", mob, phase, Integer.parseInt(parts[3]), false);
            }
        } catch (NumberFormatException ignored) {
        }
    }

    @EventHandler
    public void drag(InventoryDragEvent event) {
        if (event.getView().getTitle().startsWith(PhaseComposerGui.TITLE_PREFIX)) {
            event.setCancelled(true);
        }
    }
}
