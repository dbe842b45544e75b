/*
 * Drives the plugin through the harness's scripted commands and checks what it says, what it
 * writes to disk and which settings it keeps. Each test runs commands with run, then reads back
 * what was said with said and looks for exact lines or fragments. The round helper starts a game
 * with the named players. The tests cover the config file written on enable, the worlds removed on
 * disable, saving and clamping of settings, reload, the powers listing, the world test, tab
 * completion and the staff check.
 */
package tech.quavonex.deathswap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/** Enabling, the settings, reload, the powers list, the world test, completion and the staff check. */
class AdminTest extends ServerHarness {

    @Test
    void enableWritesTheConfigAndStopDeletesRunningWorlds() {
        assertTrue(new File(dir, "plugins/QuavonexDeathSwap/config.yml").isFile());
        // The startup line reports the defaults: 60 powers, 3 lives, a swap window of 180 to 360
        // seconds and a pick every 45 seconds.
        assertTrue(said().contains("[INFO] [QuavonexDeathSwap] 60 powers; 3 lives, swaps every 180-360s, a pick every 45s"));
        round("alice");
        // A running round has its nether folder under the server folder, beside the other world
        // folders.
        assertTrue(new File(dir, "deathswap_nether").isDirectory());
        // Disabling while the round runs must delete both world folders and send alice back to the
        // main world, named world.
        server.disable();
        assertFalse(new File(dir, "deathswap").exists());
        assertFalse(new File(dir, "deathswap_nether").exists());
        assertEquals("world", player("alice").getWorld().getName());
    }

    @Test
    void settingsListEveryKeyAndSetSavesCheckedValues() throws Exception {
        run("ds settings");
        String list = said();
        // Each editable key shows as an indented 'key = value' line, and no value prints as null.
        for (String key : Settings.EDITABLE.keySet()) assertTrue(list.contains("  " + key + " = "), key);
        assertFalse(list.contains("null"));

        // Four sets in one batch: a low but legal lives value, a bad boolean, a non-number and the
        // unknown key colour, each answered with its own line.
        run("ds set lives 0", "ds set pvp maybe", "ds set swap-min soon", "ds set colour 3");
        String s = said();
        assertTrue(s.contains("lives = 0"));
        assertTrue(s.contains("Use true or false."));
        assertTrue(s.contains("That needs a whole number."));
        assertTrue(s.contains("/ds set <border|end|hunger"));
        // The file is read from disk, so this checks the saved copy rather than the settings in
        // memory.
        assertTrue(Files.readString(new File(dir, "plugins/QuavonexDeathSwap/config.yml").toPath()).contains("lives: 0"));
        // Saved as given, applied clamped.
        assertEquals(1, plugin.settings().lives());
    }

    @Test
    void reloadReadsTheFileAgain() throws Exception {
        File file = new File(dir, "plugins/QuavonexDeathSwap/config.yml");
        // Edits the file outside the plugin, swapping the default lives 3 for 7; the replace only
        // matches while the default file holds exactly lives: 3.
        Files.writeString(file.toPath(), Files.readString(file.toPath()).replace("lives: 3", "lives: 7"));
        run("ds reload");
        assertTrue(said().contains("Reloaded."));
        assertEquals(7, plugin.settings().lives());
    }

    @Test
    void settingsClampToTheirFloors() {
        // Out-of-range values: 9 choices fall to 5, 5 swap seconds rise to 20, and a radius of 10
        // rises to 300.
        config("picks.choices", 9);
        config("swap.min-seconds", 5);
        config("world.border-radius", 10);
        Settings s = plugin.settings();
        assertEquals(5, s.pickChoices());
        assertEquals(20, s.swapMin());
        assertEquals(300, s.borderRadius());
        // The maximum was not set, so it keeps its default of 360 while the minimum moves.
        assertEquals(360, s.swapMax());
    }

    @Test
    void powersListsEachKindWithConfiguredWeights() {
        // One power gets a new weight and another is switched off, so the listing must show
        // configured values.
        config("powers.iron_kit.weight", 20);
        config("powers.radar.enabled", false);
        run("join alice", "op alice", "as alice ds powers");
        String s = said();
        // The count stays at 60 even with radar off.
        assertTrue(s.contains("60 powers (id, weight):"));
        assertTrue(s.contains("Gear: iron_kit:20 diamond_blade:6"));
        assertTrue(s.contains("Twists: extra_life:2"));
        assertTrue(s.contains("Sabotage: warden:3"));
        assertTrue(s.contains("Chaos: thunderstorm:3"));
        assertFalse(plugin.settings().powerOn("radar"));
    }

    @Test
    void worldTestMakesReportsAndRemovesTheWorlds() {
        // The wait gives the spot searches time to finish before the report is read.
        run("ds worldtest", "wait 70");
        String s = said();
        assertTrue(s.contains("deathswap_the_end (THE_END"));
        // Splitting on the phrase and subtracting one counts its uses: exactly three spots on
        // grass.
        assertEquals(3, s.split("on GRASS_BLOCK").length - 1);
        assertTrue(s.contains("deathswap_nether 40 41 40 on NETHERRACK"));
        assertTrue(s.contains("on END_STONE"));
        assertTrue(s.contains("Removed again: no folders left."));
        assertFalse(new File(dir, "deathswap").exists());

        // A game started while the spots load keeps its worlds.
        run("chunkwait 20", "join alice", "as alice ds join", "ds worldtest", "ds start force", "wait 100");
        assertTrue(said().contains("A game started meanwhile, so the test leaves the worlds to it."));
        assertTrue(new File(dir, "deathswap").isDirectory());
        // alice ends up in the test's overworld, which the started game kept.
        assertEquals(player("alice").getWorld(), server.getWorld("deathswap"));
    }

    @Test
    void tabCompletesWordsByPermission() {
        said();
        // bob is not op and gets only the four player words; alice is op and also gets the staff
        // words.
        run("join alice", "join bob", "op alice",
                "tab bob ds ", "tab alice ds s", "tab alice ds set sw", "tab alice ds give iron",
                "tab alice ds start ", "tab alice ds give iron_kit b");
        String[] lines = said().split("\n");
        assertEquals("[tab] join leave pick status", lines[0]);
        assertEquals("[tab] set settings start status stop swap", lines[1]);
        assertEquals("[tab] swap-max swap-min", lines[2]);
        assertEquals("[tab] iron_kit", lines[3]);
        assertEquals("[tab] force", lines[4]);
        // After a power id the next word completes to a player name, and only bob starts with b.
        assertEquals("[tab] bob", lines[5]);
    }

    @Test
    void staffCommandsNeedThePermissionAndOtherWordsGetUsage() {
        // bob lacks the permission, so start is refused and the unknown word frobnicate gets the
        // short usage; the console gets the longer usage.
        run("join bob", "as bob ds start", "as bob ds frobnicate", "ds frobnicate");
        String s = said();
        assertTrue(s.contains("[bob] [DEATH SWAP] That's for staff."));
        // The line break right after status shows the player's usage stops there, unlike the
        // console's.
        assertTrue(s.contains("[bob] [DEATH SWAP] /deathswap join | leave | pick | status\n"));
        assertTrue(s.contains("[console] [DEATH SWAP] /deathswap join | leave | pick | status | start [force]"));
        // The refused start leaves the game idle.
        assertEquals(Game.State.IDLE, game().state());
    }
}
