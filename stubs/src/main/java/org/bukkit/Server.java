// Stand-in (not the real Paper server): the whole server in one object - worlds, players, ops,
// the scheduler, events, commands, the plug-in and what players and the console are shown.
package org.bukkit;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.logging.Level;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scoreboard.ScoreboardManager;
import org.yaml.snakeyaml.Yaml;

public final class Server {

    private final File root;
    private final Consumer<String> out;
    private final List<World> worlds = new ArrayList<>();
    private final Map<String, Player> online = new LinkedHashMap<>();
    /** Everyone who ever joined, so a player who comes back is where they left. */
    private final Map<String, Player> known = new HashMap<>();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final List<String> openPermissions = new ArrayList<>();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final PluginManager pluginManager = new PluginManager();
    private final ScoreboardManager scoreboards = new ScoreboardManager();
    private final ConsoleCommandSender console = new ConsoleCommandSender();
    private JavaPlugin plugin;
    private int chunkWait;

    /** A server whose world folders live in {@code root}; everything shown goes to {@code out}. */
    public Server(File root, Consumer<String> out) {
        this.root = root;
        this.out = out;
        Bukkit.setServer(this);
        createWorld(new WorldCreator("world"));
    }

    public void print(String line) { out.accept(line); }

    public static String plain(Component c) { return PlainTextComponentSerializer.plainText().serialize(c); }

    /** Reads plugin.yml from the loader, makes the main class, registers its commands and enables it. */
    @SuppressWarnings("unchecked")
    public JavaPlugin enable(ClassLoader loader) throws Exception {
        Map<String, Object> yml;
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            yml = new Yaml().load(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        String name = (String) yml.get("name");
        plugin = (JavaPlugin) Class.forName((String) yml.get("main"), true, loader).getDeclaredConstructor().newInstance();
        plugin.init(this, name, new File(root, "plugins/" + name), loader);
        var cmds = (Map<String, Map<String, Object>>) yml.getOrDefault("commands", Map.of());
        cmds.forEach((label, spec) -> {
            PluginCommand c = new PluginCommand(label);
            commands.put(label, c);
            for (Object alias : (List<Object>) spec.getOrDefault("aliases", List.of())) commands.put(alias.toString(), c);
        });
        var perms = (Map<String, Map<String, Object>>) yml.getOrDefault("permissions", Map.of());
        // Only a default of true opens a permission here; Bukkit's op and not op defaults are left
        // out of this list.
        perms.forEach((perm, spec) -> { if ("true".equals(String.valueOf(spec.get("default")))) openPermissions.add(perm); });
        plugin.onEnable();
        return plugin;
    }

    public void disable() {
        if (plugin != null) plugin.onDisable();
        plugin = null;
        scheduler.cancelAll();
    }

    /** One tick: the tasks that are due run. */
    public void tick() { scheduler.tick(); }

    public int getCurrentTick() { return scheduler.now(); }

    /** How many ticks an async chunk load takes, as generating does on a real server; 0 by default. */
    public int chunkWait() { return chunkWait; }
    public void chunkWait(int ticks) { chunkWait = ticks; }

    // --- players ----------------------------------------------------------

    public Player join(String name) {
        Player p = known.computeIfAbsent(name.toLowerCase(Locale.ROOT), n -> new Player(name));
        if (p.getLocation() == null || !worlds.contains(p.getWorld())) p.teleport(getWorlds().getFirst().getSpawnLocation());
        online.put(name.toLowerCase(Locale.ROOT), p);
        p.setOnline(true);
        pluginManager.callEvent(new PlayerJoinEvent(p));
        return p;
    }

    public void quit(Player p) {
        pluginManager.callEvent(new PlayerQuitEvent(p));
        p.closeInventory();
        p.setOnline(false);
        online.remove(p.getName().toLowerCase(Locale.ROOT));
    }

    public boolean isOpen(String permission) { return openPermissions.contains(permission); }

    public Player getPlayerExact(String name) { return name == null ? null : online.get(name.toLowerCase(Locale.ROOT)); }

    public Player getPlayer(UUID id) {
        for (Player p : online.values()) if (p.getUniqueId().equals(id)) return p;
        return null;
    }

    public Collection<Player> getOnlinePlayers() { return List.copyOf(online.values()); }

    // --- worlds -----------------------------------------------------------

    public World createWorld(WorldCreator c) {
        World w = getWorld(c.name());
        if (w != null) return w;
        File folder = new File(root, c.name());
        if (!folder.mkdirs() && !folder.isDirectory()) return null;
        // Only the creator's name and environment are used, and no world load event is called,
        // unlike Paper.
        w = new World(c.name(), c.environment(), folder);
        worlds.add(w);
        return w;
    }

    /** Like Paper: the main world and a world with players in it stay loaded. */
    public boolean unloadWorld(World w, boolean save) {
        if (worlds.indexOf(w) <= 0 || !w.getPlayers().isEmpty()) return false;
        return worlds.remove(w);
    }

    public World getWorld(String name) {
        for (World w : worlds) if (w.getName().equals(name)) return w;
        return null;
    }

    public List<World> getWorlds() { return List.copyOf(worlds); }

    public File getWorldContainer() { return root; }

    // --- commands ---------------------------------------------------------

    public boolean dispatchCommand(CommandSender s, String line) {
        String[] words = line.trim().replaceFirst("^/", "").split("\\s+");
        PluginCommand c = commands.get(words[0].toLowerCase(Locale.ROOT));
        // A command with no executor counts as unknown here, whereas Bukkit's PluginCommand falls
        // back to the plug-in's own onCommand.
        if (c == null || c.getExecutor() == null) {
            s.sendMessage(Component.text("Unknown command: " + line));
            return false;
        }
        try {
            // The executor is called directly, skipping the permission test Bukkit's PluginCommand
            // makes before executing.
            return c.getExecutor().onCommand(s, c, words[0], java.util.Arrays.copyOfRange(words, 1, words.length));
        } catch (RuntimeException e) {
            plugin.getLogger().log(Level.SEVERE, "Command failed: " + line, e);
            return false;
        }
    }

    /** The completions for a partial command line; a trailing space starts a new word. */
    public List<String> tabComplete(CommandSender s, String line) {
        String[] words = line.replaceFirst("^/", "").split(" ", -1);
        PluginCommand c = commands.get(words[0].toLowerCase(Locale.ROOT));
        // Without a TabCompleter this gives no completions, whereas Bukkit offers online players'
        // names.
        if (c == null || words.length < 2 || !(c.getExecutor() instanceof TabCompleter t)) return List.of();
        return t.onTabComplete(s, c, words[0], java.util.Arrays.copyOfRange(words, 1, words.length));
    }

    public PluginCommand getPluginCommand(String name) { return commands.get(name); }

    public ConsoleCommandSender getConsoleSender() { return console; }

    // --- the rest ---------------------------------------------------------

    public BukkitScheduler getScheduler() { return scheduler; }

    public PluginManager getPluginManager() { return pluginManager; }

    public ScoreboardManager getScoreboardManager() { return scoreboards; }

    /**
     * The owner is ignored here; in Bukkit it becomes the inventory's holder.
     */
    public Inventory createInventory(InventoryHolder owner, int size, Component title) { return new Inventory(size, title); }
}
