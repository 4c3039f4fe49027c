// Stand-in for the Paper API (stubs/paper-api): a player's death.
package org.bukkit.event.entity;

import org.bukkit.entity.Player;

public class PlayerDeathEvent extends EntityDeathEvent {
    public PlayerDeathEvent(Player player) { super(player); }

    @Override public Player getEntity() { return (Player) super.getEntity(); }
    public Player getPlayer() { return getEntity(); }
}
