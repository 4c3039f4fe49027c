/*
 * Routes clicks in the ability composer menu to AbilityComposerGui. The menu is recognised by its
 * title prefix, and every click and drag in it is cancelled so items cannot be moved. The clicked
 * item's action string is split on ':' into action, profile and ability. "back" returns to the
 * ability editor, "step" picks effect or target cycling by click side, and add, health and players
 * go straight to mutate.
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

public final class AbilityComposerListener implements Listener {
    private final MobMutations plugin;
    private final AbilityComposerGui gui;

    public AbilityComposerListener(MobMutations plugin, AbilityComposerGui gui) {
        this.plugin = plugin;
        this.gui = gui;
    }

    @EventHandler
    public void click(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player player)) return;
        if (!event.getView().getTitle().startsWith(AbilityComposerGui.TITLE_PREFIX)) return;
        // Cancelling before the item checks also blocks clicks on filler panes and empty slots.
        event.setCancelled(true);

        ItemStack item = event.getCurrentItem();
        if (item == null || item.getItemMeta() == null) return;

        String data = item.getItemMeta().getPersistentDataContainer().get(gui.actionKey(), PersistentDataType.STRING);
        if (data == null) return;
        String[] parts = data.split(":");
        if (parts.length < 3) return;

        String action = parts[0];
        String profile = parts[1];
        String ability = parts[2];

        if (action.equals("back")) {
            plugin.abilityGui().openEditor(player, profile, ability);
            return;
        }

        if (action.equals("step")) {
            // parts[3] is the display index written when the menu was built. mutate maps it to key
            // step-(index+1).
            int index = Integer.parseInt(parts[3]);
            // A right-click cycles the step's target; any other click cycles its effect.
            gui.mutate(player, event.isRightClick() ? "target" : "step", profile, ability, index);
            return;
        }

        if (action.equals("add") || action.equals("health") || action.equals("players")) {
            gui.mutate(player, action, profile, ability, 0);
        }
    }

    @EventHandler
    public void drag(InventoryDragEvent event) {
        // Drags are cancelled too, so items cannot be spread into the menu.
        if (event.getView().getTitle().startsWith(AbilityComposerGui.TITLE_PREFIX)) event.setCancelled(true);
    }
}
