/*
 * Applies a customization section to a living entity, taken either from the mobs config for the
 * entity's type or from the bosses config for a mutation id. Both entry points share one routine
 * that scales attributes within caps, then sets name, glow, healing, fire resistance, equipment
 * and potion effects. Attribute scaling runs first so that a full-health heal uses the already
 * scaled maximum. Malformed entries are skipped rather than thrown, and nothing here is stored
 * between calls.
 */
package network.paragon.mobmutations.custom;

import java.util.List;
import java.util.Locale;

import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import network.paragon.mobmutations.MobMutations;
import network.paragon.mobmutations.mutation.Mutation;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.LivingEntity;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/**
 * Applies YAML-driven mob and boss customization to living entities.
 * Absent values leave the entity unchanged.
 */
public final class CustomizationService {
    private final MobMutations plugin;

    public CustomizationService(MobMutations plugin) {
        this.plugin = plugin;
    }

    /** Apply the profile configured for the entity's type. */
    public void applyMobProfile(LivingEntity entity) {
        // The key uses the enum constant name, so a zombie reads "mobs.ZOMBIE.customization".
        String path = "mobs." + entity.getType().name() + ".customization";
        ConfigurationSection section = plugin.config().mobs().getConfigurationSection(path);
        if (section != null) {
            applySection(entity, section);
        }
    }

    /** Apply the customization configured for a boss mutation. */
    public void applyBossProfile(LivingEntity entity, Mutation mutation) {
        // Boss sections are keyed by mutation id under "bosses.mutations".
        String path = "bosses.mutations." + mutation.id() + ".customization";
        ConfigurationSection section = plugin.config().bosses().getConfigurationSection(path);
        if (section != null) {
            applySection(entity, section);
        }
    }

    private void applySection(LivingEntity entity, ConfigurationSection section) {
        // Health, damage and speed caps come from the main config's settings, while armor,
        // toughness, knockback resistance and follow range use fixed caps.
        setMultiplier(entity, Attribute.MAX_HEALTH, section.getDouble("health-multiplier", 1.0),
                plugin.config().config().getDouble("settings.max-health-cap", 100.0));
        setMultiplier(entity, Attribute.ATTACK_DAMAGE, section.getDouble("damage-multiplier", 1.0),
                plugin.config().config().getDouble("settings.max-damage-cap", 50.0));
        setMultiplier(entity, Attribute.MOVEMENT_SPEED, section.getDouble("speed-multiplier", 1.0),
                plugin.config().config().getDouble("settings.max-speed-cap", 1.0));
        setMultiplier(entity, Attribute.ARMOR, section.getDouble("armor-multiplier", 1.0), 30.0);
        setMultiplier(entity, Attribute.ARMOR_TOUGHNESS, section.getDouble("armor-toughness-multiplier", 1.0), 30.0);
        setMultiplier(entity, Attribute.KNOCKBACK_RESISTANCE, section.getDouble("knockback-resistance-multiplier", 1.0), 1.0);
        setMultiplier(entity, Attribute.FOLLOW_RANGE, section.getDouble("follow-range-multiplier", 1.0), 256.0);

        // Visibility is only changed when a non-blank name is applied. "&" color codes are parsed,
        // and %mob% becomes the readable type name.
        if (section.isSet("custom-name")) {
            String name = section.getString("custom-name", "");
            if (!name.isBlank()) {
                name = name.replace("%mob%", pretty(entity.getType().name()));
                entity.customName(LegacyComponentSerializer.legacyAmpersand().deserialize(name));
                entity.setCustomNameVisible(section.getBoolean("name-visible", true));
            }
        }

        // Defaulting to the current state means a missing key keeps whatever glow the entity
        // already has.
        entity.setGlowing(section.getBoolean("glowing", entity.isGlowing()));
        if (section.getBoolean("full-health", false)) {
            AttributeInstance maxHealth = entity.getAttribute(Attribute.MAX_HEALTH);
            if (maxHealth != null) {
                entity.setHealth(maxHealth.getValue());
            }
        }
        if (section.getBoolean("fire-resistance", false)) {
            // Fire ticks are cleared to put out an already burning entity. The effect then lasts
            // Integer.MAX_VALUE ticks at amplifier 0, ambient, with no particles and no icon.
            entity.setFireTicks(0);
            PotionEffectType type = Registry.POTION_EFFECT_TYPE.get(NamespacedKey.minecraft("fire_resistance"));
            if (type != null) {
                entity.addPotionEffect(new PotionEffect(type, Integer.MAX_VALUE, 0, true, false, false));
            }
        }
        applyEquipment(entity, section.getConfigurationSection("equipment"));
        applyEffects(entity, section.getStringList("potion-effects"));
    }

