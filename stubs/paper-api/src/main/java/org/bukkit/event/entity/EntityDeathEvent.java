// Stand-in for the Paper API (stubs/paper-api): a living entity's death, with its drops and experience.
package org.bukkit.event.entity;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.entity.LivingEntity;
import org.bukkit.event.Event;
import org.bukkit.inventory.ItemStack;

public class EntityDeathEvent extends Event {
    private final LivingEntity entity;
    private final List<ItemStack> drops = new ArrayList<>();
    private int droppedExp;

    public EntityDeathEvent(LivingEntity entity, int droppedExp) { this.entity = entity; this.droppedExp = droppedExp; }

    public LivingEntity getEntity() { return entity; }
    public List<ItemStack> getDrops() { return drops; }
    public int getDroppedExp() { return droppedExp; }
    public void setDroppedExp(int exp) { droppedExp = exp; }
}
