/*
 * Drives the /pmm command through the PluginTest harness, where run takes script lines and returns
 * everything sent back as text, each chat line prefixed with its receiver in brackets. Tests
 * compare that text whole with assertEquals or by fragments with assertHas. Some tests change the
 * data files with configure before running commands; others read config.yml back through dataFile
 * to see what a command saved. Refusal and usage tests also check mobs() afterwards, so a rejected
 * command must leave the world without a new mob.
 */
package network.paragon.mobmutations;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

class CommandTest extends PluginTest {
    /**
     * Compared with assertEquals, so the refusal must be the entire output, with no usage or
     * result line after it.
     */
    private static final String REFUSED = "[Steve] You do not have permission to do that.";

    /**
     * Fails on the first missing fragment and puts the whole output in the message, so a failure
     * shows what was actually sent.
     */
    private void assertHas(String output, String... parts) {
        for (String part : parts) assertTrue(output.contains(part), part + " missing in:\n" + output);
    }

    /** Job 3: bare /pmm and help show the same page; version shows the plugin.yml version. */
    @Test void helpAndVersion() {
        String help = run("/pmm help");
        // Bare /pmm must reproduce the help page exactly, not merely share its first lines.
        assertEquals(help, run("/pmm"));
        assertHas(help, "[Steve] MobMutations Build 16", "[Steve] /pmm spawn <mutation> [mob] - Spawn mutation", "[Steve] /pmm version - Version information");
        assertEquals("[Steve] MobMutations 1.3.0 | Paper 1.21.8 native | Acme Studios", run("/pmm version"));
    }

    /** Job 4: list shows every mutation in file order; info shows one mutation's values (any case). */
    @Test void listAndInfo() {
        // The first fragment includes the newline between toxic and frostbound, so it checks their
        // order and adjacency as well as the count of 7 mutations.
        assertHas(run("/pmm list"), "[Steve] MobMutations (7 mutations)\n[Steve]  • toxic - COMMON - Toxic\n[Steve]  • frostbound - UNCOMMON - Frostbound",
                "[Steve]  • overlord - MYTHIC - Overlord");
        // The argument is upper case, so mutation lookup must ignore case. The text block has no
        // trailing newline, so nothing may follow the follow-range line.
        assertEquals("""
                [Steve] Mutation Info
                [Steve] ID: infernal
                [Steve] Rarity: RARE
                [Steve] Display: Infernal
                [Steve] Health: 1.5x Damage: 1.3x Speed: 1.05x
                [Steve] Knockback: 0.1 Follow Range: 1.25x""", run("/pmm info INFERNAL"));
    }

    /** Job 5: spawn puts the mutated mob at the player with scaled stats, name, glow, burst, sound, data tags and the mob profile. */
    @Test void spawnAppliesMutation() {
        // Health 20.0 of 36.0 means the 1.8x vampiric multiplier raised the skeleton's maximum
        // from 20 to 36 but left its current health at 20.
        String out = run("/pmm spawn vampiric skeleton", "entities", "effects");
        assertHas(out, "[Steve] Spawned vampiric on SKELETON.",
                "SKELETON world 0.5 64.0 0.5 health 20.0/36.0 max_health=36.000 attack_damage=3.750 movement_speed=0.253",
                "knockback_resistance=0.200 follow_range=52.500", "head=IRON_HELMET",
                "name \"[Epic] Vampiric Skeleton\" glowing data mobmutations:mutation_engine_version,mobmutations:mutation_id,mobmutations:mutation_rarity",
                "particle FLASH x1", "particle END_ROD x18", "sound entity.player.levelup x1");
        // Exactly one mob, so the spawn command must not also leave a plain unmutated skeleton
        // behind.
        assertEquals(1, mobs().size());
    }

