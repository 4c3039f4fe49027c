/*
 * Checks the plugin's configuration rules one area at a time: which spawns mutate under global and
 * per-mob conditions, attribute caps and clamps, reward pools and weights, progression points and
 * levels, and ability cooldowns and conditions. Settings change through configure or by replacing
 * whole YAML files with write; both reload the plugin before the next console line. mutatesWith
 * sets options for a single spawn and then clears them, so later checks see only the settings left
 * in place by configure. kill spawns a mob, finds it as the last line of the entities listing, and
 * has Steve hit it for 1000.
 */
package network.paragon.mobmutations;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.attribute.Attribute;
import org.bukkit.entity.LivingEntity;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.junit.jupiter.api.Test;

class RulesTest extends PluginTest {
    /** Runs a console spawn line and tells whether the mob it made is mutated. */
    private boolean mutates(String line) {
        run(line);
        List<LivingEntity> living = steve.getWorld().getLivingEntities();
        // Players joined before the spawn, so the mob just made is last in the world's
        // living-entity list; only the presence of the mutation_id key counts, not its value.
        return living.getLast().getPersistentDataContainer().has(new NamespacedKey("mobmutations", "mutation_id"), PersistentDataType.STRING);
    }

    /** Whether a natural ZOMBIE mutates with the settings given (pairs of path and value), which are removed again afterwards. */
    private boolean mutatesWith(String file, Object... pathsAndValues) throws IOException {
        configure(file, pathsAndValues);
        boolean mutated = mutates("spawn ZOMBIE");
        // Setting each value to null and saving removes those keys from the file, so the next
        // check starts from the earlier settings. The caller's array is changed in place.
        for (int i = 0; i < pathsAndValues.length; i += 2) pathsAndValues[i + 1] = null;
        configure(file, pathsAndValues);
        return mutated;
    }

    /** Spawns a mob with the line given, then Steve kills it; returns what the server printed. */
    private String kill(String spawnLine) {
        run(spawnLine);
        // The last line of the entities listing is the newest entity, printed as "#<n> ..."; the
        // regex keeps n, and 1000 damage makes the hit a kill.
        String[] lines = run("entities").split("\n");
        return run("hit me " + lines[lines.length - 1].replaceAll("^#(\\d+).*", "$1") + " 1000");
    }

    private void write(String file, String yaml) throws IOException {
        // Replaces the whole file, unlike configure, which merges keys into what is already there.
        Files.writeString(dataFile(file).toPath(), yaml);
        run("/pmm reload");
    }

    private int count(Material material) {
        int total = 0;
        // Slots 0 to 35 are the player's hotbar and main inventory; armour and off-hand slots are
        // not counted.
        for (int slot = 0; slot < 36; slot++) {
            ItemStack item = steve.getInventory().getItem(slot);
            if (item != null && item.getType() == material) total += item.getAmount();
        }
        return total;
    }

    /** The per-mob chance wins over the global one (even at 0), other spawn reasons, unlisted or disabled mobs are skipped. */
    @Test void mutationChanceAndSpawnReasons() throws IOException {
        // The global chance is 1.0, so every false result below comes from a rule, not from the
        // roll.
        configure("config.yml", "settings.mutation-chance", 1.0);
        // A per-mob chance of 0.0 overrides the global 1.0 instead of falling back to it.
        assertFalse(mutatesWith("mobs.yml", "mobs.ZOMBIE.spawn.chance", 0.0));
        assertTrue(mutates("spawn ZOMBIE"));
        // DEFAULT, like a spawn with no reason given, counts as natural; SPAWNER does not.
        assertTrue(mutates("spawn ZOMBIE DEFAULT"));
        assertFalse(mutates("spawn ZOMBIE SPAWNER"));
        assertFalse(mutates("spawn COW"));
        assertFalse(mutatesWith("config.yml", "settings.enabled", false));
        // With only-natural-spawns off, the SPAWNER spawn mutates too.
        configure("config.yml", "settings.only-natural-spawns", false);
        assertTrue(mutates("spawn ZOMBIE SPAWNER"));
        configure("mobs.yml", "mobs.ZOMBIE.enabled", false);
        assertFalse(mutates("spawn ZOMBIE"));
    }

