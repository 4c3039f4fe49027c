/*
 * Drives the plugin's editor menus as the player Steve. The inherited run sends commands and menu
 * actions and returns the printed text; the actions include click with a slot and an optional
 * right or shift, drag, menu and tp. The inherited yaml reads a saved file, so each check compares
 * what a click wrote to disk. Clicks within a test build on one another from the default
 * abilities.yml and bosses.yml, so their order matters.
 */
package network.paragon.mobmutations;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

/** Ability Studio, Ability Composer, Phase Composer and Encounter Director (jobs 17–20). */
class StudioTest extends PluginTest {
    /**
     * Key prefixes end in a dot so a field name can be appended; ARENA extends BOSS.
     */
    private static final String FIRE = "abilities.profiles.infernal.fire-strike.", OVER = "abilities.profiles.charged.overcharge.",
            BOSS = "bosses.mutations.overlord.", ARENA = BOSS + "encounter.arena.";

    private boolean opens(String output, String title) {
        return output.contains("[Steve opens] MobMutations • " + title);
    }

    /** Runs the click n times and collects the saved value at path after each one. */
    private List<Object> cycle(String file, String path, String click, int n) {
        List<Object> values = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            run(click);
            // Reading after every click records the state each click left, with null where a click
            // removed the key.
            values.add(yaml(file).get(path));
        }
        return values;
    }

    /** Job 17: studio → mutation list → a mutation's abilities → editor; each button is saved, the view reloads, the composer opens. */
    @Test void abilityStudioEditsAnAbility() {
        assertTrue(opens(run("/pmm abilities"), "Ability Studio"));
        assertTrue(opens(run("click 11"), "Abilities (1/1)"));
        assertTrue(run("drag 0").contains("The drag was cancelled"));
        // slot looks the item up by its label, so this does not rely on its position in the list.
        assertTrue(opens(run("click " + slot("Infernal")), "Edit Ability: infernal"));
        assertTrue(opens(run("click " + slot("Fire Strike")), "Edit Ability: Fire Strike"));
        // One click on each of slots 10 to 15 advances one field a single step from its default;
        // the asserts below give where each one lands.
        run("click 10", "click 11", "click 12", "click 13", "click 14", "click 15");
        YamlConfiguration abilities = yaml("abilities.yml");
        assertFalse(abilities.getBoolean(FIRE + "enabled", true));
        assertEquals("ON_DAMAGED", abilities.get(FIRE + "trigger"));
        assertEquals("SOUND", abilities.get(FIRE + "effect.type"));
        assertEquals("NEARBY", abilities.get(FIRE + "target"));
        assertEquals(0.5, abilities.getDouble(FIRE + "chance"));
        // The -1 default tells a missing key apart from a stored 0.
        assertEquals(0.0, abilities.getDouble(FIRE + "cooldown-seconds", -1));
        String menu = run("menu");
        assertTrue(menu.contains("10 GRAY_DYE Enabled | Current: OFF") && menu.contains("Current: 50%"), menu);
        assertTrue(opens(run("click 16"), "Composer fire-strike"));
        // A mutation name after the command skips the studio and the list and opens that
        // mutation's editor directly.
        assertTrue(opens(run("/pmm abilities charged"), "Edit Ability: charged"));
    }

    /** Job 18: composer: left cycles a step's effect, right its target, add a step, both gates, back to the editor. */
    @Test void composerEditsTheChain() {
        assertTrue(opens(run("/pmm composer charged overcharge"), "Composer overcharge"));
        // A left click on 10 changes step 1's effect and a right click on 11 changes step 2's
        // target. A click on 22 adds a step, and clicks on 30 and 32 advance the health gate and
        // the player-count gate.
        run("click 10", "click 11 right", "click 22", "click 30", "click 32");
        YamlConfiguration abilities = yaml("abilities.yml");
        assertEquals("EXPLOSION", abilities.get(OVER + "steps.step-1.effect.type"));
        assertEquals("KNOCKBACK", abilities.get(OVER + "steps.step-2.effect.type"));
        assertEquals("NEARBY", abilities.get(OVER + "steps.step-2.target"));
        // The added step is keyed step-4, so the chain held three steps before, and a new step
        // starts as PARTICLE.
        assertEquals("PARTICLE", abilities.get(OVER + "steps.step-4.effect.type"));
        assertEquals(0.75, abilities.getDouble(OVER + "conditions.health-below-percent"));
        assertEquals(2, abilities.getInt(OVER + "conditions.nearby-players-at-least"));
        String menu = run("menu");
        assertTrue(menu.contains("13 NETHER_STAR Step 4") && menu.contains("Health Gate | Current: 75%"), menu);
        // Back titles the editor with the display name Overcharge, not the key overcharge.
        assertTrue(opens(run("click 49"), "Edit Ability: Overcharge"));
    }

    /** Composer rules: effect wraps SOUND→DAMAGE, target SELF/VICTIM/NEARBY, at most 8 steps, both gate cycles. */
    @Test void composerCycles() {
        run("/pmm composer charged overcharge");
        assertEquals(List.of("DAMAGE"), cycle("abilities.yml", OVER + "steps.step-3.effect.type", "click 12", 1));
        // Step 1's target starts at VICTIM: right clicks give NEARBY, then SELF, then VICTIM
        // again, a cycle of three.
        assertEquals(List.of("NEARBY", "SELF", "VICTIM"), cycle("abilities.yml", OVER + "steps.step-1.target", "click 10 right", 3));
        assertEquals(Arrays.asList(0.75, 0.5, 0.25, null), cycle("abilities.yml", OVER + "conditions.health-below-percent", "click 30", 4));
        // After the key is removed the next click starts over at 1, so the full cycle runs 1, 2,
        // 3, 5, unset, with 4 skipped.
        assertEquals(Arrays.asList(2, 3, 5, null, 1), cycle("abilities.yml", OVER + "conditions.nearby-players-at-least", "click 32", 5));
        // The chain has three steps at this point, so six adds would make nine; a count of 8 shows
        // the last add was refused.
        run("click 22", "click 22", "click 22", "click 22", "click 22", "click 22");
        assertEquals(8, yaml("abilities.yml").getConfigurationSection(OVER + "steps").getKeys(false).size());
    }

    /** Job 19: phase composer layout; threshold cycle, shift-click reset, sequence cycle, phase count, locked, info, back. */
    @Test void phaseComposerEditsPhases() {
        assertTrue(opens(run("/pmm phases overlord"), "Phase Composer overlord"));
        String menu = run("menu");
        // Phase n sits in slot 1 + 9(n-1), one per row, and its sequence k sits k slots to the
        // right of it, so phase 3's sequence 2 is 19 + 2 = 21.
        for (String line : List.of("1 NETHER_STAR Phase 1 ", "2 BLAZE_POWDER Sequence 1 | Ability: dark-pulse", "10 NETHER_STAR Phase 2 ",
                "19 NETHER_STAR Phase 3 ", "21 PAPER Sequence 2 | Ability: rally", "28 GRAY_STAINED_GLASS_PANE Phase 4 LOCKED",
                "37 GRAY_STAINED_GLASS_PANE Phase 5 LOCKED", "42 BELL Phase Announcement", "48 COMPARATOR Phase Count | Current: 3", "49 BARRIER Back")) {
            // The newline anchors each text to the start of a line, so slot 1 cannot match the
            // tail of slot 21.
            assertTrue(menu.contains("\n" + line), line + "\n" + menu);
        }
        // A click on 1 advances phase 1's threshold and a shift-click on 10 resets phase 2's. A
        // click on 2 advances phase 1's first sequence, and a click on 48 raises the phase count.
        run("click 1", "click 10 shift", "click 2", "click 48");
        YamlConfiguration bosses = yaml("bosses.yml");
        assertEquals(0.9, bosses.getDouble(BOSS + "phases.1.health-threshold-percent"));
        // 2/3 has no exact decimal form, so it is compared within 1e-9.
        assertEquals(2.0 / 3, bosses.getDouble(BOSS + "phases.2.health-threshold-percent"), 1e-9);
        assertEquals(List.of("rally"), bosses.getStringList(BOSS + "phases.1.phase-abilities"));
        assertEquals(4, bosses.getInt(BOSS + "phase-count"));
        assertTrue(run("menu").contains("\n28 NETHER_STAR Phase 4 | Enter at: 25% HP"));
        assertTrue(run("click 37").contains("That phase is locked"));
        assertTrue(run("click 42").contains("Configure phase-announcement in bosses.yml"));
        assertTrue(opens(run("click 49"), "Control Center"));
    }

    /** Phase Composer rules: threshold cycle, sequence padding/trimming/removal, count 5→1 drops phases 2–5, unknown boss. */
    @Test void phaseComposerCycles() {
        run("/pmm phases overlord");
        assertEquals(List.of(0.9, 0.75, 0.6, 0.5, 0.4, 0.25, 0.1, 0.9), cycle("bosses.yml", BOSS + "phases.2.health-threshold-percent", "click 10", 8));
        // Slot 13 is phase 2's sequence 3; the gap at sequence 2 is filled with NONE so the new
        // ability keeps its position.
        assertEquals(List.of(List.of("dark-pulse", "NONE", "crushing-blow")), cycle("bosses.yml", BOSS + "phases.2.phase-abilities", "click 13", 1));
        // From dark-pulse the first sequence goes to rally, then last-breath, then the key is
        // removed, so the last step clears the list instead of storing NONE.
        assertEquals(Arrays.asList(List.of("rally"), List.of("last-breath"), null), cycle("bosses.yml", BOSS + "phases.1.phase-abilities", "click 2", 3));
        run("click 48", "click 48", "click 28", "click 37");
        assertTrue(yaml("bosses.yml").isSet(BOSS + "phases.5"));
        // From 5 the count wraps to 1 rather than stopping.
        run("click 48");
        YamlConfiguration bosses = yaml("bosses.yml");
        assertEquals(1, bosses.getInt(BOSS + "phase-count"));
        assertEquals(List.of("1"), List.copyOf(bosses.getConfigurationSection(BOSS + "phases").getKeys(false)));
        assertTrue(run("menu").contains("\n10 GRAY_STAINED_GLASS_PANE Phase 2 LOCKED"));
        String unknown = run("/pmm phases nope");
        assertTrue(unknown.contains("Unknown configured boss: nope") && !unknown.contains("opens"), unknown);
    }

    /** Job 20: the Director menu: left-click starts a preview boss, right-click shows status; status, stop, reset by command. */
    @Test void encounterDirector() {
        assertTrue(opens(run("/pmm encounter"), "Encounter Director • Bosses"));
        assertTrue(run("click " + slot("overlord")).contains("Encounter Preview » Started overlord"));
        assertEquals(1, mobs().size());
        assertTrue(run("click " + slot("overlord") + " right").contains("[Steve] Active encounters: 1"));
        String status = run("/pmm encounter overlord status");
        assertTrue(status.contains("Encounter Status • overlord") && status.contains("Encounter Experience • overlord") && status.contains("Advanced Boss AI"), status);
        run("/pmm encounter overlord stop");
        assertTrue(mobs().isEmpty());
        run("/pmm encounter overlord start");
        assertTrue(run("/pmm encounter overlord reset").contains("Encounter reset completed for overlord."));
        assertTrue(mobs().isEmpty());
        assertTrue(run("/pmm encounter overlord status").contains("Active encounters: 0"));
        String selected = run("/pmm encounter overlord");
        assertTrue(opens(selected, "Encounter Director • Bosses") && selected.contains("Selected overlord"), selected);
    }

    /** Job 20 arena: set saves Steve's spot and a preview spawns there; clear removes it; unknown boss and bad actions answer. */
    @Test void encounterArena() {
        // Steve returns to spawn after set, so the preview's x of 20 can only come from the stored
        // arena.
        run("tp 20 70 -5", "/pmm encounter overlord arena set", "tp 0.5 64 0.5");
        YamlConfiguration bosses = yaml("bosses.yml");
        assertEquals("world", bosses.get(ARENA + "location.world"));
        assertEquals(20.0, bosses.getDouble(ARENA + "location.x"));
        assertTrue(bosses.getBoolean(ARENA + "enabled", false));
        run("/pmm encounter overlord start");
        assertEquals(20.0, mobs().get(0).getLocation().getX());
        assertTrue(run("/pmm encounter overlord status").contains("Arena location: CONFIGURED"));
        run("/pmm encounter overlord arena clear");
        // Clear drops the whole location section, and status falls back to following spawn.
        assertFalse(yaml("bosses.yml").isSet(ARENA + "location"));
        assertTrue(run("/pmm encounter overlord status").contains("Arena location: FOLLOW SPAWN"));
        assertTrue(run("/pmm encounter nope start").contains("Unknown configured boss: nope"));
        assertTrue(run("/pmm encounter overlord arena").contains("Usage: /pmm encounter <boss> arena <set|clear>"));
        assertTrue(run("/pmm encounter overlord dance").contains("Usage: /pmm encounter <boss> [start|stop"));
    }
}
