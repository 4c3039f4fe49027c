// Stand-in for the Paper API (stubs/paper-api): the menu a player has open.
package org.bukkit.inventory;

import org.bukkit.entity.Player;

public record InventoryView(Inventory getTopInventory, Player getPlayer) {
    public String getTitle() { return getTopInventory.getTitle(); }
}
