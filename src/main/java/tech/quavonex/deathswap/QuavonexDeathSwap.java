/*
 * Runs Death Swap as parallel copies of one game, keyed by a lowercase instance name, where the
 * empty name is the default copy made on enable and never freed. Creating a copy through game()
 * builds an Arena and a Game and registers both, plus the game's picks, as event listeners. A
 * one-second timer counts idle seconds for each named copy and unregisters and drops a copy after
 * 60 in a row. The /deathswap command resolves which copy an argument or player targets and hands
 * the work to that Game. The settings commands rewrite the config and rebuild the shared Settings
 * object.
 */
package tech.quavonex.deathswap;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.TreeSet;
import java.util.concurrent.CompletableFuture;

import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabExecutor;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * The Death Swap plugin and its {@code /deathswap} command. The default game always exists;
 * with a name, {@code join} and {@code start} create parallel copies, each with its own arena.
 * Named copies that stay idle are released again.
 */
public final class QuavonexDeathSwap extends JavaPlugin implements TabExecutor {

    /**
     * Used where lines are sent straight to the sender instead of through Game.tell, as in the
     * settings list and the power list.
     */
    private static final MiniMessage MM = MiniMessage.miniMessage();
    /**
     * PLAYER and ADMIN together are the first-word tab completions, and ADMIN alone is the set of
     * subcommands that onCommand refuses without the admin permission.
     */
    private static final List<String> PLAYER = List.of("join", "leave", "pick", "status");
    private static final List<String> ADMIN =
            List.of("start", "stop", "swap", "settings", "set", "powers", "give", "reload", "worldtest");

    /**
     * Replaced as a whole object on reload and on /ds set, never changed in place, so a reader
     * holding one instance always sees a consistent set of values.
     */
    private volatile Settings settings;
    /**
     * The default copy is inserted first and never removed, so iterating this map, as gameOf does,
     * always checks the default copy before any named copy.
     */
    private final Map<String, Game> games = new LinkedHashMap<>();
    /**
     * Keyed the same way as games, and entries are added and removed together with them; arena()
     * reads the entry under the empty name.
     */
    private final Map<String, Arena> arenas = new HashMap<>();
    /** Consecutive idle seconds per named copy, so unused copies get released. */
    private final Map<String, Integer> idleFor = new HashMap<>();
    /**
     * The default copy, also used to send replies and errors for commands that have no copy of
     * their own.
     */
    private Game game;
    /**
     * Loaded once here; the reload subcommand rebuilds only settings, not this list.
     */
    private List<Power> powers;

    @Override
    public void onEnable() {
        saveDefaultConfig();
        // The config must be read before the default game is made, because settings() is already
        // valid from that point on.
        settings = Settings.of(getConfig());
        this.powers = Powers.all();
        // Made before the command executor is set, since every command handler sends its replies
        // through this game.
        this.game = game("", true);
        Objects.requireNonNull(getCommand("deathswap")).setExecutor(this);
        // The first run comes after 200 ticks, then one run every 20 ticks, so each idle count is
        // roughly one second.
        getServer().getScheduler().runTaskTimer(this, () -> {
            for (var it = games.entrySet().iterator(); it.hasNext(); ) {
                var e = it.next();
                if (e.getKey().isEmpty()) continue; // the default game is permanent
                // Each idle run adds one to the stored count, and an active run yields 0, which
                // drops the count. For example, 59 idle seconds followed by one active second
                // starts the count again from nothing.
                int n = e.getValue().idle() ? idleFor.merge(e.getKey(), 1, Integer::sum) : 0;
                if (n == 0) idleFor.remove(e.getKey());
                if (n >= 60) { // about a minute with no play: free the copy
                    // These three calls undo the three registerEvents calls in game(); the arena
                    // is taken out of arenas in the same step.
                    HandlerList.unregisterAll(e.getValue());
                    HandlerList.unregisterAll(e.getValue().picks());
                    HandlerList.unregisterAll(arenas.remove(e.getKey()));
                    idleFor.remove(e.getKey());
                    // Removing through the iterator keeps the loop over games valid while it is
                    // still running.
                    it.remove();
                    getLogger().info("Let go of the copy " + e.getKey());
                }
            }
        }, 200L, 20L);
        getLogger().info(powers.size() + " powers; " + settings.lives() + " lives, swaps every "
                + settings.swapMin() + "-" + settings.swapMax() + "s, a pick every " + settings.pickEvery() + "s");
    }

