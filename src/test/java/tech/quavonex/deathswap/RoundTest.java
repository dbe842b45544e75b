/*
 * Plays whole rounds of the plug-in through the harness's console lines and checks what players
 * are told, where they stand and the game's state. Each test usually starts with round(...), which
 * leaves the game RUNNING. It then feeds lines such as "ds swap", "kill bob" or "wait N", where N
 * is a number of server ticks. It reads the output with said(), which also clears it, so each
 * check sees only what was printed since the last read. config(...) saves and reloads a setting,
 * so a change takes effect in the middle of a round.
 */
package tech.quavonex.deathswap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CompletionException;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.Test;

/** The round's ticker and swaps, deaths and the win, disconnects, leaving, the switches and the arena. */
class RoundTest extends ServerHarness {

    /**
     * Only the world, X and Z are compared, within 1e-9, so a player set down at another height
     * still counts as standing on the spot.
     */
    private static void assertAt(Location expected, Player p) {
        assertEquals(expected.getWorld(), p.getWorld());
        assertEquals(expected.getX(), p.getLocation().getX(), 1e-9);
        assertEquals(expected.getZ(), p.getLocation().getZ(), 1e-9);
    }

    @Test
    void theTickerCountsDownWarnsAndSwapsPlaces() {
        // Making both ends of the swap range 20 fixes the swap at exactly 20 seconds, and the
        // warning setting makes the "Swap in 10 seconds" title come 10 seconds before it.
        run("ds set swap-min 20", "ds set swap-max 20", "ds set warning 10");
        round("alice", "bob");
        Location a = player("alice").getLocation();
        Location b = player("bob").getLocation();
        // At 20 ticks a second, 20 ticks take one second off the 20, so the bar reads 0:19.
        run("wait 20");
        assertEquals("Next swap 0:19 | Power in 0:44", Server.plain(player("alice").bossBars().getFirst().name()));
        // 20 + 380 = 400 ticks, the full 20 seconds, so the swap has happened; the indexOf checks
        // require the warning before the 5 count, and the 1 count before the swap title.
        run("wait 380");
        String s = said();
        assertTrue(s.indexOf("[alice] title:  | Swap in 10 seconds!") < s.indexOf("[alice] title: 5 | swap!"));
        assertTrue(s.indexOf("[alice] title: 1 | swap!") < s.indexOf("[alice] title: SWAP! | you took bob's place"));
        // With only two players the ring is a pair, so each stands exactly where the other stood.
        assertAt(b, player("alice"));
        assertAt(a, player("bob"));
    }

    @Test
    void swapNowMovesEveryoneButAShieldedPlayer() {
        // Before any round is running, the command does nothing but report that no game is
        // running.
        run("ds swap");
        assertTrue(said().contains("No game is running."));
        round("alice", "bob", "carol");
        Location a = player("alice").getLocation();
        Location b = player("bob").getLocation();
        Location c = player("carol").getLocation();
        // The shield keeps alice in place and out of the ring, leaving bob and carol to trade: bob
        // goes to carol's spot c and carol to bob's spot b.
        run("as alice ds give swap_shield", "ds swap");
        String s = said();
        assertTrue(s.contains("[alice] title: SHIELDED |"));
        assertTrue(s.contains("[console] [DEATH SWAP] Swapped."));
        assertAt(a, player("alice"));
        assertAt(c, player("bob"));
        assertAt(b, player("carol"));
        // The shield is used up: the next swap moves alice too.
        run("ds swap");
        // The shield was spent on the swap above, so this swap takes alice off her starting X and
        // Z.
        assertFalse(player("alice").getLocation().getX() == a.getX() && player("alice").getLocation().getZ() == a.getZ());
    }

