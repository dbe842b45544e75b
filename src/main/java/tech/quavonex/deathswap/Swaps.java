package tech.quavonex.deathswap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/** The swap math, pure so it can be tested without a server. */
final class Swaps {

    private Swaps() {}

    /**
     * A random ring: each player is mapped to the next one in a shuffled order, the last to the
     * first. Empty with fewer than two players.
     */
    static <T> Map<T, T> ring(List<T> players, Random random) {
        // Shuffles a copy, so the caller's list keeps its order.
        List<T> order = new ArrayList<>(players);
        Collections.shuffle(order, random);
        Map<T, T> takes = new LinkedHashMap<>();
        // No self-mapping is possible with two or more. Shuffled [A,B,C] gives A→B, B→C, C→A.
        if (order.size() < 2) return takes;
        for (int i = 0; i < order.size(); i++) {
            takes.put(order.get(i), order.get((i + 1) % order.size()));
        }
        return takes;
    }

    /** Seconds until the next swap, uniform in [min, max]. */
    static int nextIn(int min, int max, Random random) {
        // This also covers min above max. The result is never below 1.
        if (max <= min) return Math.max(1, min);
        // Inclusive of both ends: min 180, max 360 gives 181 possible values.
        return min + random.nextInt(max - min + 1);
    }

    /** Compact m:ss clock. */
    static String clock(int seconds) {
        seconds = Math.max(0, seconds);
        // 75 gives "1:15". Negative input shows "0:00".
        return seconds / 60 + ":" + String.format("%02d", seconds % 60);
    }
}
