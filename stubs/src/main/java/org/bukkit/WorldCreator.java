// Stand-in for the Bukkit API (in-memory test server): only what AIDungeon calls.
package org.bukkit;

import org.bukkit.generator.ChunkGenerator;

public class WorldCreator {
    private final String name;
    private World.Environment environment = World.Environment.NORMAL;
    private ChunkGenerator generator;
    private boolean generateStructures = true;
    /**
     * The seed defaults to 0 in this stub, whereas Bukkit's WorldCreator starts each new creator
     * with a random seed.
     */
    private long seed = 0L;

    public WorldCreator(String name) { this.name = name; }
    public static WorldCreator name(String name) { return new WorldCreator(name); }

    public String name() { return name; }
    public WorldCreator environment(World.Environment env) { this.environment = env; return this; }
    public World.Environment environment() { return environment; }
    public WorldCreator generator(ChunkGenerator generator) { this.generator = generator; return this; }
    public ChunkGenerator generator() { return generator; }
    public WorldCreator generateStructures(boolean generate) { this.generateStructures = generate; return this; }
    public boolean generateStructures() { return generateStructures; }
    public WorldCreator seed(long seed) { this.seed = seed; return this; }
    public long seed() { return seed; }
    public World createWorld() { return Bukkit.createWorld(this); }
}
