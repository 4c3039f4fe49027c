/*
 * Stores and reads mutation tags in a living entity's persistent data container, under keys
 * namespaced to the plugin. mark writes three string values: the mutation id, the rarity name and
 * a fixed engine version. isMutated and getMutationId look only at the mutation id key, so that
 * key alone decides whether an entity counts as mutated. The boss and mutation keys are exposed
 * for other code to query directly.
 */
package network.paragon.mobmutations.entity;

import network.paragon.mobmutations.MobMutations;

import org.bukkit.NamespacedKey;
import org.bukkit.entity.LivingEntity;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

public final class EntityDataService {
    private final NamespacedKey mutation;
    private final NamespacedKey rarity;
    private final NamespacedKey version;
    private final NamespacedKey boss;

    public EntityDataService(MobMutations plugin) {
        mutation = new NamespacedKey(plugin, "mutation_id");
        rarity = new NamespacedKey(plugin, "mutation_rarity");
        version = new NamespacedKey(plugin, "mutation_engine_version");
        boss = new NamespacedKey(plugin, "boss");
    }

    public boolean isMutated(LivingEntity entity) {
        return entity.getPersistentDataContainer().has(mutation, PersistentDataType.STRING);
    }

    public String getMutationId(LivingEntity entity) {
        return entity.getPersistentDataContainer().get(mutation, PersistentDataType.STRING);
    }

    public NamespacedKey bossKey() {
        return boss;
    }

    public NamespacedKey mutationKey() {
        return mutation;
    }

    public void mark(LivingEntity entity, String mutationId, String rarityName) {
        PersistentDataContainer data = entity.getPersistentDataContainer();
        data.set(mutation, PersistentDataType.STRING, mutationId);
        data.set(rarity, PersistentDataType.STRING, rarityName);
        // The version value is a fixed literal, and nothing in this class reads the rarity or
        // version entries back.
        data.set(version, PersistentDataType.STRING, "1.3.0");
    }
}
