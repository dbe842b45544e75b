/*
 * Holds every game tunable as one immutable value, so a reload or /ds set swaps in a new instance
 * instead of editing fields. of() reads each key with a default and clamps numbers to a floor, and
 * for pick choices also to a ceiling. The raw powers section is kept so per-power enabled flags
 * and weights can be looked up by id.
 */
package tech.quavonex.deathswap;

import java.util.List;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;

/** Tunables read from the plugin config under dotted keys; rebuilt on load, reload and /ds set. */
record Settings(
        int lives,
        boolean pvp,
        boolean hunger,
        boolean keepInventory,
        int minPlayers,
        int swapMin,
        int swapMax,
        int warning,
        int countdown,
        boolean showTimer,
        int trapCreditSeconds,
        int pickEvery,
        int pickChoices,
        String world,
        int spreadRadius,
        int borderRadius,
        boolean nether,
        boolean end,
            int rejoinSeconds,
            int startCountdown,
            List<String> winCommands,
            String leaveCommand,
            int endSeconds,
            ConfigurationSection powers) {

    /**
     * Clamps act only as bounds, and picks.choices is the only value held to a range on both
     * sides. For example, 9 becomes 5 and 0 becomes 1. The two swap times are each held at 20 or
     * more but are not checked against each other, so a minimum of 300 and a maximum of 200 both
     * pass unchanged.
     */
    static Settings of(FileConfiguration c) {
            return new Settings(
                Math.max(1, c.getInt("lives", 3)),
                c.getBoolean("pvp", true),
                c.getBoolean("hunger", true),
                c.getBoolean("keep-inventory", false),
                Math.max(1, c.getInt("min-players", 2)),
                Math.max(20, c.getInt("swap.min-seconds", 180)),
                Math.max(20, c.getInt("swap.max-seconds", 360)),
                Math.max(0, c.getInt("swap.warning-seconds", 60)),
                Math.max(0, c.getInt("swap.countdown-seconds", 5)),
                c.getBoolean("swap.show-timer", true),
                Math.max(0, c.getInt("swap.trap-credit-seconds", 45)),
                Math.max(5, c.getInt("picks.every-seconds", 45)),
                Math.min(5, Math.max(1, c.getInt("picks.choices", 3))),
                c.getString("world.name", "deathswap"),
                Math.max(100, c.getInt("world.spread-radius", 1200)),
                Math.max(300, c.getInt("world.border-radius", 3000)),
                c.getBoolean("world.nether", true),
                c.getBoolean("world.end", true),
                    Math.max(0, c.getInt("rejoin-seconds", 120)),
                    Math.max(0, c.getInt("start-countdown", 5)),
                    c.getStringList("finish.win-commands"),
                    c.getString("finish.player-command", "event leave"),
                    Math.max(3, c.getInt("finish.seconds", 10)),
                    c.getConfigurationSection("powers"));
    }

    /**
     * With no powers section, or no enabled key for this id, the power counts as on.
     */
    boolean powerOn(String id) {
        return powers == null || powers.getBoolean(id + ".enabled", true);
    }

    /**
     * The config weight overrides the given fallback only when the section exists and has a weight
     * key for this id.
     */
    int weight(String id, int fallback) {
        return powers == null ? fallback : powers.getInt(id + ".weight", fallback);
    }

    /** What /ds set can change at runtime → the config path it maps to. World keys apply on the next game. */
    static final Map<String, String> EDITABLE = Map.ofEntries(
            Map.entry("lives", "lives"),
            Map.entry("pvp", "pvp"),
            Map.entry("hunger", "hunger"),
            Map.entry("keep-inventory", "keep-inventory"),
            Map.entry("min-players", "min-players"),
            Map.entry("swap-min", "swap.min-seconds"),
            Map.entry("swap-max", "swap.max-seconds"),
            Map.entry("warning", "swap.warning-seconds"),
            Map.entry("show-timer", "swap.show-timer"),
            Map.entry("pick-every", "picks.every-seconds"),
            Map.entry("pick-choices", "picks.choices"),
            Map.entry("spread", "world.spread-radius"),
            Map.entry("border", "world.border-radius"),
            Map.entry("nether", "world.nether"),
            Map.entry("end", "world.end"));
}
