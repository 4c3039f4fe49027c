/*
 * Drives the plugin through console lines on the server that PluginTest starts, checking what
 * happens during play: natural-spawn mutations, mob and boss customization, built-in and
 * configured abilities, kill rewards and progression, ambient particles and the progress autosave.
 * Each test first changes a YAML file through configure, which reloads the plugin. It then spawns
 * mobs, lands hits or advances ticks, and reads the results from entity state, the printed effect
 * log or files in the data folder. The zombies helper pins ZOMBIE spawns to one mutation at chance
 * 1.0, so later spawns in a test are predictable.
 */
package network.paragon.mobmutations;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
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
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.Test;

class PlayTest extends PluginTest {
    /**
     * Reads the mutation id stored in the entity's persistent data under mobmutations:mutation_id;
     * null means the mob was not mutated, which the spawner check relies on.
     */
    private String mutation(LivingEntity entity) {
        return entity.getPersistentDataContainer().get(new NamespacedKey("mobmutations", "mutation_id"), PersistentDataType.STRING);
    }

    /** Natural ZOMBIE spawns always mutate, into the one mutation given. */
    private void zombies(String mutation) throws IOException {
        // Chance 1.0 takes the randomness out of the spawn roll, and a one-item list leaves a
        // single mutation to choose; configure also reloads the plugin, so the next spawn already
        // uses these settings.
        configure("mobs.yml", "mobs.ZOMBIE.spawn.chance", 1.0, "mobs.ZOMBIE.mutations", List.of(mutation));
    }

    /** Spawns a mob through the console and returns its entity number. */
    private String spawn(String type) {
        // The console prints a line containing "Spawned #<n>"; with (?s) the dots span newlines,
        // so output such as "...Spawned #7 ZOMBIE..." reduces to "7", which the hit lines use as
        // the entity reference. If no such line is printed, the whole output comes back unchanged.
        return run("spawn " + type).replaceAll("(?s).*Spawned #(\\d+).*", "$1");
    }

    /** Job 21: a natural spawn of an enabled mob rolls its chance and takes one of its mutations; a spawner's mob does not. */
    @Test void naturalSpawnsMutate() throws IOException {
        // Only the chance is set, so the mutation is drawn from the default list for ZOMBIE, which
        // the assertion below checks against six ids.
        configure("mobs.yml", "mobs.ZOMBIE.spawn.chance", 1.0);
        // Reading the effects before the spawn means the later effects call reports only what this
        // spawn produced, so the x1 and x18 counts are exact.
        run("effects", "spawn ZOMBIE");
        LivingEntity zombie = mobs().getLast();
        assertTrue(List.of("infernal", "vampiric", "frostbound", "toxic", "charged", "volatile").contains(mutation(zombie)), mutation(zombie));
        assertTrue(zombie.customName() != null && zombie.isCustomNameVisible());
        String effects = run("effects");
        assertTrue(effects.contains("particle FLASH x1") && effects.contains("particle END_ROD x18"), effects);
        // SPAWNER is not a natural spawn reason, so this mob gets no mutation id and mutation()
        // returns null.
        run("spawn ZOMBIE SPAWNER");
        assertNull(mutation(mobs().getLast()));
    }

    /** Job 22: the mob profile (multipliers, glow, full health, fire resistance, equipment, effects) and a boss profile's %mob% name. */
    @Test void customizationProfiles() throws IOException {
        zombies("toxic");
        configure("config.yml", "visuals.enabled", false);
        String profile = "mobs.ZOMBIE.customization.";
        // %mob% in the custom name becomes the mob's name, so "&c%mob% Brute" is listed as "Zombie
        // Brute" once the colour code is dropped. Equipment is given both as a TYPE:AMOUNT string
        // and as a serialized ItemStack, and speed:200:1 must yield a SPEED effect with amplifier
        // 1.
        configure("mobs.yml", profile + "health-multiplier", 2.0, profile + "damage-multiplier", 2.0, profile + "custom-name", "&c%mob% Brute",
                profile + "glowing", true, profile + "full-health", true, profile + "fire-resistance", true, profile + "potion-effects", List.of("speed:200:1"),
                profile + "equipment.off-hand", "ENDER_PEARL:64", profile + "equipment.chestplate", new ItemStack(Material.DIAMOND_CHESTPLATE));
        run("spawn ZOMBIE");
        LivingEntity zombie = mobs().getLast();
        // The 1e-9 tolerance absorbs floating-point error from the multipliers. Current health
        // (40) and max health (48) are asserted separately, so they are expected to differ here.
        assertEquals(48.0, zombie.getAttribute(Attribute.MAX_HEALTH).getBaseValue(), 1e-9);
        assertEquals(40.0, zombie.getHealth(), 1e-9);
        assertEquals(6.6, zombie.getAttribute(Attribute.ATTACK_DAMAGE).getBaseValue(), 1e-9);
        assertTrue(zombie.isGlowing());
        assertTrue(zombie.hasPotionEffect(PotionEffectType.FIRE_RESISTANCE));
        assertEquals(1, zombie.getPotionEffect(PotionEffectType.SPEED).getAmplifier());
        // The profile asks for 64 ender pearls, but an ender pearl stacks only to 16, so 16 is
        // what reaches the off hand.
        assertEquals(16, zombie.getEquipment().getItemInOffHand().getAmount());
        assertEquals(Material.DIAMOND_CHESTPLATE, zombie.getEquipment().getChestplate().getType());
        assertTrue(run("entities").contains("name \"Zombie Brute\""));

        // Only the boss name is overridden here; the health of 90 and the netherite helmet
        // asserted below come from the rest of the overlord entry in bosses.yml.
        configure("bosses.yml", "bosses.mutations.overlord.customization.custom-name", "&5%mob% Lord");
        // /pmm boss takes the boss id and a mob type, so %mob% resolves to Skeleton this time.
        run("/pmm boss overlord SKELETON");
        LivingEntity boss = mobs().getLast();
        assertTrue(run("entities").contains("name \"Skeleton Lord\""));
        assertEquals(90.0, boss.getHealth(), 1e-9);
        assertEquals(Material.NETHERITE_HELMET, boss.getEquipment().getHelmet().getType());
    }