    /** Job 6: boss spawns the configured boss with its profile and bar, then its AI targets Steve and its encounter intro plays. */
    @Test void bossSpawnsConfiguredBoss() {
        // The 20 ticks let the boss AI pick Steve, shown as target #1, and let the encounter intro
        // send its title.
        String out = run("/pmm boss overlord", "bars", "tick 20", "entities");
        assertHas(out, "[Steve] BOSS Spawned overlord as a boss.", "bar Overlord - Zombie [Phase 1] 1.0 [Steve]",
                "[Steve title] Overlord | The Zombie awakens", "health 90.0/90.0", "hand=DIAMOND_SWORD off=ENDER_PEARLx4 head=NETHERITE_HELMET",
                "name \"The Overlord\" glowing target #1 data mobmutations:boss,mobmutations:encounter-active");
        // One boss is counted twice, once as an active boss and once as an active encounter.
        assertHas(run("/pmm stats"), "Active bosses: 1", "Active encounters: 1");
    }

    /** Job 7: reload re-reads messages, mutations and ability profiles from the files. */
    @Test void reloadRereadsFiles() throws Exception {
        // This succeeds first so that the later "Unknown ability" result can only come from the
        // reload.
        assertHas(run("/pmm composer toxic venom-bite"), "[Steve opens]");
        configure("mutations.yml", "mutations.toxic.display-name", "Poison");
        // A null value removes the toxic section from abilities.yml.
        configure("abilities.yml", "abilities.profiles.toxic", null);
        configure("messages.yml", "messages.reloaded", "§aRe-read.");
        // The reply already uses the new message, so messages are re-read before the reply is
        // sent. The § colour code is stripped from the chat text.
        assertEquals("[Steve] Re-read.", run("/pmm reload"));
        assertHas(run("/pmm info toxic"), "[Steve] Display: Poison");
        assertEquals("[Steve] Unknown ability: venom-bite", run("/pmm composer toxic venom-bite"));
    }

    /** Job 8: debug flips settings.debug and saves it to config.yml. */
    @Test void debugFlipsAndSaves() {
        assertEquals("[Steve] Debug logging: enabled", run("/pmm debug"));
        // The default passed to getBoolean is the opposite of the expected value, so an absent key
        // fails the check instead of passing by default.
        assertTrue(YamlConfiguration.loadConfiguration(dataFile("config.yml")).getBoolean("settings.debug", false));
        assertEquals("[Steve] Debug logging: disabled", run("/pmm debug"));
        assertFalse(YamlConfiguration.loadConfiguration(dataFile("config.yml")).getBoolean("settings.debug", true));
    }

    /** Job 9: stats counts attempts, mutated mobs, granted rewards, active bosses and encounters. */
    @Test void statsCount() throws Exception {
        // A chance of 1.0 makes the natural zombie spawn always mutate into infernal. COW has no
        // profile, which keeps the attempt count at 1.
        configure("mobs.yml", "mobs.ZOMBIE.spawn.chance", 1.0, "mobs.ZOMBIE.mutations", List.of("infernal"));
        run("spawn ZOMBIE", "spawn COW", "hit me 1 1000");
        assertEquals("""
                [Steve] MobMutations Statistics
                [Steve] Loaded mutations: 7
                [Steve] Mutation attempts: 1
                [Steve] Mutated entities: 1
                [Steve] Rewards granted: 2
                [Steve] Active bosses: 0
                [Steve] Active encounters: 0""", run("/pmm stats"));
    }

    /** Job 10: profile shows a mob's mobs.yml profile, with defaults for missing values. */
    @Test void profileShowsMobProfile() {
        assertEquals("""
                [Steve] Mob Profile • SKELETON
                [Steve] Enabled: YES
                [Steve] Mutations: 3
                [Steve] Customization: CONFIGURED
                [Steve] World mode: blacklist
                [Steve] Biome mode: blacklist
                [Steve] Y range: 0 to 256
                [Steve] Light range: 0 to 15
                [Steve] Difficulty: ANY""", run("/pmm profile skeleton"));
        assertHas(run("/pmm profile CREEPER"), "World mode: whitelist", "Difficulty: hard");
    }

