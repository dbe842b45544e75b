package tech.quavonex.deathswap;

import java.util.List;
import java.util.Random;
import java.util.function.Function;

import org.bukkit.Material;
import org.bukkit.entity.Player;

/**
 * One power that a pick can offer. The effect returns null when it found nobody to hit, "" when it
 * worked with nothing to add, or a MiniMessage detail for the "X used power" line.
 */
record Power(String id, String name, String description, Kind kind, Material icon, int weight,
             Function<Use, String> effect) {

    /** In the order /ds powers lists them; the colour is a MiniMessage colour name. */
    enum Kind {
        GEAR("green", "Gear"),
        TWIST("aqua", "Twists"),
        SABOTAGE("red", "Sabotage"),
        CHAOS("light_purple", "Chaos");

        final String color;
        final String label;

        Kind(String color, String label) {
            this.color = color;
            this.label = label;
        }
    }

    /** One use of a power; {@code forcedTarget} is the player named in /ds give, else null. */
    record Use(Game game, Player user, Random random, Player forcedTarget) {

        /** The forced target, else a random opponent, else null when nobody is left to hit. */
        Player target() {
            if (forcedTarget != null) return forcedTarget;
            List<Player> them = game.opponents(user);
            return them.isEmpty() ? null : them.get(random.nextInt(them.size()));
        }
    }

    /** The name in its kind's colour. */
    String mini() {
        return "<" + kind.color + ">" + name + "</" + kind.color + ">";
    }
}