    @Override
    public void onDisable() {
        for (Game g : games.values()) g.shutdown();
    }

    /**
     * The copy of the game for an instance name; created on demand when {@code make} is set.
     * Only names of up to 8 lowercase letters or digits are allowed. A fresh named copy first
     * removes leftovers of its arena.
     */
    Game game(String instance, boolean make) {
        // A null name is treated as the default copy, and lowercasing makes "Red" and "red" the
        // same copy.
        String name = instance == null ? "" : instance.toLowerCase(Locale.ROOT);
        // Only named copies are checked: "red2" passes, while "arena123x" (9 characters) or "a-b"
        // return null, which callers report as a missing copy.
        if (!name.isEmpty() && !name.matches("[a-z0-9]{1,8}")) return null;
        Game g = games.get(name);
        if (g == null && make) {
            Arena a = new Arena(this, name);
            g = new Game(this, a, powers);
            arenas.put(name, a);
            games.put(name, g);
            // The idle timer unregisters exactly these three listeners, so any listener added here
            // must also be released there.
            getServer().getPluginManager().registerEvents(a, this);
            getServer().getPluginManager().registerEvents(g, this);
            getServer().getPluginManager().registerEvents(g.picks(), this);
            if (!name.isEmpty()) {
                // Only named copies clear arena leftovers on creation; the default arena is not
                // touched here.
                a.removeLeftovers();
                getLogger().info("Made a copy of Death Swap: " + name);
            }
        }
        return g;
    }

    /** The copy a player is currently part of, or null. */
    private Game gameOf(Player p) {
        // The first match wins, and because of the games order, the default copy is tried first.
        for (Game g : games.values()) if (g.involves(p)) return g;
        return null;
    }

    Settings settings() { return settings; }