    /** Global conditions: worlds, dimension, light, Y (inclusive) and a nearby player. */
    @Test void globalSpawnConditions() throws IOException {
        configure("mobs.yml", "mobs.ZOMBIE.spawn.chance", 1.0);
        // A list of only "world" with no mode blocks the spawn, so the default mode excludes
        // listed worlds; in whitelist mode, listing only world_nether blocks it as well.
        assertFalse(mutatesWith("config.yml", "conditions.worlds.list", List.of("world")));
        assertFalse(mutatesWith("config.yml", "conditions.worlds.mode", "whitelist", "conditions.worlds.list", List.of("world_nether")));
        assertFalse(mutatesWith("config.yml", "conditions.min-light-level", 1));
        // The spawn is at Y 64 and the limit is inclusive: max-y 63 refuses it and 64 accepts it.
        assertFalse(mutatesWith("config.yml", "conditions.max-y", 63));
        assertTrue(mutatesWith("config.yml", "conditions.max-y", 64));
        // Steve stands between 2 and 3 blocks from the spawn point, so a radius of 2 finds no
        // player and 3 finds him.
        assertFalse(mutatesWith("config.yml", "conditions.require-player-nearby", true, "conditions.player-radius", 2.0));
        assertTrue(mutatesWith("config.yml", "conditions.require-player-nearby", true, "conditions.player-radius", 3.0));
        // Mobs spawn where Steve stands; with the world lists cleared again, the end is still
        // refused while the nether is accepted.
        run("tp 0.5 64 0.5 world_the_end");
        assertFalse(mutates("spawn ZOMBIE"));
        run("tp 0.5 64 0.5 world_nether");
        assertTrue(mutates("spawn ZOMBIE"));
    }

    /** Per-mob conditions: worlds, biome list, Y, light, difficulty, weather, time window (also across midnight), moon, player count. */
    @Test void perMobSpawnConditions() throws IOException {
        String spawn = "mobs.ZOMBIE.spawn.";
        configure("mobs.yml", spawn + "chance", 1.0);
        assertFalse(mutatesWith("mobs.yml", spawn + "world-mode", "whitelist", spawn + "worlds", List.of("world_nether")));
        assertFalse(mutatesWith("mobs.yml", spawn + "biomes", List.of("PLAINS")));
        // Biome names match regardless of case, and the spawn is in plains: PLAINS in the default
        // mode blocks it, plains in whitelist mode allows it, and desert in whitelist mode blocks
        // it.
        assertTrue(mutatesWith("mobs.yml", spawn + "biome-mode", "whitelist", spawn + "biomes", List.of("plains")));
        assertFalse(mutatesWith("mobs.yml", spawn + "biome-mode", "whitelist", spawn + "biomes", List.of("desert")));
        assertFalse(mutatesWith("mobs.yml", spawn + "min-y", 65));
        assertFalse(mutatesWith("mobs.yml", spawn + "min-light", 1));
        // The world is on NORMAL difficulty; "hard" fails and "NORMAL" passes.
        assertFalse(mutatesWith("mobs.yml", spawn + "difficulty", "hard"));
        assertTrue(mutatesWith("mobs.yml", spawn + "difficulty", "NORMAL"));
        assertFalse(mutatesWith("mobs.yml", spawn + "require-storm", true));
        run("weather rain");
        assertTrue(mutatesWith("mobs.yml", spawn + "require-storm", true));
        assertFalse(mutatesWith("mobs.yml", spawn + "require-thunder", true));
        run("weather thunder");
        assertTrue(mutatesWith("mobs.yml", spawn + "require-thunder", true));
        // The starting time lies outside 13000..23000, and after "time 14000" it lies inside.
        assertFalse(mutatesWith("mobs.yml", spawn + "min-time", 13000, spawn + "max-time", 23000));
        run("time 14000");
        assertTrue(mutatesWith("mobs.yml", spawn + "min-time", 13000, spawn + "max-time", 23000));
        // A min of 22000 above a max of 2000 makes the window wrap past midnight: 14000 is outside
        // it, while 23000 and 1000 are both inside.
        assertFalse(mutatesWith("mobs.yml", spawn + "min-time", 22000, spawn + "max-time", 2000));
        run("time 23000");
        assertTrue(mutatesWith("mobs.yml", spawn + "min-time", 22000, spawn + "max-time", 2000));
        run("time 1000");
        assertTrue(mutatesWith("mobs.yml", spawn + "min-time", 22000, spawn + "max-time", 2000));
        // The current moon phase is full moon; phase names match regardless of case.
        assertFalse(mutatesWith("mobs.yml", spawn + "moon-phases", List.of("NEW_MOON")));
        assertTrue(mutatesWith("mobs.yml", spawn + "moon-phases", List.of("full_moon")));
        // Only Steve is nearby until Alex joins; with two players, max-nearby-players 1 then
        // fails.
        assertFalse(mutatesWith("mobs.yml", spawn + "min-nearby-players", 2));
        run("join Alex");
        assertTrue(mutatesWith("mobs.yml", spawn + "min-nearby-players", 2));
        assertFalse(mutatesWith("mobs.yml", spawn + "max-nearby-players", 1));
    }

