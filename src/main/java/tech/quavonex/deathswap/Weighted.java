/*
 * Draws up to count distinct entries, each round choosing among those left in proportion to weight
 * and then removing the chosen one. It returns fewer than count once the entries run out.
 */
package tech.quavonex.deathswap;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.function.ToIntFunction;

/** Weighted choice without replacement; entries with a weight of zero or less are never picked. */
final class Weighted {

    private Weighted() {}

    static <T> List<T> pick(List<T> pool, int count, ToIntFunction<T> weight, Random random) {
        List<T> left = new ArrayList<>();
        for (T t : pool) if (weight.applyAsInt(t) > 0) left.add(t);
        List<T> out = new ArrayList<>();
        while (out.size() < count && !left.isEmpty()) {
            int total = 0;
            for (T t : left) total += weight.applyAsInt(t);
            // With weights 3 and 1, total is 4, so rolls 0 to 2 pick the first entry and a roll of
            // 3 picks the second.
            int roll = random.nextInt(total);
            for (int i = 0; i < left.size(); i++) {
                roll -= weight.applyAsInt(left.get(i));
                if (roll < 0) {
                    out.add(left.remove(i));
                    break;
                }
            }
        }
        return out;
    }
}
