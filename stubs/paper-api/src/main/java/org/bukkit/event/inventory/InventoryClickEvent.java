// Stand-in for the Paper API (stubs/paper-api): a click in an open menu; unless cancelled, the clicked item is picked up out of its slot.
package org.bukkit.event.inventory;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class InventoryClickEvent extends Event implements Cancellable {
    private final InventoryView view;
    private final int rawSlot;
    private final boolean right;
    private final boolean shift;
    private boolean cancelled;

    public InventoryClickEvent(InventoryView view, int rawSlot, boolean right, boolean shift) { this.view = view; this.rawSlot = rawSlot; this.right = right; this.shift = shift; }

    public InventoryView getView() { return view; }
    public Player getWhoClicked() { return view.getPlayer(); }
    public ItemStack getCurrentItem() { return rawSlot >= 0 && rawSlot < view.getTopInventory().getSize() ? view.getTopInventory().getItem(rawSlot) : null; }
    public boolean isRightClick() { return right; }
    public boolean isShiftClick() { return shift; }
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
}