    /** Profile multipliers stop at the configured caps; the mutation clamps damage to 0.01 and sets knockback resistance within 0..1. */
    @Test void attributeCapsAndClamps() throws IOException {
        String profile = "mobs.ZOMBIE.customization.";
        configure("config.yml", "settings.max-health-cap", 30.0, "settings.max-speed-cap", 0.5);
        configure("mutations.yml", "mutations.toxic.health-multiplier", 1.0, "mutations.toxic.knockback-resistance", 5.0);
        configure("mobs.yml", "mobs.ZOMBIE.spawn.chance", 1.0, "mobs.ZOMBIE.mutations", List.of("toxic"),
                profile + "health-multiplier", 2.0, profile + "speed-multiplier", 10.0, profile + "damage-multiplier", -1.0);
        run("spawn ZOMBIE");
        LivingEntity zombie = mobs().getLast();
        assertEquals(30.0, zombie.getAttribute(Attribute.MAX_HEALTH).getBaseValue(), 1e-9);
        assertEquals(0.5, zombie.getAttribute(Attribute.MOVEMENT_SPEED).getBaseValue(), 1e-9);
        assertEquals(0.01, zombie.getAttribute(Attribute.ATTACK_DAMAGE).getBaseValue(), 1e-9);
        assertEquals(1.0, zombie.getAttribute(Attribute.KNOCKBACK_RESISTANCE).getBaseValue(), 1e-9);
    }

    /** Rolls, weights (0 is never picked), stacked items, drop chances (pool over global), unknown types, boss pool over boss-kill bonus. */
    @Test void rewardPoolsAndWeights() throws IOException {
        configure("mobs.yml", "mobs.ZOMBIE.spawn.chance", 1.0, "mobs.ZOMBIE.mutations", List.of("toxic"));
        // The global drop chance of 0 is overridden by toxic's own 1.0. Three rolls over a pool
        // whose only weighted entry is pearls give 3 × 20 = 60 pearls. frostbound sets no drop
        // chance, so the global 0.0 applies and its experience never drops. The BOGUS type must be
        // skipped without a SEVERE log, since stopServer fails on one.
        write("rewards.yml", """
                rewards:
                  drop-chance: 0.0
                  mutations:
                    toxic:
                      drop-chance: 1.0
                      rolls: 3
                      pool:
                        never: {type: COMMAND, value: 'say never', weight: 0}
                        pearls: {type: ITEM, value: ENDER_PEARL, amount: 20}
                    frostbound:
                      pool:
                        xp: {type: EXPERIENCE, amount: 5}
                  bonuses:
                    first-discovery:
                      pool:
                        odd: {type: BOGUS, amount: 5}
                    boss-kill:
                      pool:
                        emerald: {type: ITEM, value: EMERALD}
                  bosses:
                    overlord:
                      pool:
                        diamond: {type: ITEM, value: DIAMOND, amount: 3}
                """);
        assertFalse(kill("spawn ZOMBIE").contains("say never"));
        assertEquals(60, count(Material.ENDER_PEARL));
        // The 60 pearls are split into stacks of at most 16, so slot 0 holds a full stack.
        assertEquals(16, steve.getInventory().getItem(0).getAmount());
        configure("mobs.yml", "mobs.ZOMBIE.mutations", List.of("frostbound"));
        kill("spawn ZOMBIE");
        assertEquals(0, steve.getTotalExperience());
        // A boss with its own bosses pool pays that pool (3 diamonds) instead of the boss-kill
        // bonus emerald.
        kill("/pmm boss overlord");
        assertEquals(3, count(Material.DIAMOND));
        assertEquals(0, count(Material.EMERALD));
        // With the overlord pool removed, the boss-kill bonus pool pays its emerald instead.
        configure("rewards.yml", "rewards.bosses.overlord", null);
        kill("/pmm boss overlord");
        assertEquals(1, count(Material.EMERALD));
    }

    /** Points per rarity, discovery and boss bonuses, the streak bonus, levels under the cap, and progression turned off. */
    @Test void progressionPointsLevelsAndStreak() throws IOException {
        configure("rewards.yml", "rewards.enabled", false);
        configure("config.yml", "progression.levels.points-per-level", 10, "progression.levels.max-level", 2,
                "progression.streak.bonus-every", 2, "progression.streak.bonus-points", 7);
        configure("mobs.yml", "mobs.ZOMBIE.spawn.chance", 1.0, "mobs.ZOMBIE.mutations", List.of("toxic"));
        // 12 points at 10 per level already reach level 2; after the next kill's 9 points the
        // level stays 2 because max-level is 2.
        assertTrue(kill("spawn ZOMBIE").contains("+12 base points • Level 2 • New discovery!"));
        String second = kill("spawn ZOMBIE");
        assertTrue(second.contains("+9 base points • Level 2") && !second.contains("New discovery"), second);
        assertTrue(kill("/pmm boss overlord").contains("+55 base points"));
        configure("config.yml", "progression.enabled", false);
        assertTrue(kill("spawn ZOMBIE").contains("+0 base points"));
        // 76 is the sum 12 + 9 + 55 from the messages; the kill made with progression off adds no
        // points and leaves the streak at 3.
        String progress = run("/pmm progress");
        assertTrue(progress.contains("Points: 76") && progress.contains("Boss kills: 1") && progress.contains("Streak: 3"), progress);
    }

