// Stand-in for the Paper API (stubs/paper-api): potion effect types, each under its game key.
package org.bukkit.potion;

import java.util.Locale;

import org.bukkit.NamespacedKey;

public enum PotionEffectType {
    ABSORPTION, BLINDNESS, DARKNESS, FIRE_RESISTANCE, GLOWING, HASTE, HUNGER, INVISIBILITY, JUMP_BOOST, LEVITATION, MINING_FATIGUE,
    NAUSEA, NIGHT_VISION, POISON, REGENERATION, RESISTANCE, SATURATION, SLOW_FALLING, SLOWNESS, SPEED, STRENGTH, WATER_BREATHING,
    WEAKNESS, WITHER;

    public NamespacedKey getKey() { return NamespacedKey.minecraft(name().toLowerCase(Locale.ROOT)); }
}