    @Test
    void deathsCostLivesTheOutWatchAndTheLastOneWins() {
        // The console answers "Unknown command: say ..." because the test server only knows the
        // plug-in's own commands; that line shows the win command ran with {player}, {uuid} and
        // {players} filled in, and {players} became 2.
        config("finish.win-commands", List.of("say {player} {uuid} beat {players}"));
        // With two lives, bob's first death leaves him in the round; he respawns in the arena
        // world with resistance.
        run("ds set lives 2");
        round("alice", "bob");
        run("kill bob", "wait 5");
        String s = said();
        assertTrue(s.contains("[alice] [DEATH SWAP] ☠ bob died (1 life left)"));
        assertTrue(s.contains("[bob] [DEATH SWAP] 1 life left."));
        Player bob = player("bob");
        assertEquals("deathswap", bob.getWorld().getName());
        assertTrue(bob.getActivePotionEffects().stream().anyMatch(e -> e.getType() == PotionEffectType.RESISTANCE));

        // The second death uses bob's last life, so he becomes a spectator, and alice, the only
        // one left, wins.
        run("kill bob", "wait 5");
        s = said();
        assertTrue(s.contains("☠ bob died OUT!"));
        assertEquals(GameMode.SPECTATOR, bob.getGameMode());
        assertTrue(s.contains("[bob] title: alice wins! | last one standing"));
        assertTrue(s.contains("[console] Unknown command: say alice " + player("alice").getUniqueId() + " beat 2"));
        // Ninety ticks into the celebration, six fireworks have been spawned in alice's world.
        run("wait 90");
        assertEquals(6, player("alice").getWorld().getEntities().stream().filter(e -> e instanceof org.bukkit.entity.Firework).count());
        // 400 ticks later the round is over: both players are back in "world", bob is in survival
        // again, the arena folder is deleted and the game is IDLE.
        run("wait 400");
        assertEquals("world", player("alice").getWorld().getName());
        assertEquals(GameMode.SURVIVAL, bob.getGameMode());
        assertEquals("world", bob.getWorld().getName());
        assertFalse(new File(dir, "deathswap").exists());
        assertEquals(Game.State.IDLE, game().state());
    }

    @Test
    void trapCreditOnlyWithinTheWindowAndNeverForAKill() throws Exception {
        round("alice", "bob");
        // A death straight after a swap is credited as a trap by the player who swapped with bob;
        // with the default three lives, he has 2 left.
        run("ds swap", "kill bob");
        assertTrue(said().contains("☠ bob died - alice's trap! (2 lives left)"));
        // A hit from alice before the death makes it count as a kill, so no trap is credited and
        // bob simply drops to 1 life.
        run("ds swap", "hit alice bob", "kill bob");
        assertTrue(said().contains("☠ bob died (1 life left)"));
        // With a window of 0 seconds, the sleep puts the death past the window, so no trap is
        // credited; bob, on his last life, is out.
        config("swap.trap-credit-seconds", 0);
        run("ds swap");
        Thread.sleep(20);
        run("kill bob");
        assertTrue(said().contains("☠ bob died OUT!"));
    }

    @Test
    void aPlayerBackInTimeStaysInAndOneWhoIsNotIsOut() {
        round("alice", "bob", "carol");
        // alice is gone for 40 ticks, well inside the 120-second rejoin time, so she is still in
        // the game.
        run("quit alice", "wait 40", "join alice", "wait 20");
        String s = said();
        assertTrue(s.contains("alice disconnected - back within 120s or they're out."));
        assertTrue(s.contains("[bob] [DEATH SWAP] alice is back."));
        assertTrue(game().inGame(player("alice")));
        // With 0 seconds to rejoin, bob is out within 25 ticks, and joining again afterwards does
        // not bring him back as alive.
        config("rejoin-seconds", 0);
        run("quit bob", "wait 25");
        assertTrue(said().contains("bob did not come back in time and is out."));
        run("join bob");
        assertFalse(game().isAlive(player("bob")));
    }

    @Test
    void aPlayerWhoLeavesInTheCountdownAndStaysAwayIsOut() {
        config("rejoin-seconds", 0);
        // The round is started by hand so bob can quit 40 ticks after "ds start"; with no rejoin
        // time he is out, and alice is left alone and wins.
        run("join alice", "join bob", "op alice", "as alice ds join", "as bob ds join", "ds start", "wait 40", "quit bob", "wait 100");
        String s = said();
        assertTrue(s.contains("bob did not come back in time and is out."));
        assertTrue(s.contains("[alice] title: alice wins! | last one standing"));
    }

