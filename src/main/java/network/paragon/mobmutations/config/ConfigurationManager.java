/*
 * Loads, holds and writes back the plugin's seven YAML configurations. The main config.yml goes
 * through the plugin's own config handling, and six named files are read directly from the plugin
 * data folder. loadAll must run before the getters are used: until then each getter returns null,
 * and saveAll skips those nulls. Bundled defaults are copied only for files that are missing, so
 * admin edits on disk are kept.
 */
package network.paragon.mobmutations.config;

import java.io.File;
import java.io.IOException;

import network.paragon.mobmutations.MobMutations;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

public final class ConfigurationManager {
    private final MobMutations plugin;
    private FileConfiguration config;
    private FileConfiguration mobs;
    private FileConfiguration mutations;
    private FileConfiguration rewards;
    private FileConfiguration messages;
    private FileConfiguration bosses;
    private FileConfiguration abilities;

    public ConfigurationManager(MobMutations plugin) {
        this.plugin = plugin;
    }

    public void loadAll() {
        // Writes the bundled config.yml only when none exists yet.
        plugin.saveDefaultConfig();

        for (String file : new String[]{"mobs.yml", "mutations.yml", "rewards.yml", "messages.yml", "bosses.yml", "abilities.yml"}) {
            // With replace set to false, an existing file is left untouched and only missing
            // defaults are copied out.
            plugin.saveResource(file, false);
        }

        // Rereads config.yml from disk so that edits since the last load take effect, and
        // getConfig then returns that fresh copy.
        plugin.reloadConfig();
        this.config = plugin.getConfig();

        this.mobs = load("mobs.yml");
        this.mutations = load("mutations.yml");
        this.rewards = load("rewards.yml");
        this.messages = load("messages.yml");
        this.bosses = load("bosses.yml");
        this.abilities = load("abilities.yml");
    }

    /**
     * YamlConfiguration.loadConfiguration yields an empty configuration when the file is missing
     * or unreadable, so callers get an object rather than an exception.
     */
    private FileConfiguration load(String name) {
        return YamlConfiguration.loadConfiguration(new File(plugin.getDataFolder(), name));
    }

    public void saveAll() {
        save(config, "config.yml");
        save(mobs, "mobs.yml");
        save(mutations, "mutations.yml");
        save(rewards, "rewards.yml");
        save(messages, "messages.yml");
        save(bosses, "bosses.yml");
        save(abilities, "abilities.yml");
    }

    /**
     * A null configuration means loadAll never ran, so there is nothing to write. An IOException
     * is logged, not rethrown, so saveAll still attempts the remaining files.
     */
    private void save(FileConfiguration configuration, String file) {
        if (configuration == null) {
            return;
        }

        try {
            configuration.save(new File(plugin.getDataFolder(), file));
        } catch (IOException e) {
            plugin.getLogger().severe("Could not save " + file + ": " + e.getMessage());
        }
    }

    public FileConfiguration config() { return config; }
    public FileConfiguration mobs() { return mobs; }
    public FileConfiguration mutations() { return mutations; }
    public FileConfiguration rewards() { return rewards; }
    public FileConfiguration bosses() { return bosses; }
    public FileConfiguration abilities() { return abilities; }
    public FileConfiguration messages() { return messages; }
}
