/*
 * Exercises the Control Center and Designer inventories the way a player would. A /pmm command
 * opens a menu, click sends a click on a slot of Steve's top inventory and returns the output, and
 * opens checks the title of the inventory opened. Named entries are found with slot(name), but the
 * navigation slots are fixed numbers in the tests: 10 and 12 open the mob and boss lists, 32 pages
 * forward, 31 goes back and 22 closes. Designer changes are checked by re-reading mobs.yml and
 * bosses.yml through yaml after each click.
 */
package network.paragon.mobmutations;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.LivingEntity;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

/** Jobs 15 and 16: the Control Center and the Designer, clicked through as a player does. */
class MenuTest extends PluginTest {
    /** Clicks a slot of Steve's open menu and checks the click moved nothing: the slot keeps its item. */
    private String click(int slot, String... kind) {
        // The menu and the item are read before the click, because the click may replace the open
        // inventory.
        Inventory menu = steve.getOpenInventory().getTopInventory();
        ItemStack item = menu.getItem(slot);
        // Optional click kinds such as "right" or "shift" follow the slot; trim drops the trailing
        // space when no kind is given.
        String out = run(String.join(" ", "click", slot + "", String.join(" ", kind)).trim());
        // assertSame checks identity: if a click picked up, moved or replaced the item, the slot
        // would hold a different object or none.
        assertSame(item, menu.getItem(slot), out);
        return out;
    }

    private void opens(String title, String out) {
        assertTrue(out.contains("[Steve opens] MobMutations • " + title), out);
    }

    private void zombieEditor() {
        run("/pmm designer");
        // Slot 10 opens page 1 of 3. The first page-forward click is not checked and leads to page
        // 2; the second reaches page 3, where Zombie is listed.
        opens("Mob Profiles (1/3)", click(10));
        click(32);
        opens("Mob Profiles (3/3)", click(32));
        opens("Edit Mob: Zombie", click(slot("Zombie")));
    }

    private void overlordEditor() {
        run("/pmm designer");
        opens("Boss Profiles (1/1)", click(12));
        opens("Edit Boss: Overlord", click(slot("Overlord")));
    }

    /** Job 15: the Control Center lists mutations with details, spawns a boss from the boss list, shows stats and about, closes. */
    @Test void job15ControlCenter() {
        opens("Control Center", run("/pmm gui"));
        opens("Mutations (1/1)", click(10));
        // A right click on an entry shows its details in chat instead of acting on it.
        String details = click(slot("Vampiric"), "right");
        assertTrue(details.contains("[Steve] Mutation Details • Vampiric") && details.contains("[Steve] Health: 1.8x | Damage: 1.25x"), details);
        opens("Control Center", click(31));
        // A shift click on the boss button still opens the boss list.
        opens("Bosses (1/1)", click(12, "shift"));
        assertTrue(click(slot("Overlord")).contains("[Steve] BOSS Spawned Overlord at your location."));
        assertEquals(1, mobs().size());
        assertTrue(run("entities").contains("name \"The Overlord\""));
        // The boss bar from the menu spawn shows only to Steve, the one player online.
        assertEquals(List.of(steve), server.getBossBars().get(0).getPlayers());
        click(31);
        String stats = click(14);
        assertTrue(stats.contains("[Steve] Mutated entities: 1") && stats.contains("[Steve] Active bosses: 1"), stats);
        assertTrue(click(16).contains("[Steve] Author: Sample Studio"));
        // Slot 0 is inert: no output, and the Control Center stays open, as the next line checks.
        assertEquals("", click(0));
        assertTrue(steve.getOpenInventory().getTitle().endsWith("Control Center"));
        click(22);
        // After slot 22 closes the menu, the harness reports no open inventory at all.
        assertNull(steve.getOpenInventory());
    }

    /** Job 16: the Designer's mob and boss editors save each change to mobs.yml / bosses.yml, as does the name command. */
    @Test void job16Designer() {
        zombieEditor();
        assertFalse(yaml("mobs.yml").isSet("mobs.ZOMBIE.customization.glowing"));
        // Saving writes the whole profile, including glowing, even though it was not changed
        // before.
        assertTrue(click(43).contains("[Steve] Designer » Profile configuration saved successfully."));
        assertTrue(yaml("mobs.yml").isSet("mobs.ZOMBIE.customization.glowing"));
        // The first health click moves the zombie from 1.0 to 1.5, and that value is saved at
        // once.
        click(10);
        assertEquals(1.5, yaml("mobs.yml").getDouble("mobs.ZOMBIE.customization.health-multiplier"));
        // The menu lore is rebuilt after the click and shows the multiplier with two decimals.
        assertTrue(run("menu").contains("Health Multiplier | Current: 1.50x"));
        opens("Mob Profiles (1/3)", click(44));
        opens("Designer", click(31));
        click(22);
        overlordEditor();
        // Overlord's health multiplier starts at 1.5, so one click moves it to 2.0.
        click(10);
        click(24);
        YamlConfiguration bosses = yaml("bosses.yml");
        assertEquals(2.0, bosses.getDouble("bosses.mutations.overlord.customization.health-multiplier"));
        assertEquals("BLUE", bosses.getString("bosses.mutations.overlord.bar-color", null));
        opens("Boss Profiles (1/1)", click(44));
        // Both commands run in one call, so the saved-name line is checked once for the combined
        // output. The words after the id are joined with spaces into one name.
        assertTrue(run("/pmm designer name mob zombie Big Zed", "/pmm designer name boss overlord Lord of Rot").contains("[Steve] Designer » Saved custom name."));
        assertEquals("Big Zed", yaml("mobs.yml").getString("mobs.ZOMBIE.customization.custom-name", null));
        assertEquals("Lord of Rot", yaml("bosses.yml").getString("bosses.mutations.overlord.customization.custom-name", null));
    }

