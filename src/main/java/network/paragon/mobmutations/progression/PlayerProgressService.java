/*
 * Keeps per-player progression in one YAML document under players.<uuid>, loaded once from
 * player-progress.yml when the service is built. recordKill, resetStreak and addPoints change that
 * document in memory and mark it dirty, and saveIfDirty or save writes it back to disk. Points
 * come from mutation rarity plus discovery, boss and streak bonuses. Level is derived from total
 * points each time and is never stored. While progression is disabled in the main config, the
 * writers change nothing and recordKill reports the stored figures with zero points.
 */
package network.paragon.mobmutations.progression;

import java.io.File;
import java.io.IOException;
import java.util.List;

import network.paragon.mobmutations.MobMutations;
import network.paragon.mobmutations.mutation.Mutation;
import network.paragon.mobmutations.mutation.MutationRarity;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

/**
 * Tracks per-player mutation hunting progress.
 *
 * <p>Progress is stored in a separate player-progress.yml file.</p>
 */
public final class PlayerProgressService {

    private final MobMutations plugin;
    private final File file;
    private YamlConfiguration data;
    /**
     * Set by every write and cleared only after a successful save, so changes kept after a failed
     * save are written again by the next saveIfDirty.
     */
    private boolean dirty;

    public PlayerProgressService(MobMutations plugin) {
        this.plugin = plugin;
        this.file = new File(plugin.getDataFolder(), "player-progress.yml");
        this.data = YamlConfiguration.loadConfiguration(file);
    }

    public ProgressAward recordKill(Player player, Mutation mutation, boolean bossKill) {
        if (!enabled()) {
            return snapshotAward(player, mutation, bossKill, 0, false);
        }

        String base = base(player);
        String mutationPath = base + ".mutations." + mutation.id();
        // A mutation counts as discovered when it has no stored kills yet, so the first kill of
        // each mutation id earns the bonus once.
        boolean firstDiscovery = data.getInt(mutationPath + ".kills", 0) == 0;

        int mutationKills = data.getInt(mutationPath + ".kills", 0) + 1;
        int totalKills = data.getInt(base + ".kills.total", 0) + 1;
        int streak = data.getInt(base + ".streak.current", 0) + 1;
        // The best streak is updated in the same step, so it never falls below the current streak.
        int bestStreak = Math.max(streak, data.getInt(base + ".streak.best", 0));

        int points = rarityPoints(mutation.rarity());
        if (firstDiscovery) {
            points += configInt("progression.points.first-discovery-bonus", 10);
        }
        if (bossKill) {
            points += configInt("progression.points.boss-kill-bonus", 25);
        }

        // A negative bonus-every is treated as zero, which turns the streak bonus off. With the
        // default of 5, the bonus lands on streaks 5, 10, 15 and so on.
        int every = Math.max(0, configInt("progression.streak.bonus-every", 5));
        if (every > 0 && streak % every == 0) {
            points += Math.max(0, configInt("progression.streak.bonus-points", 5));
        }

        // With default settings, an EPIC first discovery on streak 5 earns 8 + 10 + 5 = 23 points,
        // which are added to the stored total; a boss kill would add 25 more.
        int totalPoints = data.getInt(base + ".points", 0) + Math.max(0, points);

        data.set(base + ".name", player.getName());
        data.set(base + ".points", totalPoints);
        data.set(base + ".kills.total", totalKills);
        data.set(mutationPath + ".kills", mutationKills);
        data.set(mutationPath + ".last-kill", System.currentTimeMillis());
        data.set(base + ".streak.current", streak);
        data.set(base + ".streak.best", bestStreak);
        if (firstDiscovery) {
            data.set(mutationPath + ".discovered", System.currentTimeMillis());
        }
        if (bossKill) {
            data.set(base + ".kills.bosses", data.getInt(base + ".kills.bosses", 0) + 1);
            data.set(base + ".bosses." + mutation.id() + ".kills", data.getInt(base + ".bosses." + mutation.id() + ".kills", 0) + 1);
            // The first defeat time is written only once per boss mutation, while last-kill is
            // overwritten on every kill.
            if (!data.contains(base + ".bosses." + mutation.id() + ".first-defeated")) {
                data.set(base + ".bosses." + mutation.id() + ".first-defeated", System.currentTimeMillis());
            }
        }

        dirty = true;

        // The level in the award comes from the new total, matching what level returns after this
        // call.
        return new ProgressAward(points, totalPoints, levelFor(totalPoints), totalKills, mutationKills, streak, bestStreak, firstDiscovery, bossKill);
    }

    public void resetStreak(Player player) {
        if (!enabled()) {
            return;
        }
        String path = base(player) + ".streak.current";
        // Writing only when the streak is nonzero keeps repeated deaths from marking the file
        // dirty.
        if (data.getInt(path, 0) != 0) {
            data.set(path, 0);
            dirty = true;
        }
    }

