package tech.quavonex.deathswap;

import io.papermc.paper.scoreboard.numbers.NumberFormat;

import java.time.Duration;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Level;

import net.kyori.adventure.bossbar.BossBar;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.title.Title;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.FireworkEffect;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Firework;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.FoodLevelChangeEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.FireworkMeta;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.scoreboard.Criteria;
import org.bukkit.scoreboard.DisplaySlot;
import org.bukkit.scoreboard.Objective;
import org.bukkit.scoreboard.Score;
import org.bukkit.scoreboard.Scoreboard;

/** The running Death Swap round: who is in, the timers, swaps, powers, deaths and the win. */
final class Game implements Listener {

    private static final MiniMessage MM = MiniMessage.miniMessage();
    private static final String PREFIX = "<dark_gray>[</dark_gray><light_purple><bold>DEATH SWAP</bold></light_purple>"
            + "<dark_gray>]</dark_gray> ";

    /**
     * IDLE to STARTING to RUNNING to ENDING and back to IDLE. A failed world creation or an early
     * stop goes from STARTING straight back to IDLE.
     */
    enum State { IDLE, STARTING, RUNNING, ENDING }

    /** Who last put a player where they are, and when - used to credit traps on death. */
    private record Credit(UUID from, long at) {}

    private final QuavonexDeathSwap plugin;
    private final Arena arena;
    private final List<Power> powers;
    private final Picks picks;
    private final Random random = new Random();

    private State state = State.IDLE;
    /**
     * Keeps join order. start() moves these players into lives and empties it.
     */
    private final LinkedHashSet<UUID> queued = new LinkedHashSet<>();
    /** Lives per player in this round. 0 means out. Keys are who is PLAYING. */
    private final Map<UUID, Integer> lives = new LinkedHashMap<>();
    /**
     * Kept by id so players who are offline or out still show by name; "?" when missing.
     */
    private final Map<UUID, String> names = new HashMap<>();
    private final Set<UUID> watching = new LinkedHashSet<>();
    /** Who left, and when - unless they rejoin inside the window they are out. */
    private final Map<UUID, Long> offlineSince = new HashMap<>();
    /**
     * Last death spot per player, used as the spectator respawn.
     */
    private final Map<UUID, Location> deathAt = new HashMap<>();

    private final Set<UUID> shielded = new HashSet<>();
    /**
     * One entry per player, replaced by each newer swap, so only the latest mover is credited.
     */
    private final Map<UUID, Credit> credit = new HashMap<>();

    /**
     * Seconds until the next swap, lowered by one each tick.
     */
    private int swapIn;
    /**
     * Seconds until the next power offer.
     */
    private int pickIn;
    /** How many were in at the START - the payout counts a field, not who is left. */
    private int startedWith;
    private boolean force;
    /**
     * Runs only while RUNNING, and is cancelled by finish and shutdown.
     */
    private BukkitTask ticker;

    private BossBar bar;
    private Scoreboard board;
    private Objective side;
    /** cleanup waits while players are still on it; after a while it stops waiting */
    private int cleanupTries;

    Game(QuavonexDeathSwap plugin, Arena arena, List<Power> powers) {
        this.plugin = plugin;
        this.arena = arena;
        this.powers = powers;
        this.picks = new Picks(plugin, this);
    }

    Settings settings() {
        return plugin.settings();
    }

    Picks picks() {
        return picks;
    }

    State state() {
        return state;
    }

    List<Power> powers() {
        return powers;
    }

    /**
     * Delays below one tick are raised to one, so the task never runs inside the current call.
     */
    void later(long ticks, Runnable r) {
        Bukkit.getScheduler().runTaskLater(plugin, r, Math.max(1, ticks));
    }

    // --- talking ----------------------------------------------------------

    void tell(CommandSender s, String mini) {
        s.sendMessage(MM.deserialize(PREFIX + mini));
    }

    private void tellAll(String mini) {
        Component c = MM.deserialize(PREFIX + mini);
        for (Player p : audience()) p.sendMessage(c);
    }

    private void titleAll(String title, String subtitle, Sound sound) {
        for (Player p : audience()) title(p, title, subtitle, sound);
    }

    private static void title(Player p, String title, String subtitle, Sound sound) {
        p.showTitle(Title.title(MM.deserialize(title), MM.deserialize(subtitle),
                Title.Times.times(Duration.ofMillis(150), Duration.ofMillis(1600), Duration.ofMillis(400))));
        if (sound != null) p.playSound(p, sound, 1f, 1f);
    }

    /** A warning for one player: a subtitle, a sound and a chat line. */
    void warn(Player p, String mini) {
        p.showTitle(Title.title(Component.empty(), MM.deserialize(mini),
                Title.Times.times(Duration.ofMillis(100), Duration.ofMillis(1800), Duration.ofMillis(300))));
        p.playSound(p, Sound.ENTITY_ELDER_GUARDIAN_CURSE, 0.6f, 1.4f);
        tell(p, mini);
    }

    /**
     * Who should hear about the game. Queued players only count while it is still gathering - once
     * the round starts, queued means "not playing".
     */
    private List<Player> audience() {
        // A linked set, so someone in several groups hears each message once. Offline players are
        // skipped.
        Set<UUID> ids = new LinkedHashSet<>(lives.keySet());
        ids.addAll(watching);
        if (state == State.IDLE || state == State.STARTING) ids.addAll(queued);
        List<Player> out = new ArrayList<>();
        for (UUID id : ids) {
            Player p = Bukkit.getPlayer(id);
            if (p != null) out.add(p);
        }
        return out;
    }

    // --- membership -------------------------------------------------------

    boolean involves(Player p) {
        UUID u = p.getUniqueId();
        return queued.contains(u) || lives.containsKey(u) || watching.contains(u);
    }

