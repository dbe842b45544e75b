/*
 * Tests the round's pure helpers without a server: Swaps.ring decides who takes whose place,
 * Swaps.nextIn and Swaps.clock handle swap timing, and Weighted.pick draws by weight. Seeded
 * Random instances make every run give the same result.
 */
package tech.quavonex.deathswap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.junit.jupiter.api.Test;

/** The pure rules under the round: the swap ring and timing, and weighted picking. */
class RulesTest {

    @Test
    void theRingIsOneCycleThroughEveryone() {
        List<String> four = List.of("a", "b", "c", "d");
        for (int seed = 0; seed < 50; seed++) {
            Map<String, String> takes = Swaps.ring(four, new Random(seed));
            Set<String> seen = new HashSet<>();
            // Following takes four times from "a" must meet four different names, never map a name
            // to itself and end back at "a", so the map is one cycle through everyone.
            String at = "a";
            for (int i = 0; i < 4; i++) {
                assertTrue(seen.add(at));
                assertFalse(takes.get(at).equals(at));
                at = takes.get(at);
            }
            assertEquals("a", at);
        }
        // A single player gets an empty ring.
        assertTrue(Swaps.ring(List.of("a"), new Random()).isEmpty());
    }

    @Test
    void theNextSwapComesWithinItsRangeBothEndsIncluded() {
        Random r = new Random(7);
        Set<Integer> seen = new HashSet<>();
        for (int i = 0; i < 300; i++) {
            int n = Swaps.nextIn(20, 22, r);
            assertTrue(n >= 20 && n <= 22);
            seen.add(n);
        }
        // In 300 draws both 20 and 22 appear, so both ends of the range can be reached.
        assertEquals(Set.of(20, 21, 22), seen);
        // A minimum above the maximum gives the minimum, here 90; a range of 0 to 0 gives 1.
        assertEquals(90, Swaps.nextIn(90, 30, r));
        assertEquals(1, Swaps.nextIn(0, 0, r));
        // 75 seconds is shown as 1:15, and a negative count shows as 0:00.
        assertEquals("1:15", Swaps.clock(75));
        assertEquals("0:00", Swaps.clock(-4));
    }

    @Test
    void weightedPicksNeverRepeatNorPickAWeightOfZero() {
        Map<String, Integer> w = Map.of("a", 1, "b", 5, "zero", 0, "minus", -2);
        List<String> pool = List.of("a", "b", "zero", "minus");
        for (int seed = 0; seed < 50; seed++) {
            // Asking for four names gets only "a" and "b", once each, because weights of zero or
            // below are never drawn.
            List<String> got = Weighted.pick(pool, 4, w::get, new Random(seed));
            assertEquals(Set.of("a", "b"), Set.copyOf(got));
            assertEquals(2, got.size());
        }
        int firstB = 0;
        Random r = new Random(3);
        // b's weight is 5 out of a total of 6, so about 5/6 × 600 = 500 draws should pick b.
        for (int i = 0; i < 600; i++) if (Weighted.pick(pool, 1, w::get, r).getFirst().equals("b")) firstB++;
        // b weighs five times a: about 500 of 600.
        assertTrue(firstB > 450 && firstB < 550, "b first " + firstB + " times");
    }
}