    /** Job 11: progress (own and another player's) and codex show level, points, kills, streak and discoveries. */
    @Test void progressAndCodex() {
        run("/pmm spawn infernal", "hit me 2 1000", "join Alex");
        // Only the first line carries the [Steve] prefix, unlike stats, so progress is sent as one
        // multi-line message.
        assertEquals("""
                [Steve] MobMutations Progress • Steve
                Level: 1 • Points: 25
                Mutation kills: 1 • Boss kills: 0
                Discoveries: 1/7 • Streak: 1 (Best 1)""", run("/pmm progress"));
        // Alex joined after the kill, so his points stay at 0.
        assertHas(run("/pmm progress Alex"), "Progress • Alex\nLevel: 1 • Points: 0");
        String codex = run("/pmm codex");
        assertHas(codex, "[Steve] Mutation Codex • Discovered 1/7", "[Steve]  ✔ Infernal (RARE • 1 kills)");
        // Split with limit -1 keeps trailing empty strings, so an occurrence at the very end still
        // counts. Seven mutations with one discovered leave 6 placeholders.
        assertEquals(6, codex.split("Undiscovered Mutation", -1).length - 1);
    }

    /** Job 12: ai shows the boss AI profile. */
    @Test void aiShowsProfile() {
        assertEquals("""
                [Steve] Advanced Boss AI
                Personality: AGGRESSIVE
                Target strategy: LOWEST_HEALTH
                Enrage: 25%
                Player scaling: ON
                Anti-cheese: ON
                Dynamic hazards: ON""", run("/pmm ai overlord"));
    }

    /** Job 13: tab completes subcommands, mutation ids and mob types, matching any case. */
    @Test void tabCompletes() {
        // Suggestions come back joined by ", " in order. Mutation ids are offered in lower case
        // and mob types as upper-case enum names, whatever case the prefix uses.
        assertEquals("[Steve tab] spawn, stats", run("tab /pmm s"));
        assertEquals("[Steve tab] volatile, vampiric", run("tab /pmm spawn V"));
        assertEquals("[Steve tab] SKELETON, SKELETON_HORSE", run("tab /pmm spawn toxic ske"));
    }

    /** Job 14: a non-op is refused and nothing spawns; an op's missing argument gets the usage line. */
    @Test void refusalAndUsage() {
        // deop and the command share one run, so the returned text holds only the refusal.
        assertEquals(REFUSED, run("deop", "/pmm spawn toxic"));
        assertTrue(mobs().isEmpty());
        assertEquals("[Steve] Usage: /pmm spawn <mutation> [mob]", run("op", "/pmm spawn"));
        assertEquals("[Steve] Unknown mutation: nope", run("/pmm spawn nope"));
    }

    /** Each permission the command checks refuses a non-op; help, version and own progress stay open to all. */
    @Test void nonOpRefusedForEachPermission() {
        // Alex must be online; otherwise "/pmm progress Alex" would fail on the online check
        // rather than the own-progress rule.
        run("deop", "join Alex");
        for (String command : List.of("/pmm list", "/pmm info toxic", "/pmm stats", "/pmm profile zombie", "/pmm ai overlord", // admin
                "/pmm reload", "/pmm boss overlord", "/pmm debug",
                "/pmm gui", "/pmm designer", "/pmm abilities", "/pmm composer toxic venom-bite", "/pmm phases overlord", "/pmm encounter")) {
            // The command is the failure message, so a failing run names the subcommand that was
            // let through.
            assertEquals(REFUSED, run(command), command);
        }
        assertTrue(mobs().isEmpty());
        // A default of true means this passes only if config.yml holds settings.debug as false, so
        // the refused /pmm debug did not save a flip.
        assertFalse(YamlConfiguration.loadConfiguration(dataFile("config.yml")).getBoolean("settings.debug", true));
        assertHas(run("/pmm"), "MobMutations Build 16");
        assertHas(run("/pmm version"), "MobMutations 1.3.0");
        assertHas(run("/pmm progress"), "Progress • Steve");
        assertEquals("[Steve] You may only inspect your own progression.", run("/pmm progress Alex"));
        // A non-op gets an empty suggestion list for other players' names, matching the
        // own-progress rule.
        assertEquals("[Steve tab] ", run("tab /pmm progress A"));
    }

