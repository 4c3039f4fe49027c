/*
 * Builds the in-memory mutation registry from the mutations configuration and answers lookups
 * against it. load clears the map and rebuilds it from each key under mutations, filling any
 * missing field with a default, so it must run before get, all, size or forMob return anything.
 * Keys are stored lowercased and get lowercases its argument, so lookups ignore case. forMob joins
 * this registry with the mobs configuration by resolving the mutation ids listed for a mob and
 * keeping the enabled ones.
 */
package network.paragon.mobmutations.mutation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import network.paragon.mobmutations.MobMutations;
import network.paragon.mobmutations.config.ConfigurationManager;

import org.bukkit.configuration.ConfigurationSection;

/**
 * Central registry responsible for loading and storing mutations.
 *
 * <p>Mutations and mob-to-mutation assignments are read from
 * configuration files.
 */
public final class MutationManager {

    private final MobMutations plugin;
    private final ConfigurationManager config;
    /**
     * A LinkedHashMap keeps entries in the order their keys appear in the file, so all returns
     * mutations in that order.
     */
    private final Map<String, Mutation> map = new LinkedHashMap<>();

    public MutationManager(MobMutations plugin, ConfigurationManager config) {
        this.plugin = plugin;
        this.config = config;
    }

    /**
     * Loads mutation definitions.
     */
    public void load() {
        map.clear();

        ConfigurationSection section = config.mutations().getConfigurationSection("mutations");

        if (section == null) {
            return;
        }

        for (String id : section.getKeys(false)) {

            String path = "mutations." + id;

            Mutation m = new Mutation(
                    id,
                    config.mutations().getString(path + ".display-name", id),
                    MutationRarity.parse(config.mutations().getString(path + ".rarity", "COMMON")),
                    config.mutations().getBoolean(path + ".enabled", true),
                    config.mutations().getDouble(path + ".health-multiplier", 1.0),
                    config.mutations().getDouble(path + ".damage-multiplier", 1.0),
                    config.mutations().getDouble(path + ".speed-multiplier", 1.0),
                    config.mutations().getDouble(path + ".knockback-resistance", 0.0),
                    config.mutations().getDouble(path + ".follow-range-multiplier", 1.0),
                    config.mutations().getString(path + ".custom-name", ""),
                    config.mutations().getBoolean(path + ".name-visible", true),
                    config.mutations().getBoolean(path + ".glowing", false),
                    config.mutations().getBoolean(path + ".particles", true),
                    config.mutations().getBoolean(path + ".fire-resistance", false)
            );

            // Two ids that differ only in case share one key, and the later one replaces the
            // earlier; the record still keeps the id in its original case.
            map.put(id.toLowerCase(Locale.ROOT), m);
        }
    }

    public Mutation get(String id) {
        // A null id yields null instead of throwing from toLowerCase.
        return id == null ? null : map.get(id.toLowerCase(Locale.ROOT));
    }

    public Collection<Mutation> all() {
        return Collections.unmodifiableCollection(map.values());
    }

    public int size() {
        return map.size();
    }

    /**
     * Returns all enabled mutations assigned to a mob type.
     *
     * @param mob mob identifier from mobs.yml
     * @return list of mutations
     */
    public List<Mutation> forMob(String mob) {
        List<Mutation> list = new ArrayList<>();

        // A missing mob or list gives an empty result. Ids that are unknown or point to disabled
        // mutations are skipped, and a repeated id is added once for each time it is listed.
        for (String id : config.mobs().getStringList("mobs." + mob + ".mutations")) {
            Mutation m = get(id);

            if (m != null && m.enabled()) {
                list.add(m);
            }
        }

        return list;
    }

    /**
     * Checks whether a mob type is enabled for mutations.
     */
    public boolean mobEnabled(String mob) {
        return config.mobs().getBoolean("mobs." + mob + ".enabled", false);
    }
}
