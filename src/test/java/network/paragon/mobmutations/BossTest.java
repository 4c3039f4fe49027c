package network.paragon.mobmutations;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.bukkit.attribute.Attribute;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mob;
import org.junit.jupiter.api.Test;

class BossTest extends PluginTest {
    private static final String AI = "bosses.mutations.overlord.ai.", ARENA = "bosses.mutations.overlord.encounter.arena.";

    /** Spawns the overlord boss at Steve (entity #2) with ambient particles off. */
    private LivingEntity boss() throws IOException {
        configure("config.yml", "visuals.ambient-enabled", false);
        run("/pmm boss overlord");
        return mobs().get(0);
    }

    private double base(LivingEntity entity, Attribute attribute) {
        return entity.getAttribute(attribute).getBaseValue();
    }

    private long count(EntityType type) {
        return mobs().stream().filter(mob -> mob.getType() == type).count();
    }

    private void assertContains(String out, String... parts) {
        for (String part : parts) assertTrue(out.contains(part), part + " in:\n" + out);
    }

    /** Job 25: a hit under a threshold enters the phase; each boss tick keeps the bar's progress, title and viewers. */
    @Test void job25PhaseEntryAndBar() throws IOException {
        LivingEntity boss = boss();
        double speed = base(boss, Attribute.MOVEMENT_SPEED);
        run("tick 20", "effects");
        String out = run("join Bob", "hit me 2 50", "effects", "tick 20", "bars");
        assertContains(out, "[Steve] Overlord the Zombie enters phase 2!", "[Bob] Overlord the Zombie enters phase 2!",
                // phase particle and sound, then the phase ability dark-pulse: portal, lightning, growl
                "particle SOUL_FIRE_FLAME x1", "sound entity.ender_dragon.growl x2", "particle PORTAL x1", "lightning x1",
                "[Steve] Overlord calls for aid! (phase 2)", "bar Overlord - Zombie [Phase 2] 0.5 [Steve, Bob]");
        assertEquals(speed * 1.15, base(boss, Attribute.MOVEMENT_SPEED), 1e-9);
        // the AI phase rescales for the second player at once: 7.5 damage x 1.08
        assertEquals(8.1, base(boss, Attribute.ATTACK_DAMAGE), 1e-9);
        assertEquals(3, count(EntityType.SKELETON));
        assertContains(run("tp 100 64 0.5", "tick 10", "bars"), "[Phase 2] 0.5 [Bob]");
    }

    /** Sound names as Sound constants or left unset: boss spawn, encounter intro, phase, dynamic event and the phase ability's steps (lightning and sound) all play. */
    @Test void soundConstantNames() throws IOException {
        configure("config.yml", "visuals.packages.mythic.sound", "ENTITY_WARDEN_ROAR", "encounter-experience.dynamic-events.interval-ticks", 20,
                "encounter-experience.dynamic-events.events", List.of(Map.of("type", "SOUND")));
        configure("bosses.yml", "bosses.mutations.overlord.phases.2.sound", "ENTITY_RAVAGER_ROAR",
                "bosses.mutations.overlord.encounter.intro", List.of(Map.of("type", "sound", "sound", "ENTITY_WITHER_AMBIENT")));
        configure("abilities.yml", "abilities.profiles.overlord.dark-pulse.steps.step-3.effect", Map.of("type", "SOUND"));
        boss();
        assertContains(run("effects", "tick 20", "effects", "hit me 2 50", "effects"), "sound entity.warden.roar x1", "sound entity.wither.ambient x1",
                "sound block.respawn_anchor.charge x1", "sound entity.ravager.roar x1", "sound entity.player.levelup x2");
    }

    /** Boss phase selection: thresholds from bosses.yml, the health the hit leaves, one big hit skipping a phase. */
    @Test void phaseSelection() throws IOException {
        configure("bosses.yml", "bosses.mutations.overlord.phases.2.health-threshold-percent", 0.9,
                "bosses.mutations.overlord.encounter.phases.2", List.of());
        LivingEntity boss = boss();
        assertFalse(run("hit me 2 5").contains("enters phase"));
        assertContains(run("hit me 2 10"), "enters phase 2!");
        assertFalse(run("hit me 2 40").contains("enters phase"));
        assertContains(run("effects", "hit me 2 10"), "enters phase 3!");
        assertEquals(35, boss.getHealth(), 1e-9);
        // the phase 3 sequence strikes lightning (dark-pulse strikes too) and heals 10 after 10 ticks
        assertContains(run("tick 20", "effects"), "lightning x2");
        assertEquals(45, boss.getHealth(), 1e-9);
        String out = run("/pmm boss overlord", "hit me 3 70", "tick 30");
        assertContains(out, "enters phase 3!");
        assertFalse(out.contains("phase 2"), out);
    }