    @Override
    public boolean onCommand(CommandSender s, Command cmd, String label, String[] a) {
        // A bare /deathswap acts as status.
        String sub = a.length == 0 ? "status" : a[0].toLowerCase(Locale.ROOT);
        boolean admin = s.hasPermission("shottydeathswap.admin");
        // Permission is checked before any copy is resolved, so a non-admin can never create a
        // copy through start.
        if (ADMIN.contains(sub) && !admin) {
            game.tell(s, "<red>That's for staff.</red>");
            return true;
        }

        // An optional instance name targets a parallel copy; `join` (and admin start) create it.
        String copy = a.length > 1 && !a[1].equalsIgnoreCase("force")
                && List.of("join", "start", "stop", "status", "swap").contains(sub) ? a[1] : "";
        // The forced flag comes from the last argument, so "/ds start force" and "/ds start red
        // force" both force a start. In the first case copy stays "" because the second argument
        // is "force".
        boolean forced = a.length > 0 && a[a.length - 1].equalsIgnoreCase("force");
        // Only join and start may create the copy. For example, "/ds stop blue" with no blue copy,
        // or with a name that fails the name check, gets the not-running message.
        Game g = game(copy, sub.equals("join") || sub.equals("start"));
        if (g == null) {
            game.tell(s, copy.isEmpty() ? "<red>No such game.</red>"
                    : "<gray>No copy '" + copy + "' of Death Swap is running.</gray>");
            return true;
        }

        switch (sub) {
            case "join" -> {
                // player() returns null for the console after telling it so, and the instanceof
                // test then skips the branch.
                if (player(s) instanceof Player p) {
                    Game other = gameOf(p);
                    if (other != null && other != g) other.leave(p); // switching copies counts as leaving
                    g.join(p);
                }
            }
            case "leave" -> {
                if (player(s) instanceof Player p) {
                    // A player who is in no copy is sent to the default game's leave.
                    Game in = gameOf(p);
                    (in == null ? game : in).leave(p);
                }
            }
            case "pick" -> {
                if (player(s) instanceof Player p) {
                    Game in = gameOf(p);
                    // Opening picks needs a copy in the RUNNING state and a living player in it;
                    // anything else gets the same message.
                    if (in != null && in.state() == Game.State.RUNNING && in.isAlive(p)) in.picks().open(p);
                    else game.tell(p, "<gray>You're not in a running game.</gray>");
                }
            }
            // No instance given: follow the player into whichever copy they're playing.
            case "status" -> {
                // An explicit instance name always wins; the player's own copy is used only when
                // no name was given.
                if (copy.isEmpty() && s instanceof Player p && gameOf(p) != null) gameOf(p).status(s);
                else g.status(s);
            }
            case "start" -> g.start(s, forced);
            case "stop" -> g.stop(s);
            case "swap" -> {
                // A manual swap is refused unless the target copy is RUNNING.
                if (g.state() != Game.State.RUNNING) {
                    g.tell(s, "<gray>No game is running.</gray>");
                } else {
                    g.swap();
                    g.tell(s, "<gray>Swapped.</gray>");
                }
            }
            case "settings" -> showSettings(s);
            case "set" -> set(s, a);
            case "powers" -> listPowers(s);
            case "give" -> give(s, a);
            case "worldtest" -> worldTest(s);
            case "reload" -> {
                // The config and settings are reloaded, but existing arenas and the power list
                // stay as they are.
                reloadConfig();
                settings = Settings.of(getConfig());
                game.tell(s, "<green>Reloaded.</green>");
            }
            default -> game.tell(s, "<gray>/deathswap join | leave | pick | status"
                    + (admin ? " | start [force] | stop | swap | settings | set | powers | give | reload" : "")
                    + "</gray>");
        }
        // Returns true on every path so Bukkit never prints the command's usage text.
        return true;
    }

