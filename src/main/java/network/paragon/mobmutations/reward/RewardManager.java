/*
 * Grants rewards to the player who killed a mutated mob, drawing each reward from pools in the
 * rewards config. giveRewards decides which pools apply: the mutation's own pool, then the
 * first-discovery, boss and kill-milestone bonuses driven by the ProgressAward. Each pool must
 * pass a drop-chance check, is re-read from config, and is rolled one to ten times with weighted
 * picks. grant applies each pick to the player, and the plugin's granted counter rises only for
 * picks that took effect.
 */
package network.paragon.mobmutations.reward;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ThreadLocalRandom;

import network.paragon.mobmutations.MobMutations;
import network.paragon.mobmutations.mutation.Mutation;
import network.paragon.mobmutations.progression.ProgressAward;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * Holds only the plugin reference; pool contents are re-read from the rewards config on every
 * kill.
 */
public final class RewardManager {
    private final MobMutations plugin;

    public RewardManager(MobMutations plugin) {
        this.plugin = plugin;
    }

    public void giveRewards(LivingEntity entity, Mutation mutation, Player killer, ProgressAward award) {
        // With no killer nothing is granted; the master switch defaults to on when the key is
        // missing.
        if (killer == null || !plugin.config().rewards().getBoolean("rewards.enabled", true)) return;
        rollConfiguredPool(killer, "rewards.mutations." + mutation.id(), true);
        // A null award limits the kill to the mutation pool alone.
        if (award != null && award.firstDiscovery()) rollConfiguredPool(killer, "rewards.bonuses.first-discovery", false);
        if (award != null && award.bossKill()) {
            String bossPath = "rewards.bosses." + mutation.id();
            // A boss pool keyed by mutation id replaces the generic boss-kill bonus rather than
            // adding to it.
            if (plugin.config().rewards().isConfigurationSection(bossPath)) {
                rollConfiguredPool(killer, bossPath, false);
            } else {
                rollConfiguredPool(killer, "rewards.bonuses.boss-kill", false);
            }
        }
        if (award != null) {
            // Negative values are raised to zero, and zero turns milestones off; with every = 10
            // the 10th, 20th and 30th kills trigger, the 25th does not.
            int every = Math.max(0, plugin.config().rewards().getInt("rewards.bonuses.kill-milestone.every", 10));
            if (every > 0 && award.totalKills() > 0 && award.totalKills() % every == 0) {
                rollConfiguredPool(killer, "rewards.bonuses.kill-milestone", false);
            }
        }
    }

    private void rollConfiguredPool(Player killer, String path, boolean globalDefault) {
        // Pools absent from config are skipped without a roll.
        if (!plugin.config().rewards().isConfigurationSection(path)) return;
        // Only mutation pools fall back to the global drop chance; bonus pools default to always dropping.
        double defaultChance = globalDefault
                ? plugin.config().rewards().getDouble("rewards.drop-chance", 1.0D)
                : 1.0D;
        double chance = clamp(plugin.config().rewards().getDouble(path + ".drop-chance", defaultChance));
        // nextDouble is in [0, 1), so a chance of 1.0 always passes and 0.25 passes about one roll
        // in four.
        if (ThreadLocalRandom.current().nextDouble() > chance) return;
        List<Reward> rewards = read(path);
        if (rewards.isEmpty()) return;
        // Rolls are independent and may pick the same reward again; configured values are clamped,
        // so 0 becomes 1 and 50 becomes 10.
        int rolls = Math.clamp(plugin.config().rewards().getInt(path + ".rolls", 1), 1, 10);
        for (int i = 0; i < rolls; i++) {
            Reward selected = weighted(rewards);
            if (selected != null && grant(killer, selected)) plugin.incrementRewardsGranted();
        }
    }

    /**
     * Builds the list in the pool's key order; entries whose type names no RewardType are left
     * out.
     */
    private List<Reward> read(String base) {
        List<Reward> out = new ArrayList<>();
        ConfigurationSection pool = plugin.config().rewards().getConfigurationSection(base + ".pool");
        if (pool == null) return out;
        for (String id : pool.getKeys(false)) {
            String p = base + ".pool." + id;
            RewardType type;
            try {
                // Type defaults to COMMAND and is matched case-insensitively, so "item" selects
                // ITEM.
                type = RewardType.valueOf(plugin.config().rewards().getString(p + ".type", "COMMAND").toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException ignored) {
                continue;
            }
            // Amount is at least 1 and weight at least 0, so a negative weight counts as zero.
            out.add(new Reward(type,
                    plugin.config().rewards().getString(p + ".value", ""),
                    Math.max(1, plugin.config().rewards().getInt(p + ".amount", 1)),
                    Math.max(0.0D, plugin.config().rewards().getDouble(p + ".weight", 1.0D))));
        }
        return out;
    }

    // Picks a reward with probability proportional to its weight.
    private Reward weighted(List<Reward> rewards) {
        double total = rewards.stream().mapToDouble(Reward::weight).sum();
        if (total <= 0.0D) return null;
        // Example: weights 1 and 3 give total 4; a roll of 2.5 becomes 1.5 after the first entry
        // and -1.5 after the second, so the second is chosen.
        double roll = ThreadLocalRandom.current().nextDouble(total);
        for (Reward reward : rewards) {
            roll -= reward.weight();
            if (roll <= 0.0D) return reward;
        }
        // Covers floating-point rounding leaving roll slightly above zero after the last entry.
        return rewards.get(rewards.size() - 1);
    }

    /**
     * Returns false for a blank command or an unknown or air material, which keeps those picks out
     * of the granted count.
     */
    private boolean grant(Player player, Reward reward) {
        return switch (reward.type()) {
            case EXPERIENCE -> { player.giveExp(Math.max(0, reward.amount())); yield true; }
            case POINTS -> { plugin.progression().addPoints(player, reward.amount()); yield true; }
            case COMMAND -> {
                // %player% becomes the killer's name, and the command runs from the console once
                // per unit of amount.
                String command = reward.value().replace("%player%", player.getName());
                if (command.isBlank()) yield false;
                for (int i = 0; i < reward.amount(); i++) {
                    plugin.getServer().dispatchCommand(plugin.getServer().getConsoleSender(), command);
                }
                yield true;
            }
            case ITEM -> {
                Material material = Material.matchMaterial(reward.value().toUpperCase(Locale.ROOT));
                if (material == null || material.isAir()) yield false;
                // Hand out in full stacks; whatever doesn't fit is dropped at the player's feet.
                int remaining = Math.max(1, reward.amount());
                while (remaining > 0) {
                    // Example: 150 of a material that stacks to 64 gives stacks of 64, 64 and 22.
                    int cap = Math.min(remaining, material.getMaxStackSize());
                    ItemStack stack = new ItemStack(material, cap);
                    player.getInventory().addItem(stack).values().forEach(leftover ->
                            player.getWorld().dropItemNaturally(player.getLocation(), leftover));
                    remaining -= cap;
                }
                yield true;
            }
        };
    }

    /**
     * Keeps the drop chance in [0, 1], so 1.5 behaves as 1 and -0.2 as 0.
     */
    private double clamp(double value) {
        return Math.clamp(value, 0.0D, 1.0D);
    }
}