    /** Job 23: the five built-in attack effects, the attack particle pulse and the per-attacker cooldown. */
    @Test void builtInAttackAbilities() throws IOException {
        // With custom abilities off, each hit below shows only the mutation's built-in attack
        // effect.
        configure("abilities.yml", "abilities.custom-enabled", false);
        zombies("infernal");
        // Lines read "hit <attacker> <victim> <damage>", with me standing for Steve; here the new
        // infernal zombie strikes Steve for 1.
        run("hit " + spawn("ZOMBIE") + " me 1");
        // 80 fire ticks is four seconds at 20 ticks per second.
        assertEquals(80, steve.getFireTicks());
        zombies("vampiric");
        String vampire = spawn("ZOMBIE");
        // Steve first deals 10 damage, then the vampire bites back for 5; the expected 11 is only
        // reachable if that bite healed the mob.
        run("hit me " + vampire + " 10", "hit " + vampire + " me 5");
        // The vampire is the most recently spawned mob, so it is last in mobs().
        assertEquals(11.0, mobs().getLast().getHealth(), 1e-9);
        zombies("frostbound");
        run("hit " + spawn("ZOMBIE") + " me 1");
        assertTrue(steve.hasPotionEffect(PotionEffectType.SLOWNESS));
        zombies("toxic");
        run("hit " + spawn("ZOMBIE") + " me 1");
        assertTrue(steve.hasPotionEffect(PotionEffectType.POISON));
        zombies("charged");
        String charged = spawn("ZOMBIE");
        // Two hits from the same charged zombie give one lightning strike but two FLAME pulses:
        // the per-attacker cooldown holds back the second strike, while the attack particle plays
        // on every hit.
        run("effects", "hit " + charged + " me 1", "hit " + charged + " me 1");
        String effects = run("effects");
        assertTrue(effects.contains("lightning x1") && effects.contains("particle FLAME x2"), effects);
    }

    /** Job 24: custom abilities on each trigger, with a cooldown and a chain of DAMAGE, IGNITE, KNOCKBACK, LIGHTNING, PARTICLE, SOUND, HEAL, EXPLOSION. */
    @Test void customAbilities() throws IOException {
        // The file is written directly rather than through configure, so nothing reloads it here;
        // the zombies call right after runs /pmm reload and loads it. strike names no trigger or
        // target, so it relies on the defaults, which the zombie's hits on Steve fire.
        Files.writeString(dataFile("abilities.yml").toPath(), """
                abilities:
                  profiles:
                    toxic:
                      strike:
                        cooldown-seconds: 60
                        steps:
                          step-1: {effect: {type: DAMAGE, amount: 3}}
                          step-2: {effect: {type: IGNITE, seconds: 2}}
                          step-3: {effect: {type: KNOCKBACK, amount: 1}}
                          step-4: {effect: {type: LIGHTNING}}
                      nova:
                        trigger: ON_DAMAGED
                        cooldown-seconds: 0
                        target: SELF
                        steps:
                          step-1: {effect: {type: PARTICLE, particle: SNOWFLAKE}}
                          step-2: {effect: {type: SOUND, sound: entity.blaze.shoot}}
                      siphon: {trigger: LOW_HEALTH, target: SELF, effect: {type: HEAL, amount: 5}}
                      fallout: {trigger: ON_DEATH, target: SELF, effect: {type: EXPLOSION, power: 3}}
                """);
        zombies("toxic");
        String zombie = spawn("ZOMBIE");
        // Steve starts at the player maximum of 20: 20 - 2 - 3 - 2 = 13. That shows the DAMAGE
        // step of 3 ran once, with the 60-second cooldown blocking it on the second hit.
        run("effects", "hit " + zombie + " me 2", "hit " + zombie + " me 2");
        assertEquals(13.0, steve.getHealth(), 1e-9);
        // IGNITE for 2 seconds equals 40 fire ticks.
        assertEquals(40, steve.getFireTicks());
        // The KNOCKBACK step leaves Steve with upward velocity.
        assertTrue(steve.getVelocity().getY() > 0);
        String effects = run("effects");
        assertTrue(effects.contains("lightning x1"), effects);
        effects = run("hit me " + zombie + " 1", "effects");
        // nova fires ON_DAMAGED with a cooldown of 0 and targets the zombie itself, so Steve's hit
        // plays its particle and sound.
        assertTrue(effects.contains("particle SNOWFLAKE x1") && effects.contains("sound entity.blaze.shoot x1"), effects);
        // 18 more damage takes the zombie low enough to fire siphon; the remaining 6 includes
        // siphon's 5-point HEAL.
        run("hit me " + zombie + " 18");
        assertEquals(6.0, mobs().getLast().getHealth(), 1e-9);
        // 20 damage kills the zombie, which fires fallout's ON_DEATH EXPLOSION of power 3.
        effects = run("hit me " + zombie + " 20", "effects");
        assertTrue(effects.contains("explosion 3.0 x1"), effects);
    }