    /** Builds the default arena's worlds, reports a few spots in them, then deletes them again. */
    private void worldTest(CommandSender s) {
        // Runs only on the default arena while the default game is IDLE, since it creates and then
        // deletes that arena's worlds.
        if (game.state() != Game.State.IDLE) {
            game.tell(s, "<red>Only while no game is on.</red>");
            return;
        }
        long t0 = System.currentTimeMillis();
        try {
            // A fresh random seed is used for each test, and a failure to create the worlds is
            // reported and ends the test.
            arena().create(settings, new Random().nextLong());
        } catch (RuntimeException e) {
            game.tell(s, "<red>Could not make the worlds: " + e + "</red>");
            return;
        }
        long made = System.currentTimeMillis() - t0;
        StringBuilder names = new StringBuilder();
        for (World w : arena().worlds())
            names.append(w.getName()).append(" (").append(w.getEnvironment()).append(", ")
                    .append(w.getWorldFolder().getPath()).append(") ");
        game.tell(s, "<green>Made in " + made + " ms:</green> <white>" + names + "</white>");

        // Find a few spots asynchronously, then report them on the main thread.
        Random r = new Random();
        ArrayList<CompletableFuture<Location>> spots = new ArrayList<>();
        // The three surface spots sit at 0, 120 and 240 degrees on a circle of radius
        // spreadRadius. With a radius of 1200, i = 1 gives about (-600, 1039).
        for (int i = 0; i < 3; i++) {
            double ang = 2 * Math.PI * i / 3.0;
            spots.add(arena().surface(arena().over(),
                    Math.cos(ang) * settings.spreadRadius(), Math.sin(ang) * settings.spreadRadius(), r));
        }
        // Nether and end spots are added only when the arena actually made those worlds.
        if (arena().nether() != null) spots.add(arena().netherSpot(40.0, 40.0, r));
        if (arena().end() != null) spots.add(arena().endSpot());
        // The futures may complete off the main thread, so the callback hands back to the
        // scheduler before it touches worlds or sends messages.
        CompletableFuture.allOf(spots.toArray(CompletableFuture[]::new))
                .whenComplete((v, err) -> getServer().getScheduler().runTask(this, () -> {
                    // A game started meanwhile has made these worlds its own, so they stay.
                    if (game.state() != Game.State.IDLE) {
                        game.tell(s, "<red>A game started meanwhile, so the test leaves the worlds to it.</red>");
                        return;
                    }
                    // If no error occurred, every future has completed, so join() returns at once.
                    // The worlds are deleted whether or not the search failed.
                    if (err != null) game.tell(s, "<red>Finding places failed: " + err + "</red>");
                    else for (var f : spots) {
                        Location at = f.join();
                        game.tell(s, "<gray>spot:</gray> <white>" + at.getWorld().getName() + " "
                                + at.getBlockX() + " " + at.getBlockY() + " " + at.getBlockZ() + " on "
                                + at.clone().subtract(0, 1, 0).getBlock().getType() + "</white>");
                    }
                    // The folder paths are taken before delete() so they can still be checked
                    // afterwards.
                    List<File> folders = new ArrayList<>();
                    for (World w : arena().worlds()) folders.add(w.getWorldFolder());
                    arena().delete();
                    // The check runs 60 ticks later, which gives the deletion time before the
                    // folders are counted.
                    getServer().getScheduler().runTaskLater(this, () -> {
                        long left = folders.stream().filter(File::exists).count();
                        game.tell(s, left == 0
                                ? "<green>Removed again: no folders left.</green>"
                                : "<red>" + left + " folder(s) still there.</red>");
                    }, 60L);
                }));
    }

    private Arena arena() { return arenas.get(""); }

    /**
     * This returns null for any non-player sender, after telling the sender why.
     */
    private Player player(CommandSender s) {
        if (s instanceof Player p) return p;
        game.tell(s, "<red>Only players can do that.</red>");
        return null;
    }

    private void showSettings(CommandSender s) {
        game.tell(s, "<gray>Settings (change with</gray> <yellow>/ds set <setting> <value></yellow><gray>):</gray>");
        // Keys are sorted for a stable listing. The values shown are the raw config entries, not
        // the clamped values held in Settings.
        List<String> keys = new ArrayList<>(Settings.EDITABLE.keySet());
        Collections.sort(keys);
        for (String k : keys)
            s.sendMessage(MM.deserialize("  <yellow>" + k + "</yellow> <gray>=</gray> <white>"
                    + getConfig().get(Settings.EDITABLE.get(k)) + "</white>"));
    }

    private void set(CommandSender s, String[] a) {
        // A key and a value are both needed, and the key is matched in lowercase.
        if (a.length < 3 || !Settings.EDITABLE.containsKey(a[1].toLowerCase(Locale.ROOT))) {
            game.tell(s, "<gray>/ds set <" + String.join("|", new TreeSet<>(Settings.EDITABLE.keySet())) + "> <value></gray>");
            return;
        }
        String path = Settings.EDITABLE.get(a[1].toLowerCase(Locale.ROOT));
        Object value;
        Object current = getConfig().get(path);
        // The boolean branch is taken when the stored value is a Boolean or when the text is true
        // or false. For example, "/ds set pvp 5" is refused with the true/false hint.
        if (current instanceof Boolean || a[2].equalsIgnoreCase("true") || a[2].equalsIgnoreCase("false")) {
            if (!(a[2].equalsIgnoreCase("true") || a[2].equalsIgnoreCase("false"))) {
                game.tell(s, "<red>Use true or false.</red>");
                return;
            }
            value = Boolean.parseBoolean(a[2]);
        } else {
            // Anything else must parse as an int, so "1.5" or "ten" is rejected.
            try { value = Integer.parseInt(a[2]); }
            catch (NumberFormatException e) { game.tell(s, "<red>That needs a whole number.</red>"); return; }
        }
        // The raw value is saved to the config, and the rebuilt Settings then applies its clamps.
        // For example, "swap-min 5" is stored as 5 but used as 20.
        getConfig().set(path, value);
        saveConfig();
        settings = Settings.of(getConfig());
        game.tell(s, "<green>" + a[1] + " = " + value + "</green> <gray>(world settings apply from the next game)</gray>");
    }

