// Stand-in for the Paper API (stubs/paper-api): a living entity: attributes, health and death, potion effects, equipment.
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.Map;

import org.bukkit.Location;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public class LivingEntity extends Entity {
    private final Map<Attribute, AttributeInstance> attributes = new EnumMap<>(Attribute.class);
    private final Map<PotionEffectType, PotionEffect> effects = new EnumMap<>(PotionEffectType.class);
    private final EntityEquipment equipment = new EntityEquipment();
    private double health;
    private Player killer;

    public LivingEntity(EntityType type, Location location) {
        super(type, location);
        boolean player = type == EntityType.PLAYER;
        // Defaults here depend only on being a player or zombie, with max health 20 for all; Paper
        // gives each entity type its own base values.
        double[] base = {20, player ? 1 : 3, player ? 0.1 : 0.23, type == EntityType.ZOMBIE ? 2 : 0, 0, 0, 35};
        for (Attribute attribute : Attribute.values()) {
            if (player && attribute == Attribute.FOLLOW_RANGE) continue;
            AttributeInstance instance = new AttributeInstance(attribute, base[attribute.ordinal()]);
            attributes.put(attribute, instance);
        }
        attributes.get(Attribute.MAX_HEALTH).onChange(() -> health = Math.min(health, maxHealth()));
        health = maxHealth();
    }

    private double maxHealth() { return attributes.get(Attribute.MAX_HEALTH).getValue(); }

    public AttributeInstance getAttribute(Attribute attribute) { return attributes.get(attribute); }
    public double getHealth() { return health; }

    public void setHealth(double health) {
        if (health < 0 || health > maxHealth()) throw new IllegalArgumentException("Health must be between 0 and " + maxHealth() + "(" + health + ")");
        this.health = health;
        if (health <= 0) getWorld().getServer().kill(this);
    }

    /** Lowers health; at 0 the server fires the death event with the last player that damaged it as the killer. */
    public void damage(double amount, Entity source) {
        if (dead) return;
        if (source instanceof Player player) killer = player;
        // The full amount is taken here, with no armour, resistance or damage event, unlike
        // Paper's damage.
        health = Math.max(0, health - amount);
        if (health <= 0) getWorld().getServer().kill(this);
    }

    public void damage(double amount) { damage(amount, null); }
    public Player getKiller() { return killer; }
    public void resetAfterDeath() { health = maxHealth(); killer = null; effects.clear(); }
    public EntityEquipment getEquipment() { return equipment; }
    public boolean addPotionEffect(PotionEffect effect) { effects.put(effect.getType(), effect); return true; }
    public boolean hasPotionEffect(PotionEffectType type) { return effects.containsKey(type); }
    public PotionEffect getPotionEffect(PotionEffectType type) { return effects.get(type); }
    public Collection<PotionEffect> getActivePotionEffects() { return new ArrayList<>(effects.values()); }
}