    /** Missing arguments, unknown mutations, mobs, bosses and players get their line, nothing spawns and nothing fails. */
    @Test void usageLines() {
        // Each pair is a script line and its exact output. The console lines carry no [Steve]
        // prefix; spawn and boss reject a console sender, and progress from the console needs a
        // player name.
        String[][] cases = {
                {"/pmm info", "[Steve] Usage: /pmm info <mutation>"},
                {"/pmm info nope", "[Steve] Unknown mutation: nope"},
                {"/pmm spawn toxic stone", "[Steve] Unknown living mob: stone"},
                {"/pmm spawn toxic player", "[Steve] Unknown living mob: player"},
                {"/pmm spawn toxic arrow", "[Steve] Unknown living mob: arrow"},
                {"/pmm boss", "[Steve] Usage: /pmm boss <mutation> [mob]"},
                {"/pmm boss nope", "[Steve] Unknown mutation: nope"},
                {"/pmm boss toxic", "[Steve] That mutation is not configured as a boss."},
                {"/pmm boss overlord arrow", "[Steve] Unknown living mob: arrow"},
                {"/pmm profile", "[Steve] Usage: /pmm profile <mob>"},
                {"/pmm profile stone", "[Steve] Unknown living mob: stone"},
                {"/pmm profile cow", "[Steve] No MobMutations profile exists for COW."},
                {"/pmm ai", "[Steve] Usage: /pmm ai <boss-id>"},
                {"/pmm ai toxic", "[Steve] Unknown configured boss: toxic"},
                {"/pmm progress Nobody", "[Steve] That player must be online."},
                {"/pmm composer toxic", "[Steve] Usage: /pmm composer <mutation> <ability>"},
                {"/pmm composer nope x", "[Steve] Unknown mutation: nope"},
                {"/pmm composer toxic x", "[Steve] Unknown ability: x"},
                {"/pmm abilities nope", "[Steve] Unknown mutation: nope"},
                {"/pmm designer name mob stone Bob", "[Steve] Unknown living mob: stone"},
                {"/pmm designer name boss toxic Bob", "[Steve] Unknown configured boss mutation: toxic"},
                {"/pmm designer name", "[Steve] Usage: /pmm designer name <mob|boss> <id> <name>"},
                {"/pmm nope", "[Steve] Unknown subcommand. Use /pmm help."},
                {"console pmm spawn toxic", "This command can only be used by a player."},
                {"console pmm boss overlord", "This command can only be used by a player."},
                {"console pmm progress", "Usage: /pmm progress <player>"},
        };
        for (String[] c : cases) assertEquals(c[1], run(c[0]), c[0]);
        // Checked once after all cases, so none of the failing spawn or boss lines may leave a
        // mob.
        assertTrue(mobs().isEmpty());
    }

    /** Tab completion at every other argument position the command suggests, capped at 50. */
    @Test void tabCompletesEachPosition() {
        run("join Alex");
        // "designer N" completing to "name" shows that subcommand words also match without regard
        // to case.
        String[][] cases = {
                {"tab /pmm profile cre", "CREAKING, CREEPER"},
                {"tab /pmm designer N", "name"},
                {"tab /pmm designer name b", "boss"},
                {"tab /pmm designer name mob zombie_v", "ZOMBIE_VILLAGER"},
                {"tab /pmm designer name boss o", "overlord"},
                {"tab /pmm phases o", "overlord"},
                {"tab /pmm encounter o", "overlord"},
                {"tab /pmm ai o", "overlord"},
                {"tab /pmm encounter overlord st", "start, stop, status"},
                {"tab /pmm progress a", "Alex"},
                {"tab /pmm ai overlord x", ""},
        };
        for (String[] c : cases) assertEquals("[Steve tab] " + c[1], run(c[0]), c[0]);
        // Calls the server directly to get the raw list size. With an empty prefix every living
        // mob type matches, and the list is cut at 50.
        assertEquals(50, server.tabComplete(steve, "pmm profile ").size());
    }
}