    /** Each stat cycle steps through its values and wraps, each flag toggles, the boss bar colour, style and radius cycle; each click is saved. */
    @Test void designerCyclesWrapAndFlagsToggle() {
        zombieEditor();
        String[] stats = {"health-multiplier", "damage-multiplier", "speed-multiplier", "armor-multiplier", "knockback-resistance-multiplier", "follow-range-multiplier"};
        // Each row lists the saved values after successive clicks on slot 10 + i. The row's last
        // value is where the cycle wraps, as with health going 1.5, 2, 3, 5, 10 and then back to
        // 1.
        double[][] steps = {{1.5, 2, 3, 5, 10, 1}, {1.25, 1.5, 2, 3, 5, 1}, {1.05, 1.1, 1.2, 1.4, 1.6, 1}, {1.25, 1.5, 2, 3, 1}, {0, 0.25, 0.5, 0.75, 1}, {1.25, 1.5, 2, 3, 1}};
        for (int i = 0; i < stats.length; i++) {
            for (double value : steps[i]) {
                click(10 + i);
                assertEquals(value, yaml("mobs.yml").getDouble("mobs.ZOMBIE.customization." + stats[i]), stats[i]);
            }
        }
        String[] flags = {"glowing", "fire-resistance", "full-health", "name-visible"};
        for (int i = 0; i < flags.length; i++) {
            // The first three flags start off, so they go true then false. name-visible starts on,
            // so it goes false then true. The getBoolean default of !value makes an absent key
            // fail.
            for (boolean value : new boolean[] {i < 3, i == 3}) {
                click(19 + i);
                assertEquals(value, yaml("mobs.yml").getBoolean("mobs.ZOMBIE.customization." + flags[i], !value), flags[i]);
            }
        }
        overlordEditor();
        // Each row holds a slot, a key and then the values saved after each click. The last value
        // is the starting one, so seven colour clicks bring RED back. The radius is compared as an
        // Integer object, so it must be stored as an integer.
        Object[][] bar = {{24, "bar-color", "BLUE", "GREEN", "YELLOW", "PINK", "WHITE", "PURPLE", "RED"},
                {25, "bar-style", "SEGMENTED_12", "SEGMENTED_20", "SOLID", "SEGMENTED_6", "SEGMENTED_10"}, {26, "bar-radius", 64, 96, 24, 32, 48}};
        for (Object[] row : bar) {
            for (int k = 2; k < row.length; k++) {
                click((int) row[0]);
                assertEquals(row[k], yaml("bosses.yml").get("bosses.mutations.overlord." + row[1]), row[1] + " " + k);
            }
        }
        // The health slot is not clicked here, so overlord keeps its starting 1.5.
        assertEquals(1.5, yaml("bosses.yml").getDouble("bosses.mutations.overlord.customization.health-multiplier"));
    }

    /** Capture stores the worn gear in the profile (empty slots removed); preview spawns a live mob or boss with the saved profile. */
    @Test void designerCapturesGearAndPreviews() {
        run("equip helmet DIAMOND_HELMET", "equip hand IRON_SWORD");
        zombieEditor();
        // Glowing is turned on before capture and preview, so the preview spawn shows that the
        // saved profile was applied.
        click(19);
        assertTrue(click(41).contains("[Steve] Designer » Your current equipment was captured into the profile."));
        // Captured gear is stored as a serialized ItemStack, so the value reads back as an
        // ItemStack.
        assertEquals(Material.DIAMOND_HELMET, ((ItemStack) yaml("mobs.yml").get("mobs.ZOMBIE.customization.equipment.helmet")).getType());
        assertTrue(click(40).contains("[Steve] Designer » Mob preview spawned."));
        LivingEntity zombie = mobs().get(0);
        assertEquals(Material.IRON_SWORD, zombie.getEquipment().getItemInMainHand().getType());
        assertTrue(zombie.isGlowing());

        overlordEditor();
        click(41);
        YamlConfiguration bosses = yaml("bosses.yml");
        assertEquals(Material.IRON_SWORD, ((ItemStack) bosses.get("bosses.mutations.overlord.customization.equipment.hand")).getType());
        // Steve's off-hand is empty, so no off-hand key is written.
        assertFalse(bosses.isSet("bosses.mutations.overlord.customization.equipment.off-hand"));
        assertTrue(click(40).contains("[Steve] Designer » Boss preview spawned"));
        // The zombie preview is still alive, so the boss preview becomes the second mob.
        assertEquals(2, mobs().size());
        assertEquals(Material.DIAMOND_HELMET, mobs().get(1).getEquipment().getHelmet().getType());
        // Only the boss preview creates a bar; the mob preview adds none.
        assertEquals(1, server.getBossBars().size());
    }

