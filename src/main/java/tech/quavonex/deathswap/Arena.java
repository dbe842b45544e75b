package tech.quavonex.deathswap;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Stream;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.WorldCreator;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerPortalEvent;
import org.bukkit.event.player.PlayerTeleportEvent.TeleportCause;

/**
 * One copy's own worlds: made fresh for each round, deleted after it. Its portals lead only
 * between its own worlds, since leaving them is leaving the round.
 */
final class Arena implements Listener {

    /** Random points tried around a spot before giving up on it. */
    private static final int TRIES = 16;

    private final QuavonexDeathSwap plugin;
    /** The copy's name; "" for the default copy. */
    private final String copy;
    private final Random random = new Random();
    private World over;
    private World nether;
    private World end;

    Arena(QuavonexDeathSwap plugin, String copy) {
        this.plugin = plugin;
        this.copy = copy;
    }

    /** The overworld's name; the nether and the end add Minecraft's usual suffixes. */
    private String base() {
        String w = plugin.settings().world();
        return copy.isEmpty() ? w : w + "_" + copy;
    }

    /** Deletes the world folders an earlier run left under this copy's names. */
    void removeLeftovers() {
        for (String name : List.of(base(), base() + "_nether", base() + "_the_end")) {
            World w = Bukkit.getWorld(name);
            if (w != null) Bukkit.unloadWorld(w, false);
            deleteFolder(new File(Bukkit.getWorldContainer(), name));
        }
    }

    /** Makes the worlds from the seed; throws when one can't be made. */
    void create(Settings s, long seed) {
        delete();
        removeLeftovers();
        over = make(base(), World.Environment.NORMAL, seed, s.borderRadius());
        nether = s.nether() ? make(base() + "_nether", World.Environment.NETHER, seed, s.borderRadius() / 8.0) : null;
        end = s.end() ? make(base() + "_the_end", World.Environment.THE_END, seed, s.borderRadius()) : null;
    }

    private static World make(String name, World.Environment env, long seed, double borderRadius) {
        World w = new WorldCreator(name).environment(env).seed(seed).createWorld();
        if (w == null) throw new IllegalStateException("The server did not make the world " + name);
        w.getWorldBorder().setCenter(0, 0);
        w.getWorldBorder().setSize(borderRadius * 2);
        return w;
    }

    World over() {
        return over;
    }

    World nether() {
        return nether;
    }

    World end() {
        return end;
    }

    List<World> worlds() {
        List<World> out = new ArrayList<>();
        for (World w : new World[] {over, nether, end}) if (w != null) out.add(w);
        return out;
    }

    boolean contains(World w) {
        return w != null && worlds().contains(w);
    }

    /** Unloads the worlds without saving and deletes their folders. */
    void delete() {
        for (World w : worlds()) {
            // A world with players in it won't unload, so whoever is still there goes home first.
            for (Player p : w.getPlayers()) p.teleport(Bukkit.getWorlds().getFirst().getSpawnLocation());
            Bukkit.unloadWorld(w, false);
            deleteFolder(w.getWorldFolder());
        }
        over = null;
        nether = null;
        end = null;
    }

    private static void deleteFolder(File folder) {
        if (!folder.exists()) return;
        try (Stream<Path> files = Files.walk(folder.toPath())) {
            for (Path p : files.sorted(Comparator.reverseOrder()).toList()) Files.delete(p);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    // --- safe spots -------------------------------------------------------

    /** A safe standing spot at or near (x, z), found once its chunk is loaded. */
    CompletableFuture<Location> surface(World w, double x, double z, Random r) {
        return find(w, (int) Math.floor(x), (int) Math.floor(z), r, 0);
    }

    /** The same in the nether, below its bedrock roof. */
    CompletableFuture<Location> netherSpot(double x, double z, Random r) {
        return surface(nether, x, z, r);
    }

    /** A safe spot on the end's main island, away from its centre. */
    CompletableFuture<Location> endSpot() {
        double a = random.nextDouble() * Math.PI * 2;
        double d = 20 + random.nextInt(40);
        return surface(end, Math.cos(a) * d, Math.sin(a) * d, random);
    }

    private CompletableFuture<Location> find(World w, int x, int z, Random r, int tried) {
        // A new try lands up to 16 blocks away, a little further with each try.
        int spread = 16 * (1 + tried / 4);
        int tx = tried == 0 ? x : x + r.nextInt(2 * spread + 1) - spread;
        int tz = tried == 0 ? z : z + r.nextInt(2 * spread + 1) - spread;
        return w.getChunkAtAsync(tx >> 4, tz >> 4).thenCompose(chunk -> {
            Location at = spot(w, tx, tz);
            if (at != null) return CompletableFuture.completedFuture(at);
            if (tried + 1 >= TRIES) {
                return CompletableFuture.failedFuture(new IllegalStateException(
                        "No safe spot near " + x + ", " + z + " in " + w.getName()));
            }
            return find(w, x, z, r, tried + 1);
        });
    }

    /** Standing on solid ground with room for feet and head, inside the border, or null. */
    private static Location spot(World w, int x, int z) {
        Block ground = w.getEnvironment() == World.Environment.NETHER ? netherGround(w, x, z) : w.getHighestBlockAt(x, z);
        if (ground == null || !ground.getType().isSolid()
                || !clear(ground.getRelative(0, 1, 0)) || !clear(ground.getRelative(0, 2, 0))) return null;
        Location at = ground.getLocation().add(0.5, 1, 0.5);
        return w.getWorldBorder().isInside(at) ? at : null;
    }

    /** The highest solid block under the nether's roof with room above it. */
    private static Block netherGround(World w, int x, int z) {
        for (int y = 120; y > w.getMinHeight(); y--) {
            Block b = w.getBlockAt(x, y, z);
            if (b.getType().isSolid() && clear(b.getRelative(0, 1, 0)) && clear(b.getRelative(0, 2, 0))) return b;
        }
        return null;
    }

    /** Room to stand: nothing solid, no water, lava or fire. */
    private static boolean clear(Block b) {
        return b.isPassable() && !b.isLiquid() && b.getType() != Material.FIRE;
    }

    // --- portals ----------------------------------------------------------

    /** A portal in the arena leads to the arena's own nether or end, or nowhere. */
    @EventHandler(ignoreCancelled = true)
    public void onPortal(PlayerPortalEvent e) {
        World from = e.getFrom().getWorld();
        if (!contains(from)) return;
        e.setCancelled(true);
        double x = e.getFrom().getX();
        double z = e.getFrom().getZ();
        CompletableFuture<Location> to;
        if (e.getCause() == TeleportCause.NETHER_PORTAL && nether != null) {
            if (from.equals(nether)) {
                // Back out at x 8 and z 8, kept inside the overworld's border.
                double lim = plugin.settings().borderRadius() - 50;
                to = surface(over, Math.max(-lim, Math.min(lim, x * 8)), Math.max(-lim, Math.min(lim, z * 8)), random);
            } else {
                to = netherSpot(x / 8, z / 8, random);
            }
        } else if (e.getCause() == TeleportCause.END_PORTAL && end != null) {
            to = from.equals(end) ? CompletableFuture.completedFuture(over.getSpawnLocation()) : endSpot();
        } else {
            return;
        }
        Player p = e.getPlayer();
        to.thenAccept(p::teleportAsync);
    }
}