    /**
     * A multiplier of exactly 1.0 leaves the base untouched. For example, base health 20 at 3.0
     * with cap 100 becomes 60, while 10.0 gives 200, which is clamped to 100. A negative
     * multiplier clamps to 0.
     */
    private void setMultiplier(LivingEntity entity, Attribute attribute, double multiplier, double cap) {
        if (multiplier == 1.0) {
            return;
        }
        AttributeInstance instance = entity.getAttribute(attribute);
        if (instance == null) {
            return;
        }
        instance.setBaseValue(Math.max(0.0, Math.min(cap, instance.getBaseValue() * multiplier)));
        // Current health is lowered to the new maximum when it would exceed it, but raising the
        // maximum does not heal.
        if (attribute == Attribute.MAX_HEALTH) {
            entity.setHealth(Math.min(instance.getValue(), entity.getHealth()));
        }
    }

    /**
     * Each slot key is optional, and an entity without equipment is left as is.
     */
    private void applyEquipment(LivingEntity entity, ConfigurationSection section) {
        if (section == null) {
            return;
        }

        EntityEquipment equipment = entity.getEquipment();
        if (equipment == null) {
            return;
        }

        setConfigured(equipment, Slot.HAND, section.get("hand"));
        setConfigured(equipment, Slot.OFF_HAND, section.get("off-hand"));
        setConfigured(equipment, Slot.HEAD, section.get("helmet"));
        setConfigured(equipment, Slot.CHEST, section.get("chestplate"));
        setConfigured(equipment, Slot.LEGS, section.get("leggings"));
        setConfigured(equipment, Slot.FEET, section.get("boots"));
    }

    /**
     * The value may be an ItemStack deserialized from YAML or a material string. Any other type is
     * ignored.
     */
    private void setConfigured(EntityEquipment equipment, Slot slot, Object object) {
        if (object instanceof ItemStack stack) {
            set(equipment, slot, stack);
        } else if (object instanceof String text) {
            set(equipment, slot, text);
        }
    }

    /** Parses "MATERIAL" or "MATERIAL:amount" and equips the resulting item. */
    private void set(EntityEquipment equipment, Slot slot, String text) {
        // For example, "diamond_sword:3" matches DIAMOND_SWORD, and the amount 3 is cut to the max
        // stack size of 1. A non-numeric amount stays 1, and zero or a negative amount becomes 1.
        if (text == null || text.isBlank()) {
            return;
        }
        String[] parts = text.split(":", 2);
        Material material = Material.matchMaterial(parts[0].trim().toUpperCase(Locale.ROOT));
        // Materials with no item form cannot be equipped, so they are dropped.
        if (material == null || !material.isItem()) {
            return;
        }
        int amount = 1;
        if (parts.length == 2) {
            try {
                amount = Math.max(1, Integer.parseInt(parts[1]));
            } catch (NumberFormatException ignored) {
            }
        }
        set(equipment, slot, new ItemStack(material, Math.min(amount, material.getMaxStackSize())));
    }

    private void set(EntityEquipment equipment, Slot slot, ItemStack stack) {
        // Null or air never clears a slot. The stack is cloned so the configured item is not
        // shared with the entity.
        if (stack == null || stack.getType().isAir()) {
            return;
        }
        switch (slot) {
            case HAND -> equipment.setItemInMainHand(stack.clone());
            case OFF_HAND -> equipment.setItemInOffHand(stack.clone());
            case HEAD -> equipment.setHelmet(stack.clone());
            case CHEST -> equipment.setChestplate(stack.clone());
            case LEGS -> equipment.setLeggings(stack.clone());
            case FEET -> equipment.setBoots(stack.clone());
        }
    }

    /** Entries are "effect:duration[:amplifier]"; malformed or unknown entries are skipped. */
    private void applyEffects(LivingEntity entity, List<String> effects) {
        for (String entry : effects) {
            // For example, "speed:200:1" gives speed for 200 ticks at amplifier 1. Parts beyond
            // the third are ignored, and the effect is ambient, particle-free and shows an icon.
            String[] parts = entry.split(":");
            if (parts.length < 2) {
                continue;
            }
            try {
                String name = parts[0].trim().toLowerCase(Locale.ROOT);
                PotionEffectType type = Registry.POTION_EFFECT_TYPE.get(NamespacedKey.minecraft(name));
                if (type == null) {
                    continue;
                }
                // A name that forms no valid key or a bad number in either field skips the whole
                // entry. Duration is at least 1 tick, and amplifier is at least 0.
                int duration = Math.max(1, Integer.parseInt(parts[1]));
                int amplifier = parts.length >= 3 ? Math.max(0, Integer.parseInt(parts[2])) : 0;
                entity.addPotionEffect(new PotionEffect(type, duration, amplifier, true, false, true));
            } catch (IllegalArgumentException ignored) {
            }
        }
    }

    /**
     * Turns "CAVE_SPIDER" into "Cave Spider". Empty pieces from doubled underscores are skipped,
     * and the final trim drops the trailing space.
     */
    private String pretty(String raw) {
        StringBuilder builder = new StringBuilder();
        for (String part : raw.toLowerCase(Locale.ROOT).split("_")) {
            if (!part.isEmpty()) {
                builder.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1)).append(' ');
            }
        }
        return builder.toString().trim();
    }

    /**
     * Internal slot keys that the item setter maps to the matching equipment setter.
     */
    private enum Slot { HAND, OFF_HAND, HEAD, CHEST, LEGS, FEET }
}
