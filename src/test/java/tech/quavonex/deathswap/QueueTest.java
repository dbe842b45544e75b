/*
 * Tests the queue and the copies of the game through scripted player and console commands. A copy
 * is a separate game under a short name; plugin.game(name, false) looks one up ignoring case and
 * gives null for a name with no copy. The tests follow players from joining through the start, the
 * countdown and placement on the ring to leaving or a stop. They also check that an idle copy is
 * let go after a while, while the default copy, named by the empty string, stays.
 */
package tech.quavonex.deathswap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

/** Joining, leaving, status, starting and stopping, and the copies. */
class QueueTest extends ServerHarness {

    @Test
    void joinQueuesMakesCopiesAndRefusesBadNames() {
        // bob's first join names a new copy abc, which is made; a name with a symbol and a
        // nine-letter name are both refused.
        run("join alice", "join bob", "as alice ds join", "as bob ds join abc", "as bob ds join no-such!", "as bob ds join ninechars");
        String s = said();
        assertTrue(s.contains("[alice] [DEATH SWAP] You're in the next game. 1 waiting."));
        assertTrue(s.contains("Made a copy of Death Swap: abc"));
        assertTrue(s.contains("[bob] [DEATH SWAP] No copy 'no-such!' of Death Swap is running."));
        assertTrue(s.contains("[bob] [DEATH SWAP] No copy 'ninechars' of Death Swap is running."));
        assertTrue(plugin.game("abc", false).involves(player("bob")));
        // Joining abc puts bob in that copy only, not in the default game.
        assertFalse(game().involves(player("bob")));
        // Names ignore case.
        assertSame(plugin.game("abc", false), plugin.game("ABC", false));
        assertNull(plugin.game("zzz", false));
    }

    @Test
    void joiningARunningRoundWatchesIt() {
        round("alice");
        // carol joins after the start, so she is made a spectator, counted as involved but not
        // alive.
        run("join carol", "as carol ds join");
        assertTrue(said().contains("[carol] [DEATH SWAP] This game has already started - you're watching."));
        assertEquals(GameMode.SPECTATOR, player("carol").getGameMode());
        assertTrue(game().involves(player("carol")));
        assertFalse(game().isAlive(player("carol")));
    }

    @Test
    void leavingTheRoundResetsTheInventoryAndHidesTheBoard() {
        round("alice", "bob");
        // The kit is given first so that leaving has items to clear; slot 0 must end up empty.
        run("as alice ds give iron_kit", "as alice ds leave");
        Player alice = player("alice");
        assertTrue(said().contains("alice left the game."));
        assertNull(alice.getInventory().getItem(0));
        assertTrue(alice.bossBars().isEmpty());
        // Leaving gives back the server's main scoreboard and removes the boss bar.
        assertSame(server.getScoreboardManager().getMainScoreboard(), alice.getScoreboard());
        assertFalse(game().isAlive(alice));
    }

    @Test
    void statusFollowsThePlayerIntoTheirCopy() {
        // Bare /ds from alice shows her copy abc, while the console's status shows the default
        // copy with nobody waiting.
        run("join alice", "as alice ds join abc", "as alice ds", "ds status", "ds status zzz");
        String s = said();
        assertTrue(s.contains("[alice] [DEATH SWAP] State: idle\n[alice] [DEATH SWAP] Waiting: alice"));
        assertTrue(s.contains("[console] [DEATH SWAP] State: idle"));
        assertFalse(s.contains("[console] [DEATH SWAP] Waiting: alice"));
        assertTrue(s.contains("No copy 'zzz' of Death Swap is running."));
    }

    @Test
    void startRefusesTooFewUnlessForcedAndNeverNobody() {
        // Even forced, a start with nobody joined is refused.
        run("ds start force");
        assertTrue(said().contains("Death Swap needs at least 2 players (0 joined)."));
        // The refusal reaches alice, the one waiting, although the console asked.
        run("join alice", "as alice ds join", "ds start");
        assertTrue(said().contains("[alice] [DEATH SWAP] Death Swap needs at least 2 players (1 joined)."));
        assertEquals(Game.State.IDLE, game().state());
    }

    @Test
    void startSpreadsPlayersOnTheRingWithCountdownBoardAndBar() {
        // The wait covers making the world and the countdown from 5 to 1.
        run("join alice", "join bob", "as alice ds join", "as bob ds join", "ds start", "wait 130");
        String s = said();
        assertTrue(s.contains("Making a fresh world..."));
        assertTrue(s.contains("[bob] title: 5 | Death Swap is about to start"));
        assertTrue(s.contains("[bob] title: 1 | Death Swap is about to start"));
        assertTrue(s.contains("[alice] title: GO! |"));
        for (Player p : new Player[] {player("alice"), player("bob")}) {
            Location at = p.getLocation();
            assertEquals("deathswap", at.getWorld().getName());
            assertEquals(Material.GRASS_BLOCK, at.clone().subtract(0, 1, 0).getBlock().getType());
            // Each player stands on grass 1200 blocks from the centre, give or take 2.
            assertEquals(1200, Math.hypot(at.getX(), at.getZ()), 2);
            assertEquals(1, p.bossBars().size());
            assertNotNull(p.getScoreboard().getObjective(org.bukkit.scoreboard.DisplaySlot.SIDEBAR));
        }
        // Two players on a ring stand opposite each other.
        Location a = player("alice").getLocation();
        Location b = player("bob").getLocation();
        // Opposite points on a 1200 ring lie 2400 apart; the tolerance of 4 allows 2 for each end.
        assertEquals(2400, Math.hypot(a.getX() - b.getX(), a.getZ() - b.getZ()), 4);
    }

    @Test
    void stopLetsTheQueueGoCallsOffOrEndsTheRound() {
        // With no game on, stop lets the queue go and reports how many were waiting.
        run("join alice", "op alice", "as alice ds join", "ds stop");
        assertTrue(said().contains("No game is on; the 1 waiting were let go."));
        // Stopping two ticks after a forced start, before the round begins, calls it off.
        run("as alice ds join", "ds start force", "wait 2", "ds stop");
        assertTrue(said().contains("Called off before it started."));
        assertEquals(Game.State.IDLE, game().state());
        round("alice");
        // The wait after stop lets the round finish: alice back in world, the deathswap folder
        // gone, the game idle.
        run("ds stop", "wait 330");
        String s = said();
        assertTrue(s.contains("[console] [DEATH SWAP] Stopped."));
        // At the end event leave is run as alice, and this server knows no such command.
        assertTrue(s.contains("[alice] Unknown command: event leave"));
        assertEquals("world", player("alice").getWorld().getName());
        assertFalse(new File(dir, "deathswap").exists());
        assertEquals(Game.State.IDLE, game().state());
    }

    @Test
    void anIdleCopyIsLetGoAfterAboutAMinute() {
        // After leaving, abc sits idle; this first wait is not yet long enough for it to be let
        // go.
        run("join alice", "as alice ds join abc", "as alice ds leave", "wait 1300");
        assertNotNull(plugin.game("abc", false));
        // The further wait passes the limit, so abc is dropped while the default copy stays.
        run("wait 120");
        assertTrue(said().contains("Let go of the copy abc"));
        assertNull(plugin.game("abc", false));
        assertNotNull(plugin.game("", false));
    }
}