    /** Job 26: the AI tick scales for the players near, aims at its strategy's pick, chases it and triggers a hazard. */
    @Test void job26AiTick() throws IOException {
        configure("bosses.yml", AI + "hazards.interval-ticks", 40, AI + "hazards.pool", List.of(Map.of("type", "LIGHTNING")));
        LivingEntity boss = boss();
        run("tp 10.5 64 0.5", "join Bob", "tp 0.5 64 0.5", "hit me Bob 5", "tick 10", "effects");
        // LOWEST_HEALTH picks the hurt Bob, two players scale the damage by 1.08, the AGGRESSIVE boss runs at Bob
        assertEquals(server.getPlayerExact("Bob"), ((Mob) boss).getTarget());
        assertEquals(8.1, base(boss, Attribute.ATTACK_DAMAGE), 1e-9);
        assertEquals("0.34,0.12,0.0", boss.getVelocity().toString());
        assertContains(run("tick 30", "effects"), "lightning x1");
    }

    /** Job 26 hazards: damage pulse, knockback pulse, minion wave and particle burst around the boss. */
    @Test void hazards() throws IOException {
        configure("bosses.yml", AI + "hazards.interval-ticks", 40, AI + "hazards.pool", List.of(Map.of("type", "DAMAGE_PULSE", "damage", 3.0)));
        boss();
        run("tp 3.5 64 0.5", "tick 40");
        assertEquals(17, steve.getHealth(), 1e-9);
        configure("bosses.yml", AI + "hazards.pool", List.of(Map.of("type", "KNOCKBACK_PULSE", "strength", 0.5)));
        run("tick 40");
        assertEquals("0.5,0.28,0.0", steve.getVelocity().toString());
        configure("bosses.yml", AI + "hazards.pool", List.of(Map.of("type", "MINION_WAVE", "mob", "SKELETON", "count", 2)));
        run("tick 40");
        assertEquals(2, mobs().stream().filter(mob -> mob.getType() == EntityType.SKELETON && ((Mob) mob).getTarget() == steve).count());
        configure("bosses.yml", AI + "hazards.pool", List.of(Map.of("type", "PARTICLE_BURST")));
        assertContains(run("effects", "tick 40", "effects"), "particle SOUL_FIRE_FLAME x1");
    }

    /** Job 26 movement: TACTICAL retreat, minion coordination, anti-cheese, the jump beyond combat range, ERRATIC strafe. */
    @Test void aiMovement() throws IOException {
        configure("bosses.yml", AI + "personality", "TACTICAL", AI + "hazards.enabled", false, AI + "decision-interval-ticks", 10,
                AI + "anti-cheese.trigger-after-ticks", 20);
        LivingEntity boss = boss();
        run("spawn SKELETON CUSTOM", "tp 2.5 64 0.5", "tick 10");
        assertEquals("-0.3,0.28,0.0", boss.getVelocity().toString());
        assertEquals(steve, ((Mob) mobs().get(1)).getTarget());
        // ten blocks above: after 20 ticks of that the boss moves 8 blocks up toward Steve
        run("tp 0.5 74 0.5", "tick 10");
        assertEquals(64, boss.getLocation().getY(), 1e-9);
        run("tick 10");
        assertEquals(72, boss.getLocation().getY(), 1e-9);
        // past max-combat-range 28 it jumps reposition.max-step 7 toward Steve
        run("tp 40.5 72 0.5", "tick 10");
        assertEquals(7.5, boss.getLocation().getX(), 1e-9);
        configure("bosses.yml", AI + "personality", "ERRATIC");
        run("tp 12.5 72 0.5", "tick 600");
        assertEquals(0.16, boss.getVelocity().getY(), 1e-9);
        assertEquals(0.35, Math.abs(boss.getVelocity().getZ()), 1e-9);
    }

    /** AI target strategy and enrage: FARTHEST and NEAREST pick by distance; under the enrage threshold the boss speeds up once. */
    @Test void targetStrategyAndEnrage() throws IOException {
        configure("bosses.yml", AI + "target-strategy", "FARTHEST", AI + "hazards.enabled", false, AI + "enrage.health-threshold", 0.5);
        LivingEntity boss = boss();
        run("tp 5.5 64 0.5", "join Bob", "tp 2.5 64 0.5", "tick 10");
        assertEquals(server.getPlayerExact("Bob"), ((Mob) boss).getTarget());
        configure("bosses.yml", AI + "target-strategy", "NEAREST");
        run("tick 10");
        assertEquals(steve, ((Mob) boss).getTarget());
        run("hit me 2 55", "effects");
        double speed = base(boss, Attribute.MOVEMENT_SPEED);
        assertContains(run("tick 10", "effects"), "particle ANGRY_VILLAGER x1");
        assertEquals(speed * 1.2, base(boss, Attribute.MOVEMENT_SPEED), 1e-9);
        // the enraged chase is faster
        assertEquals("0.48,0.12,0.0", boss.getVelocity().toString());
        run("tick 40");
        assertEquals(speed * 1.2, base(boss, Attribute.MOVEMENT_SPEED), 1e-9);
    }