    public void addPoints(Player player, int amount) {
        if (!enabled() || amount <= 0) {
            return;
        }
        String path = base(player) + ".points";
        data.set(path, data.getInt(path, 0) + amount);
        data.set(base(player) + ".name", player.getName());
        dirty = true;
    }

    public int points(Player player) {
        return data.getInt(base(player) + ".points", 0);
    }

    public int level(Player player) {
        return levelFor(points(player));
    }

    public int totalKills(Player player) {
        return data.getInt(base(player) + ".kills.total", 0);
    }

    public int bossKills(Player player) {
        return data.getInt(base(player) + ".kills.bosses", 0);
    }

    public int currentStreak(Player player) {
        return data.getInt(base(player) + ".streak.current", 0);
    }

    public int bestStreak(Player player) {
        return data.getInt(base(player) + ".streak.best", 0);
    }

    public int mutationKills(Player player, String mutationId) {
        return data.getInt(base(player) + ".mutations." + mutationId + ".kills", 0);
    }

    public boolean discovered(Player player, String mutationId) {
        return mutationKills(player, mutationId) > 0;
    }

    public int discoveries(Player player) {
        ConfigurationSection section = data.getConfigurationSection(base(player) + ".mutations");
        if (section == null) {
            return 0;
        }
        // Only mutation entries with positive kills are counted, so an entry without kills is not
        // a discovery.
        return (int) section.getKeys(false).stream().filter(id -> data.getInt(base(player) + ".mutations." + id + ".kills", 0) > 0).count();
    }

    public List<String> discoveredIds(Player player) {
        ConfigurationSection section = data.getConfigurationSection(base(player) + ".mutations");
        if (section == null) {
            return List.of();
        }
        return section.getKeys(false).stream().filter(id -> data.getInt(base(player) + ".mutations." + id + ".kills", 0) > 0).sorted().toList();
    }

    public String summary(Player player) {
        // The denominator counts every loaded mutation, enabled or not.
        int total = plugin.mutations().size();
        return "§5§lMobMutations Progress §8• §f" + player.getName()
                + "\n§7Level: §d" + level(player) + " §8• §7Points: §f" + points(player)
                + "\n§7Mutation kills: §f" + totalKills(player) + " §8• §7Boss kills: §f" + bossKills(player)
                + "\n§7Discoveries: §f" + discoveries(player) + "§7/§f" + total
                + " §8• §7Streak: §f" + currentStreak(player) + " §8(§7Best §f" + bestStreak(player) + "§8)";
    }

    public int levelFor(int points) {
        int pointsPerLevel = Math.max(1, configInt("progression.levels.points-per-level", 100));
        int maxLevel = Math.max(1, configInt("progression.levels.max-level", 100));
        // Level starts at 1 for zero or negative points. With 100 points per level, 250 points
        // give 1 + 2 = 3, capped at max-level. Both settings are raised to at least 1, which also
        // keeps the division from being by zero.
        return Math.min(maxLevel, 1 + Math.max(0, points) / pointsPerLevel);
    }

    public boolean enabled() {
        return plugin.config().config().getBoolean("progression.enabled", true);
    }

    public void saveIfDirty() {
        if (!dirty) {
            return;
        }
        save();
    }

    public void save() {
        // The save is abandoned only if the folder is absent, cannot be created and still is not a
        // directory; the last check covers a folder that appeared between the first two checks.
        if (!plugin.getDataFolder().exists() && !plugin.getDataFolder().mkdirs() && !plugin.getDataFolder().isDirectory()) {
            plugin.getLogger().severe("Could not create plugin data folder for player progression.");
            return;
        }
        try {
            data.save(file);
            dirty = false;
        } catch (IOException exception) {
            plugin.getLogger().severe("Could not save player-progress.yml: " + exception.getMessage());
        }
    }

    private ProgressAward snapshotAward(Player player, Mutation mutation, boolean bossKill, int points, boolean firstDiscovery) {
        // Reports the stored figures unchanged, with the given points and discovery flag, for use
        // when recording is turned off.
        return new ProgressAward(points, points(player), level(player), totalKills(player), mutationKills(player, mutation.id()), currentStreak(player), bestStreak(player), firstDiscovery, bossKill);
    }

    private int rarityPoints(MutationRarity rarity) {
        String path = "progression.points.rarity." + rarity.name();
        // These defaults apply when the rarity's path under progression.points.rarity is missing,
        // and negative configured values are raised to zero.
        int defaultValue = switch (rarity) {
            case COMMON -> 2;
            case UNCOMMON -> 3;
            case RARE -> 5;
            case EPIC -> 8;
            case LEGENDARY -> 12;
            case MYTHIC -> 20;
        };
        return Math.max(0, configInt(path, defaultValue));
    }

    private int configInt(String path, int fallback) {
        return plugin.config().config().getInt(path, fallback);
    }

    private String base(Player player) {
        // Keying by UUID keeps progress across name changes; the stored name is only a label,
        // refreshed on each write.
        return "players." + player.getUniqueId();
    }
}