    /** Chance 0, cooldowns of 0 and 60 seconds, each condition kind, and LOW_HEALTH once per dip. */
    @Test void abilityCooldownsAndConditions() throws IOException {
        // Each ability plays a different particle, so the effect log shows which fired. A
        // threshold of 0.5 makes LOW_HEALTH fire once health falls below half of max health.
        write("abilities.yml", """
                abilities:
                  low-health-threshold: 0.5
                  profiles:
                    toxic:
                      never: {chance: 0, target: SELF, effect: {type: PARTICLE, particle: FLAME}}
                      always: {cooldown-seconds: 0, target: SELF, effect: {type: PARTICLE, particle: HEART}}
                      once: {cooldown-seconds: 60, target: SELF, effect: {type: PARTICLE, particle: PORTAL}}
                      healthy: {cooldown-seconds: 0, target: SELF, conditions: {health-above-percent: 0.5}, effect: {type: PARTICLE, particle: WITCH}}
                      hurt: {cooldown-seconds: 0, target: SELF, conditions: {health-below-percent: 0.5}, effect: {type: PARTICLE, particle: CLOUD}}
                      crowd: {cooldown-seconds: 0, target: SELF, conditions: {nearby-players-at-least: 2, nearby-radius: 8}, effect: {type: PARTICLE, particle: SNOWFLAKE}}
                      nether: {cooldown-seconds: 0, target: SELF, conditions: {world: world_nether}, effect: {type: PARTICLE, particle: LAVA}}
                      admin: {cooldown-seconds: 0, target: SELF, conditions: {player-permission: paragonmobmutations.admin}, effect: {type: PARTICLE, particle: ENCHANT}}
                      rain: {cooldown-seconds: 0, target: SELF, conditions: {require-rain: true}, effect: {type: PARTICLE, particle: BUBBLE}}
                      night: {cooldown-seconds: 0, target: SELF, conditions: {time-min: 22000, time-max: 2000}, effect: {type: PARTICLE, particle: SOUL}}
                      low: {trigger: LOW_HEALTH, cooldown-seconds: 0, target: SELF, effect: {type: PARTICLE, particle: NOTE}}
                """);
        configure("mobs.yml", "mobs.ZOMBIE.spawn.chance", 1.0, "mobs.ZOMBIE.mutations", List.of("toxic"));
        String zombie = run("spawn ZOMBIE").replaceAll("(?s).*Spawned #(\\d+).*", "$1");
        // The zombie hits Steve for 0.1 while it is at full health, Steve is op and alone, the
        // weather is clear and the time is inside the 22000..2000 window. So HEART, PORTAL, WITCH,
        // ENCHANT and SOUL fire, and chance 0 keeps FLAME silent.
        String first = run("effects", "hit " + zombie + " me 0.1", "effects");
        for (String fired : List.of("HEART", "PORTAL", "WITCH", "ENCHANT", "SOUL")) assertTrue(first.contains("particle " + fired), fired + first);
        for (String quiet : List.of("FLAME", "CLOUD", "SNOWFLAKE", "LAVA", "BUBBLE")) assertFalse(first.contains("particle " + quiet), quiet + first);
        // deop removes the permission, Alex makes two players nearby, and rain and time 12000
        // change the other conditions. Steve's 12 damage takes the zombie below half health, which
        // fires LOW_HEALTH's NOTE.
        assertTrue(run("deop", "join Alex", "weather rain", "time 12000", "hit me " + zombie + " 12", "effects").contains("particle NOTE"));
        // A further hit while still below half does not fire NOTE again: LOW_HEALTH fires once per
        // dip below the threshold.
        assertFalse(run("hit me " + zombie + " 1", "effects").contains("particle NOTE"));
        // On the second zombie hit, HEART fires again with cooldown 0 while PORTAL is on its
        // 60-second cooldown. CLOUD replaces WITCH because health is below half, SNOWFLAKE fires
        // for two players and BUBBLE for rain. ENCHANT stays off after deop, and SOUL is off
        // because 12000 lies outside the night window.
        String second = run("hit " + zombie + " me 0.1", "effects");
        for (String fired : List.of("HEART", "CLOUD", "SNOWFLAKE", "BUBBLE")) assertTrue(second.contains("particle " + fired), fired + second);
        for (String quiet : List.of("FLAME", "PORTAL", "WITCH", "ENCHANT", "SOUL", "LAVA")) assertFalse(second.contains("particle " + quiet), quiet + second);
    }
}