    /** Job 27: the intro, phase and death sequences run their actions in turn; the death clears the minions. */
    @Test void job27EncounterSequences() throws IOException {
        boss();
        run("effects");
        String out = run("tick 9", "effects");
        assertContains(out, "[Steve title] Overlord | The Zombie awakens");
        assertFalse(out.contains("sound") || out.contains("PORTAL"), out);
        assertContains(run("tick 1", "effects"), "sound entity.wither.spawn x1", "particle PORTAL x1");
        assertContains(run("hit me 2 50", "tick 20"), "[Steve] Overlord calls for aid! (phase 2)");
        assertEquals(3, count(EntityType.SKELETON));
        out = run("effects", "hit me 2 100", "tick 19", "effects");
        assertContains(out, "[Steve] Overlord has been defeated!", "particle TOTEM_OF_UNDYING");
        assertEquals(0, count(EntityType.SKELETON));
        assertFalse(out.contains("has fallen"), out);
        assertContains(run("tick 1"), "[Server] ran: say Overlord has fallen!");
    }

    /** Encounter timeout and leash: past the leash the boss is pulled back; at the timeout the encounter resets and the boss tick drops the bar. */
    @Test void timeoutAndLeash() throws IOException {
        configure("bosses.yml", ARENA + "leash-radius", 5, ARENA + "timeout-ticks", 100, AI + "distance.max-combat-range", 2, AI + "hazards.enabled", false);
        LivingEntity boss = boss();
        // the AI jumps the boss 6 blocks toward Steve, the leash of 5 pulls it back
        assertContains(run("tp 8.5 64 0.5", "tick 10"), "[Steve] The encounter boss cannot leave the arena.");
        assertEquals(0.5, boss.getLocation().getX(), 1e-9);
        run("hit me 2 50", "tick 70");
        assertEquals(3, count(EntityType.SKELETON));
        assertTrue(boss.isValid());
        String out = run("tick 30", "bars");
        assertContains(out, "[Steve] MobMutations » Encounter timed out.", "[Phase 2] 0.4444444444444444 []");
        assertFalse(boss.isValid());
        assertEquals(0, mobs().size());
    }

    /** Idle reset: an encounter no player ever joined, or all its players left, resets after idle-timeout-ticks and respawns at the arena. */
    @Test void idleResetRespawns() throws IOException {
        configure("bosses.yml", ARENA + "idle-timeout-ticks", 50, ARENA + "respawn-on-reset", true, ARENA + "respawn-delay-ticks", 20,
                ARENA + "location", Map.of("world", "world", "x", 200.5, "y", 64.0, "z", 0.5));
        LivingEntity near = boss();
        run("/pmm encounter overlord start");
        LivingEntity far = mobs().get(1);
        assertEquals(200.5, far.getLocation().getX(), 1e-9);
        run("tick 60");
        assertFalse(far.isValid());
        // Steve joined the encounter at his side, so that one stays
        assertTrue(near.isValid());
        run("tick 20");
        LivingEntity fresh = mobs().get(1);
        assertEquals(200.5, fresh.getLocation().getX(), 1e-9);
        assertTrue(fresh.getPersistentDataContainer().getKeys().toString().contains("mobmutations:boss"));
        run("tp 0.5 64 100", "tick 10");
        assertFalse(near.isValid());
    }

    /** KILL_MINIONS counts kills toward its amount: one of two leaves it open when the boss dies before the next tick. */
    @Test void minionObjectiveCountsKills() throws IOException {
        configure("config.yml", "encounter-experience.dynamic-events.interval-ticks", 20);
        configure("bosses.yml", "bosses.mutations.overlord.encounter.objectives", List.of(Map.of("type", "KILL_MINIONS", "amount", 2)));
        boss();
        run("tick 60");
        assertEquals(3, count(EntityType.ZOMBIE));
        assertFalse(run("hit me 3 100", "hit me 2 200").contains("ENCOUNTER COMPLETE"));
    }

    /** Job 28: objectives on the HUD, dynamic events in turn, attempts, wins and fails in encounter-stats.yml, the completion announcement. */
    @Test void job28EncounterExperience() throws IOException {
        configure("config.yml", "encounter-experience.dynamic-events.interval-ticks", 20);
        boss();
        String out = run("effects", "tick 60", "effects");
        assertContains(out, "[Steve action bar] Overlord • Phase 1 • 2/5 objectives • 1.0s", "sound block.respawn_anchor.charge x1", "lightning x1");
        assertEquals(3, count(EntityType.ZOMBIE));
        // killing both wave minions completes KILL_MINIONS; the list then wraps round to the particle burst
        assertContains(run("hit me 3 100", "hit me 4 100", "tick 20", "effects"), "3/5 objectives • 4.0s", "particle SOUL_FIRE_FLAME x1");
        assertContains(run("hit me 2 200"), "[Steve] ENCOUNTER COMPLETE • Overlord");
        configure("bosses.yml", "bosses.mutations.overlord.encounter.objectives", List.of(Map.of("type", "SURVIVE")));
        assertFalse(run("/pmm boss overlord", "tick 10", "hit me 5 200").contains("ENCOUNTER COMPLETE"));
        assertContains(Files.readString(dataFile("encounter-stats.yml").toPath()), "attempts: 2", "wins: 1", "fails: 1");
    }
}