    boolean idle() {
        return state == State.IDLE && queued.isEmpty() && lives.isEmpty() && watching.isEmpty();
    }

    boolean isAlive(Player p) {
        return lives.getOrDefault(p.getUniqueId(), 0) > 0;
    }

    int lives(Player p) {
        return lives.getOrDefault(p.getUniqueId(), 0);
    }

    /** Alive, this round, in it. */
    boolean inGame(Player p) {
        return state == State.RUNNING && isAlive(p) && arena.contains(p.getWorld());
    }

    /**
     * Lives alone are not enough: offline players, players on the death screen and players outside
     * the arena worlds are left out.
     */
    List<Player> playing() {
        List<Player> out = new ArrayList<>();
        for (var e : lives.entrySet()) {
            if (e.getValue() <= 0) continue;
            Player p = Bukkit.getPlayer(e.getKey());
            if (p != null && !p.isDead() && arena.contains(p.getWorld())) out.add(p);
        }
        return out;
    }

    /** Everyone alive other than {@code user}. */
    List<Player> opponents(Player user) {
        // remove() does nothing if the user is not playing.
        List<Player> out = new ArrayList<>(playing());
        out.remove(user);
        return out;
    }

    private String name(UUID id) {
        return names.getOrDefault(id, "?");
    }

    // --- joining ----------------------------------------------------------

    void join(Player p) {
        UUID id = p.getUniqueId();
        switch (state) {
            case IDLE, STARTING -> {
                // A set, so joining twice keeps one place.
                queued.add(id);
                tell(p, "<green>You're in the next game.</green> <gray>" + queued.size() + " waiting.</gray>");
            }
            case ENDING -> tell(p, "<gray>This game is just ending - join the next one.</gray>");
            case RUNNING -> {
                if (isAlive(p)) {
                    tell(p, "<gray>You're already in this game.</gray>");
                    return;
                }
                // Not in this round: spectate from a live player's side and be in the next game.
                watching.add(id);
                names.put(id, p.getName());
                List<Player> in = playing();
                Location at = in.isEmpty() ? arena.over().getSpawnLocation()
                        : in.get(random.nextInt(in.size())).getLocation();
                p.teleportAsync(at).thenRun(() -> {
                    p.setGameMode(GameMode.SPECTATOR);
                    show(p);
                    tell(p, "<gray>This game has already started - you're watching. "
                            + "You're in the next one.</gray>");
                });
            }
        }
    }

    void leave(Player p) {
        UUID id = p.getUniqueId();
        queued.remove(id);
        // STARTING counts too, since lives are handed out when the countdown begins.
        boolean wasIn = isAlive(p) && (state == State.RUNNING || state == State.STARTING);
        if (wasIn) {
            // Set to 0, not removed, so the player still shows struck out on the board and in the
            // status.
            lives.put(id, 0);
            tellAll("<white>" + p.getName() + "</white> <gray>left the game.</gray>");
        }
        watching.remove(id);
        offlineSince.remove(id);
        picks.forget(p);
        // Only players inside the arena lose their inventory. Everyone else keeps theirs.
        if (arena.contains(p.getWorld())) reset(p);
        hide(p);
        // The end check waits a tick, until the leave is fully handled.
        if (wasIn) later(1, this::checkEnd);
    }

    /** Back to a clean survival state: inventory, ender chest, effects, health, food and xp. */
    private void reset(Player p) {
        p.getInventory().clear();
        p.setItemOnCursor(null);
        p.getEnderChest().clear();
        for (var e : p.getActivePotionEffects()) p.removePotionEffect(e.getType());
        p.setGameMode(GameMode.SURVIVAL);
        AttributeInstance max = p.getAttribute(Attribute.MAX_HEALTH);
        // Falls back to 20 when the max health attribute is absent.
        p.setHealth(max == null ? 20 : max.getValue());
        p.setFoodLevel(20);
        p.setSaturation(5);
        p.setExp(0);
        p.setLevel(0);
        p.setFireTicks(0);
        p.setFallDistance(0);
        p.setGlowing(false);
    }

    // --- start ------------------------------------------------------------

    void start(CommandSender by, boolean forced) {
        if (state != State.IDLE) {
            tell(by, "<red>A game is already " + state.name().toLowerCase(Locale.ROOT)
                    + ".</red> <gray>/deathswap stop ends it.</gray>");
            return;
        }
        List<Player> in = new ArrayList<>();
        for (UUID id : queued) {
            Player p = Bukkit.getPlayer(id);
            if (p != null) in.add(p);
        }
        // An empty queue is refused even when forced. Forcing only skips the minimum player count.
        if (in.isEmpty() || (in.size() < settings().minPlayers() && !forced)) {
            String need = "<red>Death Swap needs at least " + settings().minPlayers()
                    + " players</red> <gray>(" + in.size() + " joined).</gray>";
            tell(by, need);
            for (Player p : in) if (p != by) tell(p, need);
            return;
        }
        state = State.STARTING;
        // Force only matters when fewer than two started. It stops checkEnd from ending a
        // one-player round the moment it begins.
        force = forced && in.size() < 2;
        queued.clear();
        lives.clear();
        names.clear();
        watching.clear();
        offlineSince.clear();
        deathAt.clear();
        shielded.clear();
        credit.clear();
        for (Player p : in) {
            lives.put(p.getUniqueId(), settings().lives());
            names.put(p.getUniqueId(), p.getName());
        }
        // Fixed here: players who drop out later still count for the payout.
        startedWith = in.size();

        tellAll("<yellow>Making a fresh world...</yellow> <gray>(the server may pause for a moment)</gray>");
        // A little later, so the message reaches the players before the server stalls making the world.
        later(10, () -> {
            if (state != State.STARTING) return;
            try {
                arena.create(settings(), random.nextLong());
            } catch (RuntimeException e) {
                plugin.getLogger().log(Level.SEVERE, "Could not make the Death Swap world", e);
                tellAll("<red>Could not make the world - the game is called off. "
                        + "Staff: see the console.</red>");
                // Clearing lives empties the audience so the next start begins fresh.
                lives.clear();
                state = State.IDLE;
                return;
            }
            spread(in);
        });
    }

