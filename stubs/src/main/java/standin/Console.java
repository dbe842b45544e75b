// Stand-in (not a Paper type): the stand-in server's console. It loads the plug-in jar named on
// the command line, ticks 20 times a second and runs one line of standard input at a time
// between ticks; tests run the same lines through run() and tick the server themselves.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.FoodLevelChangeEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerPortalEvent;
import org.bukkit.event.player.PlayerTeleportEvent.TeleportCause;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.scoreboard.DisplaySlot;
import org.bukkit.scoreboard.Objective;
import org.bukkit.scoreboard.Score;

public final class Console {
    private final Server server;

    public Console(Server server) { this.server = server; }

    public static void main(String[] args) throws Exception {
        Server server = new Server(new File("."), System.out::println);
        server.enable(new URLClassLoader(new URL[] {new File(args[0]).toURI().toURL()}, Console.class.getClassLoader()));
        Console console = new Console(server);
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String l = in.readLine(); l != null; l = in.readLine()) lines.add(l);
            } catch (IOException ignored) {
                // the end of input stops the server below
            }
            lines.add("stop");
        });
        reader.setDaemon(true);
        reader.start();
        int hold = 0;
        long next = System.nanoTime();
        while (true) {
            for (String l = hold == 0 ? lines.poll() : null; l != null; l = hold == 0 ? lines.poll() : null) {
                if (l.trim().equals("stop")) {
                    server.disable();
                    System.exit(0);
                }
                hold = console.run(l);
            }
            server.tick();
            if (hold > 0) hold--;
            next += 50_000_000L;
            Thread.sleep(Math.max(0, (next - System.nanoTime()) / 1_000_000));
        }
    }

    /** Runs one console line and returns how many ticks the console then waits. */
    public int run(String line) {
        String[] w = line.trim().split("\\s+");
        try {
            if (w[0].equals("wait")) return Integer.parseInt(w[1]);
            if (w[0].equals("chunkwait")) {
                server.chunkWait(Integer.parseInt(w[1]));
                return 0;
            }
            if (w[0].equals("join")) {
                if (server.getPlayerExact(w[1]) == null) server.join(w[1]);
                return 0;
            }
            if (w[0].equals("tab")) {
                CommandSender s = w[1].equals("console") ? server.getConsoleSender() : player(w[1]);
                server.print("[tab] " + String.join(" ", server.tabComplete(s, line.stripLeading().split("\\s+", 3)[2])));
                return 0;
            }
            if (!List.of("op", "quit", "as", "kill", "hit", "hunger", "hold", "use", "click", "portal", "tp", "look")
                    .contains(w[0])) {
                server.dispatchCommand(server.getConsoleSender(), line.trim());
                return 0;
            }
            Player p = player(w[1]);
            switch (w[0]) {
                case "op" -> p.setOp(true);
                case "quit" -> server.quit(p);
                case "as" -> p.performCommand(line.trim().split("\\s+", 3)[2]);
                case "kill" -> p.setHealth(0);
                case "hit" -> {
                    Player victim = player(w[2]);
                    var e = new EntityDamageByEntityEvent(p, victim, 1);
                    if (!cancelled(e, "the hit")) victim.damage(e.getDamage(), p);
                }
                case "hunger" -> {
                    var e = new FoodLevelChangeEvent(p, p.getFoodLevel() - 1);
                    if (!cancelled(e, "the hunger")) p.setFoodLevel(e.getFoodLevel());
                }
                case "hold" -> p.getInventory().setHeldItemSlot(Integer.parseInt(w[2]));
                case "use" -> cancelled(new PlayerInteractEvent(p, Action.RIGHT_CLICK_AIR,
                        p.getInventory().getItem(p.getInventory().getHeldItemSlot())), "the use");
                case "click" -> click(p, Integer.parseInt(w[2]));
                case "portal" -> {
                    if (!List.of("nether", "end").contains(w[2])) throw new IllegalArgumentException("portal kinds are nether and end");
                    var e = new PlayerPortalEvent(p, p.getLocation(), Bukkit.getWorlds().getFirst().getSpawnLocation(),
                            w[2].equals("end") ? TeleportCause.END_PORTAL : TeleportCause.NETHER_PORTAL);
                    if (!cancelled(e, "the portal") && e.getTo() != null) p.teleport(e.getTo());
                }
                case "tp" -> {
                    World to = server.getWorld(w[2]);
                    if (to == null) throw new IllegalArgumentException("no world " + w[2]);
                    p.teleport(w.length < 6 ? to.getSpawnLocation() : new Location(to,
                            Double.parseDouble(w[3]), Double.parseDouble(w[4]), Double.parseDouble(w[5])));
                }
                default -> look(p);
            }
        } catch (RuntimeException e) {
            server.print("[console] Could not run '" + line.trim() + "': " + e.getMessage());
        }
        return 0;
    }

    private Player player(String name) {
        Player p = server.getPlayerExact(name);
        if (p == null) throw new IllegalArgumentException("no player " + name + " is online");
        return p;
    }

    /** Fires the event and says so when a listener cancelled it. */
    private boolean cancelled(Event e, String what) {
        Bukkit.getPluginManager().callEvent(e);
        boolean no = e instanceof Cancellable c && c.isCancelled();
        if (no) server.print("[console] " + what + " was cancelled");
        return no;
    }

    /** A click in the open inventory; slots past its end are the player's own. Uncancelled, it picks the stack up. */
    private void click(Player p, int slot) {
        Inventory top = p.openedInventory();
        if (top == null) throw new IllegalArgumentException(p.getName() + " has nothing open");
        Inventory in = slot < top.getSize() ? top : p.getInventory();
        int at = slot < top.getSize() ? slot : slot - top.getSize();
        if (!cancelled(new InventoryClickEvent(p, top, in, at), "the click")) {
            p.setItemOnCursor(in.getItem(at));
            in.setItem(at, null);
        }
    }

    private void look(Player p) {
        Location l = p.getLocation();
        server.print("[look] " + p.getName() + ": " + l.getWorld().getName() + " " + l.getX() + " " + l.getY() + " "
                + l.getZ() + " on " + l.clone().subtract(0, 1, 0).getBlock().getType() + ", " + p.getGameMode()
                + ", health " + p.getHealth() + ", food " + p.getFoodLevel());
        List<String> effects = new ArrayList<>();
        for (var e : p.getActivePotionEffects()) effects.add(e.getType() + " " + (e.getAmplifier() + 1));
        server.print("[look] effects: " + effects);
        server.print("[look] inventory: " + slots(p.getInventory()));
        if (p.openedInventory() != null) {
            server.print("[look] open: " + Server.plain(p.openedInventory().title()) + ": " + slots(p.openedInventory()));
        }
        Objective side = p.getScoreboard().getObjective(DisplaySlot.SIDEBAR);
        if (side != null) {
            List<String> rows = new ArrayList<>();
            for (Score s : side.rows()) rows.add(s.customName() == null ? s.getEntry() : Server.plain(s.customName()));
            server.print("[look] sidebar: " + Server.plain(side.displayName()) + " | " + String.join(" | ", rows));
        }
        for (var bar : p.bossBars()) server.print("[look] bossbar: " + Server.plain(bar.name()) + " (" + bar.progress() + ")");
        Map<String, Integer> near = new TreeMap<>();
        for (Entity e : l.getWorld().getEntities()) {
            Location at = e.getLocation();
            if (e != p && Math.abs(at.getX() - l.getX()) <= 16 && Math.abs(at.getY() - l.getY()) <= 16
                    && Math.abs(at.getZ() - l.getZ()) <= 16) near.merge(e.getClass().getSimpleName(), 1, Integer::sum);
        }
        server.print("[look] nearby: " + near + "; " + l.getWorld().weather());
    }

    private static String slots(Inventory inv) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < inv.getSize(); i++) {
            ItemStack it = inv.getItem(i);
            if (it != null) out.add(i + ": " + it);
        }
        return String.join(", ", out);
    }
}
