// Stand-in for the Paper API (stubs/paper-api): registries looked up by key.
package org.bukkit;

import java.util.Arrays;

import org.bukkit.potion.PotionEffectType;

public interface Registry<T> {
    Registry<PotionEffectType> POTION_EFFECT_TYPE = key -> Arrays.stream(PotionEffectType.values()).filter(type -> type.getKey().equals(key)).findFirst().orElse(null);

    T get(NamespacedKey key);
}