    /**
     * Drop everyone on a ring around the centre, each on a surface spot the arena finds
     * asynchronously, then start the countdown.
     */
    private void spread(List<Player> in) {
        int n = in.size();
        // Evenly spaced from a random start angle. With n = 4 and r = 300, the spots lie 90
        // degrees apart on a 300-block ring.
        double turn = random.nextDouble() * Math.PI * 2;
        double r = settings().spreadRadius();
        List<CompletableFuture<Location>> spots = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            double a = turn + (2 * Math.PI * i) / n;
            spots.add(arena.surface(arena.over(), Math.cos(a) * r, Math.sin(a) * r, random));
        }
        // Completion can happen off the server thread. later(1) brings the rest back onto it
        // before any player or world is touched.
        CompletableFuture.allOf(spots.toArray(CompletableFuture[]::new))
                .whenComplete((v, err) -> later(1, () -> {
                    // A stop can land while spots are being found. The state check drops the
                    // result in that case.
                    if (state != State.STARTING) return;
                    if (err != null) {
                        plugin.getLogger().log(Level.SEVERE, "Could not find places to start", err);
                        tellAll("<red>Could not find places to start - the game is called off.</red>");
                        abort();
                        return;
                    }
                    makeBoard();
                    for (int i = 0; i < n; i++) {
                        Player p = in.get(i);
                        // Players who went offline since the start are skipped, but they still
                        // hold their lives.
                        if (!p.isOnline()) continue;
                        // allOf finished without an error, so join() returns right away.
                        Location at = spots.get(i).join();
                        p.teleportAsync(at).thenRun(() -> {
                            reset(p);
                            show(p);
                        });
                    }
                    // The countdown starts without waiting for the async teleports to arrive.
                    countdown(settings().startCountdown());
                }));
    }

    /**
     * Counting from 5 shows 5, 4, 3, 2, 1, then begins at 0. The state check breaks the chain
     * after a stop.
     */
    private void countdown(int left) {
        if (state != State.STARTING) return;
        if (left <= 0) {
            begin();
            return;
        }
        titleAll("<yellow><bold>" + left + "</bold></yellow>", "<gray>Death Swap is about to start</gray>",
                Sound.BLOCK_NOTE_BLOCK_PLING);
        later(20, () -> countdown(left - 1));
    }

    private void begin() {
        state = State.RUNNING;
        swapIn = Swaps.nextIn(settings().swapMin(), settings().swapMax(), random);
        pickIn = settings().pickEvery();
        titleAll("<light_purple><bold>GO!</bold></light_purple>",
                "<gray>Set traps - you'll swap places at a random moment</gray>",
                Sound.ENTITY_ENDER_DRAGON_GROWL);
        tellAll("<green>Go!</green> <gray>" + settings().lives() + " lives each. Swaps come at "
                + "a random moment every " + (settings().swapMin() / 60) + "-"
                + Math.round(settings().swapMax() / 60.0) + " minutes"
                + (settings().warning() > 0 ? ", with a warning " + warningText() + " before" : "") + ". "
                + "A power to pick every " + settings().pickEvery()
                + " seconds: it comes to your last hotbar slot - right-click the star.</gray>");
        for (Player p : playing()) picks.idle(p);
        // The first run comes after 20 ticks, then one every 20: once a second.
        ticker = Bukkit.getScheduler().runTaskTimer(plugin, this::tick, 20, 20);
    }

    private String warningText() {
        int w = settings().warning();
        // 120 gives "2 minutes", 60 gives "1 minute", and 90 gives "90 seconds".
        return w % 60 == 0 ? (w / 60) + (w == 60 ? " minute" : " minutes") : w + " seconds";
    }

    /** Call off a game that could not be set up: send everyone back and clean up. */
    private void abort() {
        for (Player p : audience()) {
            if (arena.contains(p.getWorld())) reset(p);
            hide(p);
            sendBack(p);
        }
        cleanup();
    }

    // --- the round --------------------------------------------------------

    private void tick() {
        if (state != State.RUNNING) return;

        // Anyone who has been away too long is counted out. Coming back first takes them off
        // the list, so this needs no separate "redeem" path.
        long now = System.currentTimeMillis();
        // The iterator's remove is what allows deleting while walking the map.
        var it = offlineSince.entrySet().iterator();
        while (it.hasNext()) {
            var e = it.next();
            // The long multiply avoids int overflow. 60 seconds is 60,000 ms.
            if (now - e.getValue() >= settings().rejoinSeconds() * 1000L) {
                it.remove();
                if (lives.getOrDefault(e.getKey(), 0) > 0) {
                    lives.put(e.getKey(), 0);
                    tellAll("<white>" + name(e.getKey()) + "</white> <gray>did not come back in time and is out.</gray>");
                }
            }
        }
        // A round that just ended gets no swap, pick or refresh this tick.
        if (checkEnd()) return;

        for (Player p : playing()) picks.ensure(p);

        // The countdown goes down before the checks, so the warning fires on the one tick where
        // swapIn equals it. A swapWithin or delaySwap that jumps past that value means no warning
        // for this swap.
        swapIn--;
        int warn = settings().warning();
        if (warn > 0 && swapIn == warn) {
            titleAll("", "<gold>Swap in " + warningText() + "!</gold>", Sound.BLOCK_BELL_USE);
        }
        if (swapIn > 0 && swapIn <= settings().countdown()) {
            titleAll("<gold><bold>" + swapIn + "</bold></gold>", "<gray>swap!</gray>",
                    Sound.BLOCK_NOTE_BLOCK_HAT);
        }
        // Also catches a swapWithin(0), which leaves swapIn at -1 here.
        if (swapIn <= 0) {
            swap();
            swapIn = Swaps.nextIn(settings().swapMin(), settings().swapMax(), random);
        }
        pickIn--;
        if (pickIn <= 0) {
            offerPicks();
            pickIn = settings().pickEvery();
        }
        refresh();
    }

    private boolean checkEnd() {
        if (state != State.RUNNING) return false;
        List<UUID> left = new ArrayList<>();
        for (var e : lives.entrySet()) if (e.getValue() > 0) left.add(e.getKey());
        // The round goes on while two or more are alive, or while one is alive in a forced solo
        // round. With force set, it ends only when nobody is left, and then there is no winner.
        if (!left.isEmpty() && (left.size() != 1 || force)) return false;
        Player winner = left.size() == 1 ? Bukkit.getPlayer(left.getFirst()) : null;
        finish(winner, true);
        return true;
    }

    // --- swapping ---------------------------------------------------------

    /** Move every playing player to another one's place along a random ring; shielded players stay. */
    void swap() {
        if (state != State.RUNNING) return;
        List<Player> in = new ArrayList<>();
        for (Player p : playing()) {
            // A shield covers one swap and is then used up.
            if (shielded.remove(p.getUniqueId())) {
                title(p, "<aqua><bold>SHIELDED</bold></aqua>", "<gray>you stay where you are this time</gray>",
                        Sound.ITEM_SHIELD_BLOCK);
                continue;
            }
            in.add(p);
        }
        // An empty map means nobody could be swapped, for example when everyone is shielded.
        Map<Player, Player> takes = Swaps.ring(in, random);
        if (takes.isEmpty()) {
            tellAll("<gray>Swap time - but there was nobody to swap with.</gray>");
            return;
        }
        // Positions are sampled first, then everyone moves: sampling inside the loop would chain
        // (each landing spot becoming the next one) instead of being a shuffle.
        Map<Player, Location> at = new HashMap<>();
        for (Player p : in) at.put(p, p.getLocation().clone());
        long now = System.currentTimeMillis();
        // All moves happen in this tick with synchronous teleports, so nobody sees a half-done
        // swap.
        for (var e : takes.entrySet()) {
            Player p = e.getKey();
            Player place = e.getValue();
            // A passenger is dismounted first so the teleport moves the player and not only the
            // vehicle.
            if (p.isInsideVehicle()) p.leaveVehicle();
            p.teleport(at.get(place));
            // Every mover gets the same timestamp. The player whose place they took is credited if
            // they die soon after.
            credit.put(p.getUniqueId(), new Credit(place.getUniqueId(), now));
            title(p, "<light_purple><bold>SWAP!</bold></light_purple>",
                    "<gray>you took</gray> <white>" + place.getName() + "</white>"
                            + "<gray>'s place</gray>",
                    Sound.ENTITY_ENDERMAN_TELEPORT);
        }
    }

    /** Swap the places of two players; {@code b} gets the title, {@code a} only the sound. */
    void swapPair(Player a, Player b) {
        Location la = a.getLocation().clone();
        Location lb = b.getLocation().clone();
        if (a.isInsideVehicle()) a.leaveVehicle();
        if (b.isInsideVehicle()) b.leaveVehicle();
        a.teleport(lb);
        b.teleport(la);
        long now = System.currentTimeMillis();
        // Both ways: if one of them dies next, the death says whose card it was.
        credit.put(a.getUniqueId(), new Credit(b.getUniqueId(), now));
        credit.put(b.getUniqueId(), new Credit(a.getUniqueId(), now));
        title(b, "<light_purple><bold>SWAP!</bold></light_purple>",
                "<white>" + a.getName() + "</white> <gray>took your place</gray>",
                Sound.ENTITY_ENDERMAN_TELEPORT);
        a.playSound(a, Sound.ENTITY_ENDERMAN_TELEPORT, 1f, 1f);
    }

    /** Bring the next swap forward to at most {@code seconds} away. */
    void swapWithin(int seconds) {
        // Only brings the swap forward, never pushes it back.
        if (swapIn > seconds) swapIn = seconds;
    }

    /** Push the next swap back. */
    void delaySwap(int seconds) {
        swapIn += seconds;
    }

    void shield(Player p) {
        shielded.add(p.getUniqueId());
    }

    /** Give one extra life. */
    void addLife(Player p) {
        // An absent player starts at 1.
        lives.merge(p.getUniqueId(), 1, Integer::sum);
        refresh();
    }

    // --- powers -----------------------------------------------------------

    private void offerPicks() {
        for (Player p : playing()) {
            List<Power> choices = Weighted.pick(powers, settings().pickChoices(),
                    pw -> settings().powerOn(pw.id()) ? settings().weight(pw.id(), pw.weight()) : 0, random);
            // Returns, not continues, so once nothing can be picked no remaining player gets an
            // offer this time.
            if (choices.isEmpty()) return;
            boolean placed = picks.offer(p, choices);
            p.playSound(p, Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 0.8f, 1.2f);
            p.sendActionBar(MM.deserialize(
                    "<yellow>\u2605 A new power to pick</yellow> <gray>- right-click the star</gray>"));
            if (!placed) {
                // No free slot for the star: point to the command instead.
                tell(p, "<gray>No room for the star - </gray><yellow>/ds pick</yellow>"
                        + " <gray>opens your choices.</gray>");
            }
        }
    }

    /** Use the offered power with this id. */
    void choose(Player p, String id) {
        // Only for alive players during the round, and only for an id in their current offer.
        if (state != State.RUNNING || !isAlive(p)) return;
        List<Power> offer = picks.offer(p);
        Power power = offer.stream().filter(pw -> pw.id().equals(id)).findFirst().orElse(null);
        if (power == null) return;
        use(p, power, null, offer);
    }

    /** Fire a power. If it finds nobody to hit, the other offered powers are offered again. */
    void use(Player p, Power power, Player target, List<Power> offer) {
        String detail;
        try {
            // A null detail means the power found nobody. An empty one means it worked with
            // nothing to add. A throwing power counts as finding nobody.
            detail = power.effect().apply(new Power.Use(this, p, random, target));
        } catch (RuntimeException e) {
            plugin.getLogger().log(Level.WARNING, "Power " + power.id() + " failed", e);
            detail = null;
        }
        if (detail == null) {
            tell(p, power.mini() + " <gray>had nobody to hit - pick another.</gray>");
            // A null offer is a use without a pick, so there is nothing to give back.
            if (offer != null) {
                // Give back the other choices.
                List<Power> rest = new ArrayList<>(offer);
                rest.remove(power);
                if (rest.isEmpty()) picks.idle(p);
                else picks.offer(p, rest);
            }
            return;
        }
        if (offer != null) picks.idle(p);
        tellAll("<white>" + p.getName() + "</white> <gray>used</gray> " + power.mini()
                + (detail.isEmpty() ? "" : " " + detail));
        p.playSound(p, Sound.BLOCK_ENCHANTMENT_TABLE_USE, 1, 1.2f);
        refresh();
    }

    void give(Player p, ItemStack... items) {
        // addItem returns what did not fit, and that is dropped at the player's feet.
        for (ItemStack left : p.getInventory().addItem(items).values()) {
            p.getWorld().dropItem(p.getLocation(), left);
        }
    }

    /**
     * Send a player to the matching spot in the nether; from the nether, or without one, to an
     * overworld surface spot inside the border.
     */
    void sendThroughNether(Player t) {
        Location from = t.getLocation();
        if (arena.nether() != null && !from.getWorld().equals(arena.nether())) {
            // Nether coordinates are overworld ones divided by 8: x = 800 lands at 100.
            arena.netherSpot(from.getX() / 8.0, from.getZ() / 8.0, random).thenAccept(t::teleportAsync);
            return;
        }
        // From the nether: the matching overworld spot; otherwise 400 blocks away on each axis.
        double x = from.getWorld().equals(arena.nether()) ? from.getX() * 8 : from.getX() + (random.nextBoolean() ? 400 : -400);
        double z = from.getWorld().equals(arena.nether()) ? from.getZ() * 8 : from.getZ() + (random.nextBoolean() ? 400 : -400);
        // With a border radius of 1000, spots are kept within plus or minus 950 on each axis.
        double lim = settings().borderRadius() - 50;
        arena.surface(arena.over(), clamp(x, lim), clamp(z, lim), random).thenAccept(t::teleportAsync);
    }

    /** Send a player to the end, or through the nether when there is no end. */
    void sendToEnd(Player t) {
        if (arena.end() == null) {
            sendThroughNether(t);
            return;
        }
        arena.endSpot().thenAccept(t::teleportAsync);
    }

    private static double clamp(double v, double lim) {
        return Math.max(-lim, Math.min(lim, v));
    }

    /** Night and a thunderstorm in the overworld. */
    void storm() {
        World w = arena.over();
        w.setTime(14000);
        w.setStorm(true);
        w.setThundering(true);
        w.setWeatherDuration(3600); // 3 minutes
        w.setThunderDuration(3600);
    }

    /**
     * Hotbars move one player along a random ring. The star stays where it is, and arriving
     * items fill empty hotbar slots first; the rest goes to the inventory or the ground.
     */
    void shuffleHotbars() {
        List<Player> in = playing();
        Map<Player, Player> to = Swaps.ring(in, random);
        Map<Player, List<ItemStack>> bars = new HashMap<>();
        // Every hotbar is emptied before any is filled, so items move exactly one step along the
        // ring.
        for (Player p : in) {
            List<ItemStack> items = new ArrayList<>();
            for (int s = 0; s < 9; s++) {
                ItemStack it = p.getInventory().getItem(s);
                // The power star is never moved.
                if (it != null && !picks.isToken(it)) {
                    items.add(it);
                    p.getInventory().setItem(s, null);
                }
            }
            bars.put(p, items);
        }
        for (var e : to.entrySet()) {
            Player receiver = e.getKey();
            List<ItemStack> items = bars.get(e.getValue());
            PlayerInventory inv = receiver.getInventory();
            // Fill the empty hotbar slots in order.
            Iterator<ItemStack> it = items.iterator();
            for (int s = 0; s < 9 && it.hasNext(); s++) {
                // Only empty slots are filled, so the star and anything left in place stay put.
                if (inv.getItem(s) == null) inv.setItem(s, it.next());
            }
            while (it.hasNext()) give(receiver, it.next());
        }
    }

    // --- events -----------------------------------------------------------

    @EventHandler(priority = EventPriority.HIGH)
    public void onDeath(PlayerDeathEvent e) {
        Player p = e.getEntity();
        // Deaths of players outside the round or outside the arena worlds keep their vanilla
        // message.
        if (!lives.containsKey(p.getUniqueId()) || !arena.contains(p.getWorld())) return;
        // The vanilla death message is replaced by one tagged line for the whole audience.
        Component vanilla = e.deathMessage();
        // The vanilla line is removed for every round member in the arena, even one already out,
        // so it is never broadcast twice.
        e.deathMessage(null);
        if (state != State.RUNNING || !isAlive(p)) return;
        e.setKeepInventory(settings().keepInventory());
        if (settings().keepInventory()) {
            e.getDrops().clear();
            e.setKeepLevel(true);
            e.setDroppedExp(0);
        }
        // merge returns the new count. 1 life before this death gives 0, which means OUT.
        int left = lives.merge(p.getUniqueId(), -1, Integer::sum);
        deathAt.put(p.getUniqueId(), p.getLocation().clone());
        Credit c = credit.get(p.getUniqueId());
        String trap = "";
        // A trap is credited when no player killed them and someone else swapped them here recently.
        if (p.getKiller() == null && c != null
                && System.currentTimeMillis() - c.at() <= settings().trapCreditSeconds() * 1000L
                && !c.from().equals(p.getUniqueId())) {
            trap = " <gray>-</gray> <red>" + name(c.from()) + "</red><gray>'s trap!</gray>";
        }
        Component line = MM.deserialize(PREFIX + "<red>\u2620</red> ")
                .append(vanilla == null ? Component.text(p.getName() + " died")
                        : vanilla.color(NamedTextColor.WHITE))
                .append(MM.deserialize(trap + (left > 0
                        ? " <gray>(" + left + (left == 1 ? " life" : " lives") + " left)</gray>"
                        : " <red><bold>OUT!</bold></red>")));
        for (Player a : audience()) a.sendMessage(line);
        if (left <= 0) later(2, this::checkEnd); // after the respawn has happened
        refresh();
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onRespawn(PlayerRespawnEvent e) {
        Player p = e.getPlayer();
        UUID id = p.getUniqueId();
        if (!lives.containsKey(id) || arena.over() == null) return;
        if (state == State.IDLE) return;
        boolean alive = state == State.RUNNING && isAlive(p);
        if (alive) {
            // Respawn at the world spawn, then move to a random surface spot once it is found.
            e.setRespawnLocation(arena.over().getSpawnLocation());
            later(1, () -> {
                if (!p.isOnline()) return;
                double a = random.nextDouble() * Math.PI * 2;
                // Radius between half and all of spreadRadius. With 400 that is 200 to 400 blocks
                // from the centre.
                double r = settings().spreadRadius() * (0.5 + random.nextDouble() * 0.5);
                arena.surface(arena.over(), Math.cos(a) * r, Math.sin(a) * r, random).thenAccept(spot ->
                        p.teleportAsync(spot).thenRun(() -> {
                    // Brief resistance after landing.
                    p.addPotionEffect(new PotionEffect(PotionEffectType.RESISTANCE, 100, 4, false, false, true));
                    // A pending offer is placed again. Without one, the player goes back to
                    // waiting for the next.
                    if (!picks.offer(p).isEmpty()) picks.offer(p, picks.offer(p));
                    else picks.idle(p);
                    tell(p, "<gray>" + lives(p) + (lives(p) == 1 ? " life" : " lives") + " left.</gray>");
                }));
            });
        } else {
            // Watch from where you fell, and say why.
            Location at = deathAt.getOrDefault(id, arena.over().getSpawnLocation());
            // Anyone who fell into the void is put back 10 blocks above the bottom of that world.
            if (at.getY() < at.getWorld().getMinHeight()) at.setY(at.getWorld().getMinHeight() + 10);
            e.setRespawnLocation(at);
            later(1, () -> {
                if (!p.isOnline()) return;
                p.setGameMode(GameMode.SPECTATOR);
                picks.forget(p);
                if (state == State.RUNNING) {
                    tell(p, "<gray>You're out - keep watching. <yellow>/event leave</yellow>"
                            + " goes back to the hub.</gray>");
                }
            });
        }
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent e) {
        Player p = e.getPlayer();
        UUID id = p.getUniqueId();
        // The queue only matters before the round. During it, queued players are not in play.
        if (state == State.IDLE || state == State.STARTING) queued.remove(id);
        watching.remove(id);
        if (state == State.IDLE || !isAlive(p)) return;
        // Back within the window and they are still in; otherwise the tick counts them out.
        offlineSince.put(id, System.currentTimeMillis());
        tellAll("<white>" + p.getName() + "</white> <gray>disconnected - back within "
                + settings().rejoinSeconds() + "s or they're out.</gray>");
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent e) {
        Player p = e.getPlayer();
        UUID id = p.getUniqueId();
        // Coming back in time stops the clock; show the board again and tell everyone.
        if (offlineSince.remove(id) == null || state != State.RUNNING || !isAlive(p)) return;
        later(10, () -> {
            if (!p.isOnline()) return;
            show(p);
            tellAll("<white>" + p.getName() + "</white> <gray>is back.</gray>");
        });
    }

    /** Leaving the arena worlds is leaving the round, whatever moved you. */
    @EventHandler
    public void onWorld(PlayerChangedWorldEvent e) {
        Player p = e.getPlayer();
        // Only moves from an arena world to a world outside the arena count.
        if (!arena.contains(e.getFrom()) || arena.contains(p.getWorld())) return;
        if (state == State.RUNNING && isAlive(p)) {
            lives.put(p.getUniqueId(), 0);
            tellAll("<white>" + p.getName() + "</white> <gray>left the game.</gray>");
            later(1, this::checkEnd);
        }
        watching.remove(p.getUniqueId());
        picks.forget(p);
        hide(p);
    }

    /** With pvp off, damage from other players and their projectiles is cancelled in the arena. */
    @EventHandler(ignoreCancelled = true)
    public void onHit(EntityDamageByEntityEvent e) {
        // With pvp on, nothing is touched. A player hurting themself, such as with their own
        // arrow, is never cancelled.
        if (settings().pvp() || !(e.getEntity() instanceof Player victim)
                || !arena.contains(victim.getWorld())) return;
        Player attacker = e.getDamager() instanceof Player d ? d
                : e.getDamager() instanceof Projectile pr && pr.getShooter() instanceof Player s ? s : null;
        if (attacker != null && !attacker.equals(victim)) e.setCancelled(true);
    }

    @EventHandler(ignoreCancelled = true)
    public void onFood(FoodLevelChangeEvent e) {
        if (settings().hunger() || !(e.getEntity() instanceof Player p)
                || !arena.contains(p.getWorld())) return;
        // Only drops are cancelled, so eating still raises food.
        if (e.getFoodLevel() < p.getFoodLevel()) e.setCancelled(true);
    }

    // --- the end, and winning ---------------------------------------------

    /** Finish the round. {@code rewards} gates the win commands. */
    void finish(Player winner, boolean rewards) {
        // Calling it again while ENDING does nothing. From STARTING, "real" is false, so there is
        // no title and no payout.
        if (state == State.IDLE || state == State.ENDING) return;
        boolean real = state == State.RUNNING;
        state = State.ENDING;
        if (ticker != null) ticker.cancel();
        ticker = null;
        picks.forgetAll();
        if (winner != null && real) {
            titleAll("<gold><bold>" + winner.getName() + " wins!</bold></gold>",
                    "<gray>last one standing</gray>", Sound.UI_TOAST_CHALLENGE_COMPLETE);
            tellAll("<gold><bold>" + winner.getName() + "</bold></gold> <yellow>won Death Swap!</yellow>");
            // Six fireworks, 15 ticks apart, at 0, 15, 30, 45, 60 and 75 ticks.
            for (int i = 0; i < 6; i++) later(i * 15L, () -> firework(winner));
            // The win commands come from the config and run on the console; a failing one is logged and skipped.
            if (rewards && startedWith >= 2) {
                for (String cmd : settings().winCommands()) {
                    String line = cmd.replace("{player}", winner.getName())
                            .replace("{uuid}", winner.getUniqueId().toString())
                            .replace("{players}", String.valueOf(startedWith));
                    try {
                        Bukkit.dispatchCommand(Bukkit.getConsoleSender(), line);
                    } catch (RuntimeException ex) {
                        // Not reason enough to abort a win.
                        plugin.getLogger().warning("Win command failed: " + line + " (" + ex + ")");
                    }
                }
            }
        } else if (real) {
            // A round without a winner still gets a title.
            titleAll("<gray><bold>Game over</bold></gray>", "", Sound.BLOCK_BEACON_DEACTIVATE);
        }
        refresh();
        // On the real ending, this doubles as the victory lap before everyone is sent home.
        int wait = real && winner != null ? settings().endSeconds() : 1;
        later(wait * 20L, () -> {
            for (Player p : audience()) {
                if (arena.contains(p.getWorld())) reset(p);
                hide(p);
                sendBack(p);
            }
            // Give the teleports time before the worlds go.
            later(60, this::cleanup);
        });
    }

    /** Stop the game on command. */
    void stop(CommandSender by) {
        switch (state) {
            case IDLE -> {
                int n = queued.size();
                queued.clear();
                tell(by, n == 0 ? "<gray>No game is on.</gray>"
                        : "<gray>No game is on; the " + n + " waiting were let go.</gray>");
            }
            case ENDING -> tell(by, "<gray>The game is already ending.</gray>");
            case STARTING, RUNNING -> {
                tellAll("<red>The game was stopped.</red>");
                // The world is not made yet: call it off.
                if (state == State.STARTING && arena.over() == null) {
                    lives.clear(); // the pending create checks for STARTING and gives up
                    state = State.IDLE;
                    tell(by, "<gray>Called off before it started.</gray>");
                    return;
                }
                finish(null, false);
                tell(by, "<gray>Stopped.</gray>");
            }
        }
    }

    /** Run the configured leave command, with a teleport to the main world as the fallback. */
    private void sendBack(Player p) {
        String cmd = settings().leaveCommand();
        if (cmd != null && !cmd.isBlank()) {
            try {
                p.performCommand(cmd);
            } catch (RuntimeException ignored) {
                // A failing leave command is ignored; the teleport below still gets them home.
            }
        }
        // Anyone still in the arena goes to the main world's spawn.
        later(60, () -> {
            if (p.isOnline() && arena.contains(p.getWorld())) {
                p.teleport(Bukkit.getWorlds().getFirst().getSpawnLocation());
            }
        });
    }

    private void cleanup() {
        // Wait while players are still in the arena worlds, but only for a limited number of tries.
        boolean empty = true;
        for (World w : arena.worlds()) if (!w.getPlayers().isEmpty()) empty = false;
        // Waits only while ENDING. An abort from STARTING deletes the worlds at once. At 40 ticks
        // a try, 15 tries are 600 ticks. After that the worlds are deleted even with players still
        // in them.
        if (!empty && state == State.ENDING && cleanupTries++ < 15) { // <= 30s
            later(40, this::cleanup);
            return;
        }
        cleanupTries = 0;
        arena.delete();
        lives.clear();
        names.clear();
        watching.clear();
        offlineSince.clear();
        deathAt.clear();
        shielded.clear();
        credit.clear();
        bar = null;
        board = null;
        side = null;
        state = State.IDLE;
        force = false;
    }

    /** End everything at once: players leave the arena and the worlds are deleted. */
    void shutdown() {
        // Players are teleported directly here instead of through the leave command.
        if (state == State.IDLE) return;
        if (ticker != null) ticker.cancel();
        for (Player p : audience()) {
            if (arena.contains(p.getWorld())) {
                reset(p);
                p.teleport(Bukkit.getWorlds().getFirst().getSpawnLocation());
            }
            hide(p);
        }
        picks.forgetAll();
        arena.delete();
        state = State.IDLE;
    }

    private void firework(Player p) {
        if (!p.isOnline()) return;
        // Up to 3 blocks off on x and z, one block up.
        Location at = p.getLocation().add(random.nextInt(7) - 3, 1, random.nextInt(7) - 3);
        p.getWorld().spawn(at, Firework.class, fw -> {
            FireworkMeta m = fw.getFireworkMeta();
            m.addEffect(FireworkEffect.builder().with(FireworkEffect.Type.BALL_LARGE)
                    .withColor(Color.FUCHSIA, Color.ORANGE).withFade(Color.YELLOW)
                    .trail(true).flicker(true).build());
            m.setPower(1);
            fw.setFireworkMeta(m);
        });
    }

    // --- scoreboard + bossbar ---------------------------------------------

    private void makeBoard() {
        board = Bukkit.getScoreboardManager().getNewScoreboard();
        side = board.registerNewObjective("deathswap", Criteria.DUMMY,
                MM.deserialize(plugin.getConfig().getString("scoreboard.title",
                        "<gradient:#4fd1ff:#a66bff><bold>DEATH SWAP</bold></gradient>")));
        side.setDisplaySlot(DisplaySlot.SIDEBAR);
        // Numbers are hidden. Scores only order the rows.
        side.numberFormat(NumberFormat.blank());
        bar = BossBar.bossBar(Component.empty(), 1f, BossBar.Color.PURPLE, BossBar.Overlay.PROGRESS);
        refresh();
    }

    private void show(Player p) {
        if (board != null) p.setScoreboard(board);
        if (bar != null) p.showBossBar(bar);
    }

    private void hide(Player p) {
        // The main board is restored only while ours is still set, so a board set by something
        // else stays.
        if (board != null && p.getScoreboard() == board) {
            p.setScoreboard(Bukkit.getScoreboardManager().getMainScoreboard());
        }
        if (bar != null) p.hideBossBar(bar);
    }

    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("MM/dd/yy");

    /** Frame lines get unique entry names and show their text as a custom name. */
    private void frameLine(String entry, int at, String mini) {
        Score score = side.getScore(entry);
        score.setScore(at);
        score.customName(MM.deserialize(mini));
    }

    /** Sidebar + bossbar from live state. Cheap; called whenever something changes. */
    private void refresh() {
        if (side != null) {
            // Sorting rows: the header sits at 1000 and the spacer at 999, living players at their
            // life count, players who are out at -1, and the footer at -999 and -1000. The frame
            // stays outside the player rows as long as no one reaches 999 lives.
            int top = 999; // frame rows ride ABOVE the player list, whatever its size
            // Entry names only need to be distinct and unlike any player name. The custom name is
            // what is shown.
            frameLine("\u00A71\u00A7r", top + 1,
                    "<white><bold>DEATH SWAP</bold></white> <dark_gray>\u00b7 "
                            + LocalDate.now().format(DATE) + "</dark_gray>");
            frameLine("\u00A72\u00A7r", top, " ");
            String footer = plugin.getConfig().getString("scoreboard.footer", "");
            if (!footer.isBlank()) {
                // A blank row above the footer.
                frameLine("\u00A73\u00A7r", -top, "  ");
                frameLine("\u00A74\u00A7r", -top - 1, footer);
            }
            for (var e : lives.entrySet()) {
                String n = name(e.getKey());
                int l = e.getValue();
                Score score = side.getScore(n);
                // Out players share -1, below every living row and above the footer.
                score.setScore(l > 0 ? l : -1);
                score.customName(MM.deserialize(l > 0
                        ? "<white>" + n + "</white> <red>" + "\u2764".repeat(Math.min(l, 10)) + "</red>"
                        : "<dark_gray><st>" + n + "</st> \u2620</dark_gray>"));
            }
        }
        if (bar != null) {
            if (state == State.RUNNING) {
                // Warning 60 and countdown 10 make the bar "soon" at 60 seconds or less.
                boolean soon = swapIn <= Math.max(settings().warning(), settings().countdown());
                // With the timer hidden, only say whether the swap is soon.
                String swapText = settings().showTimer() ? "<white>" + Swaps.clock(swapIn) + "</white>"
                        : soon ? "<gold>soon!</gold>" : "<gray>at a random moment</gray>";
                bar.name(MM.deserialize("<light_purple>Next swap</light_purple> " + swapText
                        + " <dark_gray>|</dark_gray> <yellow>Power in</yellow>"
                        + " <white>" + Swaps.clock(pickIn) + "</white>"));
                bar.color(soon ? BossBar.Color.RED : BossBar.Color.PURPLE);
                // The bar runs down with the time left, scaled to the current longest swap time.
                float span = Math.max(1, settings().swapMax());
                bar.progress(settings().showTimer()
                        ? Math.max(0f, Math.min(1f, swapIn / span)) : 1f);
            } else if (state == State.ENDING) {
                bar.name(MM.deserialize("<gray>Game over</gray>"));
                bar.progress(0f);
            }
        }
    }

    /** The state, the queue and everyone's lives. */
    void status(CommandSender s) {
        tell(s, "<gray>State:</gray> <white>" + state.name().toLowerCase(Locale.ROOT) + "</white>"
                + (state == State.RUNNING
                ? " <gray>- next swap in</gray> <white>" + Swaps.clock(swapIn)
                + "</white><gray>, power in</gray> <white>" + Swaps.clock(pickIn) + "</white>" : ""));
        if (!queued.isEmpty()) {
            tell(s, "<gray>Waiting:</gray> <white>" + String.join(", ", queued.stream()
                    .map(id -> { Player p = Bukkit.getPlayer(id); return p == null ? "?" : p.getName(); })
                    .toList()) + "</white>");
        }
        for (var e : lives.entrySet()) {
            tell(s, "<white>" + name(e.getKey()) + "</white> <gray>-</gray> "
                    + (e.getValue() > 0 ? "<red>" + e.getValue() + " \u2764</red>"
                    : "<dark_gray>out</dark_gray>")
                    + (offlineSince.containsKey(e.getKey()) ? " <gray>(disconnected)</gray>" : ""));
        }
    }
}