    @Test
    void goingToAWorldOutsideTheArenaIsLeavingTheRound() {
        round("alice", "bob");
        // Teleporting to the main world counts as leaving, which at once makes bob the winner.
        run("tp alice world", "wait 2");
        String s = said();
        assertTrue(s.contains("[bob] [DEATH SWAP] alice left the game."));
        assertTrue(s.contains("[bob] title: bob wins! | last one standing"));
        assertFalse(game().isAlive(player("alice")));
    }

    @Test
    void pvpAndHungerSwitchesOnlyActInTheArena() {
        round("alice", "bob");
        // With the switches at their defaults, neither the hit nor the hunger event is cancelled.
        run("join carol", "join dave", "hit alice bob", "hunger bob");
        assertFalse(said().contains("cancelled"));
        // Once the switches are off, only bob's events in the arena are cancelled, while carol and
        // dave in "world" are untouched.
        run("ds set pvp false", "ds set hunger false", "hit alice bob", "hunger bob", "hit carol dave", "hunger carol");
        String s = said();
        assertTrue(s.contains("[console] the hit was cancelled\n[console] the hunger was cancelled"));
        // split with -1 keeps a trailing empty piece, so pieces minus one is the exact count: 2
        // cancellations.
        assertEquals(2, s.split("cancelled", -1).length - 1);
        // Each allowed hunger event took one point off 20: carol's went through, and bob's drop
        // came from the first, allowed run.
        assertEquals(19, player("carol").getFoodLevel());
        assertEquals(19, player("bob").getFoodLevel());
    }

    @Test
    void portalsLeadToTheArenasOwnNetherOrNowhere() {
        // With the End switched off, the end portal later on must do nothing.
        run("ds set end false");
        round("alice", "bob");
        Location from = player("alice").getLocation();
        // The nether portal leads to the arena's own nether, at X and Z divided by 8, to within
        // one block.
        run("portal alice nether");
        Location there = player("alice").getLocation();
        assertEquals("deathswap_nether", there.getWorld().getName());
        assertEquals(from.getX() / 8, there.getX(), 1);
        assertEquals(from.getZ() / 8, there.getZ(), 1);
        assertTrue(game().isAlive(player("alice")));
        // Going back through the portal returns alice to the arena at the nether coordinates times
        // 8.
        run("portal alice nether");
        assertEquals("deathswap", player("alice").getWorld().getName());
        assertEquals(there.getX() * 8, player("alice").getLocation().getX(), 1);
        Location back = player("alice").getLocation();
        // With the End off, the end portal leaves alice exactly where she stood and still in the
        // game.
        run("portal alice end");
        assertAt(back, player("alice"));
        assertTrue(game().inGame(player("alice")));
    }

    @Test
    void surfaceMovesOffUnsafeSpotsAndGivesUpOutsideTheBorder() {
        // Builds an arena directly, outside any round; its world folder is "deathswap_t".
        Arena a = new Arena(plugin, "t");
        a.create(plugin.settings(), 1);
        World w = a.over();
        // Water on the top layer at 100,100 makes that column unsafe, so surface must choose
        // another spot, and the spot it chooses stands on grass.
        w.getBlockAt(100, 63, 100).setType(Material.WATER);
        Location at = a.surface(w, 100.5, 100.5, new Random(1)).join();
        assertFalse(at.getBlockX() == 100 && at.getBlockZ() == 100);
        assertEquals(Material.GRASS_BLOCK, at.clone().subtract(0, 1, 0).getBlock().getType());
        // A point at X 5000 lies outside the border; the future fails, and join reports this as a
        // CompletionException.
        assertThrows(CompletionException.class, () -> a.surface(w, 5000, 0, new Random(1)).join());
        a.delete();
        assertFalse(new File(dir, "deathswap_t").exists());

        // A start whose ring lies outside the border is called off.
        run("ds set spread 5000", "join alice", "join bob", "as alice ds join", "as bob ds join", "ds start", "wait 20");
        // A spread of 5000 puts the start ring past the border, so the start is called off and the
        // game returns to IDLE.
        assertTrue(said().contains("Could not find places to start - the game is called off."));
        assertEquals(Game.State.IDLE, game().state());
    }
}