    private void listPowers(CommandSender s) {
        game.tell(s, "<gray>" + powers.size() + " powers (id, weight):</gray>");
        // Powers are grouped by Kind. A disabled power is shown struck through, and each power
        // shows its config weight, or its own weight when the config has none.
        for (Power.Kind k : Power.Kind.values()) {
            List<String> parts = new ArrayList<>();
            for (Power p : powers) if (p.kind() == k) {
                boolean on = settings.powerOn(p.id());
                parts.add((on ? "<white>" : "<dark_gray><st>") + p.id() + (on ? "</white>" : "</st></dark_gray>")
                        + "<dark_gray>:" + settings.weight(p.id(), p.weight()) + "</dark_gray>");
            }
            s.sendMessage(MM.deserialize("<" + k.color + ">" + k.label + ":</" + k.color + "> " + String.join(" ", parts)));
        }
    }

    private void give(CommandSender s, String[] a) {
        if (!(player(s) instanceof Player p)) return;
        if (a.length < 2) {
            game.tell(s, "<gray>/ds give <power> [target]</gray>");
            return;
        }
        // Power ids are matched without regard to case, and the first match in the list is used.
        Power power = powers.stream().filter(x -> x.id().equalsIgnoreCase(a[1])).findFirst().orElse(null);
        if (power == null) {
            game.tell(s, "<red>No power called " + a[1] + ".</red> <gray>/ds powers</gray>");
            return;
        }
        // Only the default game is checked, so a player in a named copy cannot use give.
        if (game.state() != Game.State.RUNNING || !game.isAlive(p)) {
            game.tell(s, "<gray>Powers only work in a running game you're in (</gray><yellow>/ds start force</yellow><gray> to try them alone).</gray>");
            return;
        }
        // The target is looked up by exact name and stays null when it is omitted or not online.
        Player target = a.length > 2 ? Bukkit.getPlayerExact(a[2]) : null;
        game.use(p, power, target, null);
    }

    @Override
    public List<String> onTabComplete(CommandSender s, Command cmd, String label, String[] a) {
        boolean admin = s.hasPermission("shottydeathswap.admin");
        List<String> opts = new ArrayList<>();
        // The first word offers player subcommands, plus admin ones for admins. A second or third
        // word is completed only for set, give and start, and only for admins.
        if (a.length == 1) {
            opts.addAll(PLAYER);
            if (admin) opts.addAll(ADMIN);
        } else if (admin && a.length == 2 && a[0].equalsIgnoreCase("set")) {
            opts.addAll(Settings.EDITABLE.keySet());
        } else if (admin && a.length == 2 && a[0].equalsIgnoreCase("give")) {
            for (Power p : powers) opts.add(p.id());
        } else if (admin && a.length == 2 && a[0].equalsIgnoreCase("start")) {
            opts.add("force");
        } else if (admin && a.length == 3 && a[0].equalsIgnoreCase("give")) {
            for (Player p : Bukkit.getOnlinePlayers()) opts.add(p.getName());
        }
        // Options are filtered by case-insensitive prefix of the last argument; an empty last
        // argument keeps every option.
        String last = a.length == 0 ? "" : a[a.length - 1].toLowerCase(Locale.ROOT);
        return opts.stream().filter(o -> o.toLowerCase(Locale.ROOT).startsWith(last)).sorted().toList();
    }

}
