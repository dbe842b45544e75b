// Stand-in (not the real Paper API): a world of blocks from a plain generator that ignores the seed, with the blocks
// that were changed kept, the entities spawned in it, its border and its weather.
package org.bukkit;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Entity;
import org.bukkit.entity.FallingBlock;
import org.bukkit.entity.Item;
import org.bukkit.entity.LightningStrike;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public final class World {

    public enum Environment { NORMAL, NETHER, THE_END }

    private final String name;
    private final Environment environment;
    private final File folder;
    private final Map<List<Integer>, Material> changed = new HashMap<>();
    private final List<Entity> entities = new ArrayList<>();
    private final WorldBorder border = new WorldBorder();
    private long time;
    private boolean storm;
    private boolean thundering;
    private int weatherDuration;
    private int thunderDuration;

    public World(String name, Environment environment, File folder) {
        this.name = name;
        this.environment = environment;
        this.folder = folder;
    }

    public String getName() { return name; }
    public Environment getEnvironment() { return environment; }
    public File getWorldFolder() { return folder; }
    public WorldBorder getWorldBorder() { return border; }
    public int getMinHeight() { return environment == Environment.NORMAL ? -64 : 0; }
    public int getMaxHeight() { return environment == Environment.NORMAL ? 320 : 256; }

    /** The plain generator: what a block is until something changes it. */
    private Material generated(int x, int y, int z) {
        return switch (environment) {
            case NORMAL -> y == -64 ? Material.BEDROCK : y < -64 ? Material.AIR : y < 60 ? Material.STONE
                    : y < 63 ? Material.DIRT : y == 63 ? Material.GRASS_BLOCK : Material.AIR;
            case NETHER -> y == 0 || y == 127 ? Material.BEDROCK
                    : y > 0 && y <= 40 || y >= 100 && y < 127 ? Material.NETHERRACK : Material.AIR;
            case THE_END -> (long) x * x + (long) z * z <= 100 * 100 && y >= 40 && y <= 60
                    ? Material.END_STONE : Material.AIR;
        };
    }

    public Material typeAt(int x, int y, int z) {
        Material m = changed.get(List.of(x, y, z));
        return m != null ? m : generated(x, y, z);
    }

    public void setTypeAt(int x, int y, int z, Material m) { changed.put(List.of(x, y, z), m); }

    public Block getBlockAt(int x, int y, int z) { return new Block(this, x, y, z); }

    public Block getHighestBlockAt(int x, int z) {
        int y = getMaxHeight() - 1;
        while (y > getMinHeight() && typeAt(x, y, z).isAir()) y--;
        return getBlockAt(x, y, z);
    }

    /**
     * The spawn is worked out on every call from the top block at 0,0 in this stub, whereas Paper
     * keeps a stored spawn that setSpawnLocation can move.
     */
    public Location getSpawnLocation() {
        return getHighestBlockAt(0, 0).getLocation().add(0.5, 1, 0.5);
    }

    /** Nothing to load in the stand-in, so the chunk is there after the server's chunk wait. */
    public CompletableFuture<Chunk> getChunkAtAsync(int x, int z) {
        Chunk c = new Chunk(this, x, z);
        if (Bukkit.getServer().chunkWait() == 0) return CompletableFuture.completedFuture(c);
        CompletableFuture<Chunk> f = new CompletableFuture<>();
        Bukkit.getScheduler().runTaskLater(null, () -> f.complete(c), Bukkit.getServer().chunkWait());
        return f;
    }

    public List<Player> getPlayers() {
        List<Player> out = new ArrayList<>();
        for (Player p : Bukkit.getOnlinePlayers()) if (p.getWorld() == this) out.add(p);
        return out;
    }

    /** Everything spawned here that is still here, and the players. */
    public List<Entity> getEntities() {
        List<Entity> out = new ArrayList<>(getPlayers());
        for (Entity e : entities) if (e.getWorld() == this) out.add(e);
        return out;
    }

    public <T extends Entity> T spawn(Location at, Class<T> type) { return spawn(at, type, null); }

    /**
     * The entity is built through its no-argument constructor and no spawn event is called, so no
     * listener can cancel it, unlike Paper.
     */
    public <T extends Entity> T spawn(Location at, Class<T> type, Consumer<? super T> init) {
        T e;
        try {
            e = type.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException ex) {
            throw new IllegalArgumentException("Cannot spawn " + type.getSimpleName(), ex);
        }
        e.teleport(at);
        if (init != null) init.accept(e);
        entities.add(e);
        return e;
    }

    public FallingBlock spawnFallingBlock(Location at, BlockData data) {
        return spawn(at, FallingBlock.class, f -> f.setBlockData(data));
    }

    public Item dropItem(Location at, ItemStack stack) {
        return spawn(at, Item.class, i -> i.setItemStack(stack));
    }

    /**
     * Only a lightning entity is added here; no fire or damage follows, unlike a real strike.
     */
    public LightningStrike strikeLightning(Location at) { return spawn(at, LightningStrike.class); }

    public void setTime(long time) { this.time = time; }
    public void setStorm(boolean storm) { this.storm = storm; }
    public void setThundering(boolean thundering) { this.thundering = thundering; }
    public void setWeatherDuration(int ticks) { this.weatherDuration = ticks; }
    public void setThunderDuration(int ticks) { this.thunderDuration = ticks; }

    /** The weather, for the console's look. */
    public String weather() {
        return "time " + time + (thundering ? ", thunder " + thunderDuration : "")
                + (storm ? ", storm " + weatherDuration : "");
    }
}