    /** Job 29: a player's kill of a mutated mob: death particles, the volatile blast, ON_DEATH abilities, points, rewards of each pool. */
    @Test void mutatedMobDeath() throws IOException {
        zombies("volatile");
        // Weight 0 keeps the volatile pool's points entry from ever being picked, and a kill
        // milestone every 1 kill pays that bonus on this first kill.
        configure("rewards.yml", "rewards.mutations.volatile.pool.points.weight", 0, "rewards.bonuses.kill-milestone.every", 1);
        String output = run("hit me " + spawn("ZOMBIE") + " 100");
        // The chat line shows only the 13 base points; the Points total of 23 in /pmm progress
        // also counts the bonuses added on top.
        assertTrue(output.contains("[Steve] MobMutations » +13 base points • Level 1 • New discovery!"), output);
        assertTrue(output.contains("[Server] ran: give Steve emerald 3"), output);
        assertEquals(15, steve.getTotalExperience());
        String effects = run("effects");
        // LARGE_SMOKE is the death particle, and the 2.5 explosion with its sound is the volatile
        // blast.
        assertTrue(effects.contains("particle LARGE_SMOKE x2") && effects.contains("explosion 2.5 x1") && effects.contains("sound entity.generic.explode x1"), effects);
        String progress = run("/pmm progress");
        assertTrue(progress.contains("Points: 23") && progress.contains("Discoveries: 1/7") && progress.contains("Streak: 1"), progress);
    }

    /** Job 30: a player's death resets the kill streak but keeps the best. */
    @Test void playerDeathResetsStreak() throws IOException {
        zombies("toxic");
        // die kills Steve after the kill that raised the streak to 1, so the best stays at 1 while
        // the current streak drops to 0.
        run("hit me " + spawn("ZOMBIE") + " 100", "die");
        assertTrue(run("/pmm progress").contains("Streak: 0 (Best 1)"));
    }

    /** Job 31: the visuals timer shows ambient particles around mutated mobs only. */
    @Test void ambientParticles() throws IOException {
        zombies("toxic");
        // Of the two zombies, only the natural one is mutated; the effects call here clears what
        // the spawns printed before ticking.
        run("spawn ZOMBIE", "spawn ZOMBIE SPAWNER", "effects");
        // After 19 ticks the visuals timer has not run; the 20th tick runs it once, and x1 proves
        // only the mutated zombie got a smoke particle.
        assertFalse(run("tick 19", "effects").contains("particle SMOKE"));
        assertTrue(run("tick", "effects").contains("particle SMOKE x1"));
    }

    /** Job 32: progress is saved every 200 ticks, and only when it changed. */
    @Test void progressAutosave() throws IOException {
        zombies("toxic");
        // The kill changes progress, but at 199 ticks the 200-tick autosave has not run yet, so no
        // file exists.
        run("hit me " + spawn("ZOMBIE") + " 100", "tick 199");
        assertFalse(dataFile("player-progress.yml").exists());
        run("tick");
        assertTrue(Files.readString(dataFile("player-progress.yml").toPath()).contains("points: 22"));
        // After the file is deleted, another full 200 ticks with no new progress must not recreate
        // it, which shows saves happen only when progress changed.
        assertTrue(dataFile("player-progress.yml").delete());
        run("tick 200");
        assertFalse(dataFile("player-progress.yml").exists());
    }
}
