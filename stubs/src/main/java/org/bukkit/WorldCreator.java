// Stand-in (not the real Paper API): what a new world is to be.
package org.bukkit;

public final class WorldCreator {
    private final String name;
    private World.Environment environment = World.Environment.NORMAL;
    private long seed;

    public WorldCreator(String name) { this.name = name; }

    public String name() { return name; }
    public World.Environment environment() { return environment; }

    public WorldCreator environment(World.Environment environment) {
        this.environment = environment;
        return this;
    }

    public WorldCreator seed(long seed) {
        this.seed = seed;
        return this;
    }

    public World createWorld() { return Bukkit.createWorld(this); }
}