    /** `/pmm designer name`: words join into one name; an unknown mob, a mutation without a boss section and an unknown target save nothing. */
    @Test void designerNameCommand() {
        assertTrue(run("/pmm designer name mob husk Dune Walker").contains("[Steve] Designer » Saved custom name."));
        // The name command also sets name-visible, which would otherwise read false by default.
        assertTrue(yaml("mobs.yml").getBoolean("mobs.HUSK.customization.name-visible", false));
        assertEquals("Dune Walker", yaml("mobs.yml").getString("mobs.HUSK.customization.custom-name", null));
        assertTrue(run("/pmm designer name mob arrow X").contains("[Steve] Unknown living mob: arrow"));
        assertTrue(run("/pmm designer name boss toxic X").contains("[Steve] Unknown configured boss mutation: toxic"));
        String usage = "[Steve] Usage: /pmm designer name <mob|boss> <id> <name>";
        // An unknown target word such as "pet" falls back to the usage line, as does a missing
        // name.
        assertTrue(run("/pmm designer name pet husk X").contains(usage));
        assertTrue(run("/pmm designer name mob husk").contains(usage));
        assertFalse(yaml("mobs.yml").isSet("mobs.ARROW") || yaml("bosses.yml").isSet("bosses.mutations.toxic"));
    }

    /** 28 entries a page; Next and Previous only where that page exists (mutation and boss lists, designer boss and mob lists). */
    @Test void listsPage() throws IOException {
        // Keys and values alternate for configure, so 30 entries take 60 slots.
        Object[] extra = new Object[60];
        for (int i = 0; i < 30; i++) {
            extra[2 * i] = "mutations.m" + i;
            extra[2 * i + 1] = Map.of("display-name", "M" + i);
        }
        configure("mutations.yml", extra);
        // Only the keys are rewritten, so the bosses reuse the same display-name maps M0 to M29.
        for (int i = 0; i < 30; i++) {
            extra[2 * i] = "bosses.mutations.m" + i;
        }
        configure("bosses.yml", extra);
        run("/pmm gui");
        opens("Mutations (1/2)", click(10));
        // Entries fill slots from 0 in file order, 28 per page. The 7 existing mutations come
        // first, so M20 is entry 27 and sits in slot 27 of page 1.
        assertEquals(27, slot("M20"));
        assertFalse(run("menu").contains("Previous Page"));
        opens("Mutations (2/2)", click(slot("Next Page")));
        // M29 is entry 36, so it falls on page 2 at position 36 - 28 = 8.
        assertEquals(8, slot("M29"));
        assertFalse(run("menu").contains("Next Page"));
        opens("Mutations (1/2)", click(slot("Previous Page")));
        click(31);
        opens("Bosses (1/2)", click(12));
        opens("Bosses (2/2)", click(slot("Next Page")));
        // The boss list has overlord plus 30 entries, so M29 is entry 30 and lands on page 2 at
        // slot 2.
        assertEquals(2, slot("M29"));
        opens("Bosses (1/2)", click(slot("Previous Page")));
        run("/pmm designer");
        opens("Boss Profiles (1/2)", click(12));
        opens("Boss Profiles (2/2)", click(slot("Next")));
        assertEquals(2, slot("M29"));
        opens("Boss Profiles (1/2)", click(slot("Previous")));
        click(31);
        click(10);
        // Slot 10 reopens the mob list at page 1, so one page-forward click gives page 2 of 3.
        opens("Mob Profiles (2/3)", click(32));
        opens("Mob Profiles (1/3)", click(slot("Previous")));
    }

    /** Clicks that must do nothing yet stay cancelled: a boss entry whose section went away, and any click without the gui permission. */
    @Test void inertClicks() throws IOException {
        run("/pmm gui", "click 12");
        // The list stays open while overlord's section is removed, so slot 0 now points at a boss
        // that no longer exists.
        configure("bosses.yml", "bosses.mutations.overlord", null);
        assertEquals("", click(0));
        assertTrue(mobs().isEmpty());
        // Steve is deopped while the menu is still open, so the click is handled without the gui
        // permission.
        run("/pmm gui", "deop");
        assertEquals("", click(10));
        run("op", "/pmm designer", "deop");
        assertEquals("", click(10));
    }
}
