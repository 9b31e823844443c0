// Stand-in for the Bukkit API (in-memory test server): only what AIDungeon calls.
package org.bukkit;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import org.bukkit.block.Biome;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.generator.ChunkGenerator;
import org.bukkit.generator.WorldInfo;

/**
 * An in-memory world: a generated base (flat ground, or void when the generator makes no noise) plus a sparse
 * map of what was set; entities; biomes by 256x256 region; spawn; game rules.
 */
public class World implements WorldInfo {
    public enum Environment { NORMAL, NETHER, THE_END, CUSTOM }

    public static final int GROUND_Y = 64;
    private static final Biome[] BIOME_CYCLE = {Biome.PLAINS, Biome.FOREST, Biome.DESERT, Biome.TAIGA, Biome.SWAMP,
            Biome.JUNGLE, Biome.SAVANNA, Biome.SNOWY_PLAINS, Biome.BADLANDS, Biome.STONY_PEAKS};

    private final String name;
    private final UUID uid;
    private final Environment environment;
    private final ChunkGenerator generator;
    private final boolean flat;
    private final long seed;
    private final File folder;
    /**
     * Every world here spans y -64 to 320 whatever its environment; a Bukkit Nether or End spans 0
     * to 256.
     */
    private final int minHeight = -64, maxHeight = 320;
    private final Map<Long, Block.Cell> cells = new ConcurrentHashMap<>();
    private final Map<Long, Biome> biomes = new ConcurrentHashMap<>();
    private final Set<Long> generatedChunks = ConcurrentHashMap.newKeySet();
    private final List<Entity> entities = new CopyOnWriteArrayList<>();
    private final Map<String, String> gameRules = new ConcurrentHashMap<>();
    private volatile Location spawn;

    public World(WorldCreator creator, File folder) {
        this.name = creator.name();
        // The UID follows from the name alone here, so a world recreated under the same name keeps
        // it; Bukkit keeps a random UID in the folder's uid.dat.
        this.uid = UUID.nameUUIDFromBytes(("world:" + name).getBytes());
        this.environment = creator.environment();
        this.generator = creator.generator();
        this.flat = generator == null || generator.shouldGenerateNoise();
        this.seed = creator.seed();
        this.folder = folder;
        Location fixed = generator == null ? null : generator.getFixedSpawnLocation(this, new Random(seed));
        this.spawn = fixed != null ? fixed : new Location(this, 0.5, flat ? GROUND_Y + 1 : GROUND_Y, 0.5);
    }

    public String getName() { return name; }
    public UUID getUID() { return uid; }
    public Environment getEnvironment() { return environment; }
    public long getSeed() { return seed; }
    public int getMinHeight() { return minHeight; }
    public int getMaxHeight() { return maxHeight; }
    public File getWorldFolder() { return folder; }
    public ChunkGenerator getGenerator() { return generator; }

    // ---- blocks
    private static long key(int x, int y, int z) { return ((long) (x & 0x3FFFFFF) << 38) | ((long) (z & 0x3FFFFFF) << 12) | (y & 0xFFF); }
    private static long column(int x, int z) { return ((long) x << 32) | (z & 0xFFFFFFFFL); }

    public Block getBlockAt(int x, int y, int z) { return new Block(this, x, y, z); }
    public Block getBlockAt(Location loc) { return getBlockAt(loc.getBlockX(), loc.getBlockY(), loc.getBlockZ()); }

    /** The stand-in's storage of one position (null if untouched and create is false). */
    public Block.Cell cellAt(int x, int y, int z, boolean create) {
        ensureChunk(x >> 4, z >> 4);
        return create ? cells.computeIfAbsent(key(x, y, z), k -> new Block.Cell()) : cells.get(key(x, y, z));
    }

    public Material typeAt(int x, int y, int z) {
        if (y < minHeight || y >= maxHeight) return Material.VOID_AIR;
        Block.Cell c = cellAt(x, y, z, false);
        if (c != null && c.type != null) return c.type;
        return baseType(y);
    }

    private Material baseType(int y) {
        if (!flat || y > GROUND_Y) return Material.AIR;
        return y == GROUND_Y ? Material.GRASS_BLOCK : y >= GROUND_Y - 4 ? Material.DIRT : Material.STONE;
    }

    public void setBlockAt(int x, int y, int z, BlockData data) {
        if (y < minHeight || y >= maxHeight) return;
        Block.Cell c = cellAt(x, y, z, true);
        synchronized (c) {
            if (c.type != data.getMaterial() && (c.type != null || baseType(y) != data.getMaterial())) {
                c.inventory = null; c.lines = null; c.spawnedType = null; c.spawnerSettings = null;
            }
            c.type = data.getMaterial();
            c.data = data.clone();
        }
    }

    private void ensureChunk(int cx, int cz) {
        if (generator == null || !generatedChunks.add(column(cx, cz))) return;
        ChunkGenerator.ChunkData cd = new ChunkGenerator.ChunkData() {
            public int getMinHeight() { return minHeight; }
            public int getMaxHeight() { return maxHeight; }
            public void setBlock(int x, int y, int z, Material m) { setBlock(x, y, z, m.createBlockData()); }
            public void setBlock(int x, int y, int z, BlockData d) { setBlockAt((cx << 4) + x, y, (cz << 4) + z, d); }
            public void setRegion(int x1, int y1, int z1, int x2, int y2, int z2, Material m) {
                for (int x = x1; x < x2; x++) for (int y = y1; y < y2; y++) for (int z = z1; z < z2; z++) setBlock(x, y, z, m);
            }
            public Material getType(int x, int y, int z) { return typeAt((cx << 4) + x, y, (cz << 4) + z); }
            public BlockData getBlockData(int x, int y, int z) { return getBlockAt((cx << 4) + x, y, (cz << 4) + z).getBlockData(); }
        };
        Random r = new Random(seed ^ column(cx, cz));
        generator.generateNoise(this, r, cx, cz, cd);
        generator.generateSurface(this, r, cx, cz, cd);
        generator.generateBedrock(this, r, cx, cz, cd);
        generator.generateCaves(this, r, cx, cz, cd);
    }

    public int getHighestBlockYAt(int x, int z) {
        int base = flat ? GROUND_Y : minHeight - 1;
        for (int y = maxHeight - 1; y > minHeight - 1; y--) {
            Block.Cell c = cellAt(x, y, z, false);
            if (c != null && c.type != null) { if (!c.type.isAir()) return y; }
            else if (y <= base) return y;
        }
        return minHeight - 1;
    }
    public int getHighestBlockYAt(Location loc) { return getHighestBlockYAt(loc.getBlockX(), loc.getBlockZ()); }
    public Block getHighestBlockAt(int x, int z) { return getBlockAt(x, getHighestBlockYAt(x, z), z); }
    public Block getHighestBlockAt(Location loc) { return getHighestBlockAt(loc.getBlockX(), loc.getBlockZ()); }

    /** Positions that were explicitly set or carry metadata (for reading results back). */
    public List<Block> getTouchedBlocks() {
        List<Block> out = new ArrayList<>();
        for (long k : cells.keySet()) {
            int x = (int) (k >> 38), z = (int) (k << 26 >> 38), y = (int) (k << 52 >> 52);
            out.add(getBlockAt(x, y, z));
        }
        return out;
    }

    // ---- biomes
    public Biome getBiome(int x, int z) {
        Biome b = biomes.get(column(x, z));
        if (b != null) return b;
        if (environment == Environment.NETHER) return Biome.NETHER_WASTES;
        if (environment == Environment.THE_END) return Biome.THE_END;
        if (!flat) return Biome.THE_VOID;
        int i = Math.floorMod(Math.floorDiv(x, 256) * 7 + Math.floorDiv(z, 256) * 3, BIOME_CYCLE.length);
        return BIOME_CYCLE[i];
    }
    /**
     * The y coordinate is ignored here, as in setBiome below; Bukkit stores biomes per 4x4x4 cell,
     * so y matters there.
     */
    public Biome getBiome(int x, int y, int z) { return getBiome(x, z); }
    public Biome getBiome(Location loc) { return getBiome(loc.getBlockX(), loc.getBlockZ()); }
    public void setBiome(int x, int z, Biome biome) { biomes.put(column(x, z), biome); }
    public void setBiome(int x, int y, int z, Biome biome) { setBiome(x, z, biome); }

    // ---- spawn, rules, effects
    public Location getSpawnLocation() { return spawn.clone(); }
    public boolean setSpawnLocation(Location loc) { spawn = new Location(this, loc.getX(), loc.getY(), loc.getZ(), loc.getYaw(), loc.getPitch()); return true; }
    public boolean setSpawnLocation(int x, int y, int z) { spawn = new Location(this, x, y, z); return true; }
    /**
     * Any rule name is stored and accepted, and a rule has no value, nor is isGameRule true, until
     * set; Bukkit rejects names that are not game rules and gives defaults for known ones.
     */
    public boolean setGameRuleValue(String rule, String value) { gameRules.put(rule, value); return true; }
    public String getGameRuleValue(String rule) { return gameRules.get(rule); }
    public boolean isGameRule(String rule) { return gameRules.containsKey(rule); }

    /**
     * Particle and sound calls do nothing here, and the explosion calls change nothing yet return
     * true; in Bukkit they show effects to nearby players and explosions can damage entities and
     * break blocks.
     */
    public void spawnParticle(Particle particle, Location loc, int count) {}
    public void spawnParticle(Particle particle, double x, double y, double z, int count) {}
    public void spawnParticle(Particle particle, Location loc, int count, double ox, double oy, double oz) {}
    public void spawnParticle(Particle particle, Location loc, int count, double ox, double oy, double oz, double extra) {}
    public void spawnParticle(Particle particle, double x, double y, double z, int count, double ox, double oy, double oz) {}
    public void spawnParticle(Particle particle, double x, double y, double z, int count, double ox, double oy, double oz, double extra) {}
    public void playSound(Location loc, Sound sound, float volume, float pitch) {}
    public boolean createExplosion(Location loc, float power) { return true; }
    public boolean createExplosion(Location loc, float power, boolean setFire, boolean breakBlocks) { return true; }
    public boolean createExplosion(double x, double y, double z, float power, boolean setFire, boolean breakBlocks) { return true; }
    /**
     * Returns null here, where Bukkit returns the spawned LightningStrike.
     */
    public Entity strikeLightningEffect(Location loc) { return null; }

    // ---- entities
    public Entity spawnEntity(Location loc, EntityType type) {
        Location at = loc.clone();
        at.setWorld(this);
        Entity e = Entity.create(type, at);
        entities.add(e);
        return e;
    }
    /** Stand-in: adds an entity (a joining player, a teleported entity). */
    public void addEntity(Entity e) { if (!entities.contains(e)) entities.add(e); }
    public void removeEntity(Entity e) { entities.remove(e); }

    public List<Entity> getEntities() { return new ArrayList<>(entities); }
    public List<org.bukkit.entity.LivingEntity> getLivingEntities() {
        List<org.bukkit.entity.LivingEntity> out = new ArrayList<>();
        for (Entity e : entities) if (e instanceof org.bukkit.entity.LivingEntity l) out.add(l);
        return out;
    }
    public List<Player> getPlayers() {
        List<Player> out = new ArrayList<>();
        for (Entity e : entities) if (e instanceof Player p) out.add(p);
        return out;
    }
    /**
     * Selects entities whose position lies in the box; Bukkit tests their bounding boxes against
     * it, so an entity whose body reaches into the box counts there.
     */
    public Collection<Entity> getNearbyEntities(Location loc, double dx, double dy, double dz) {
        List<Entity> out = new ArrayList<>();
        for (Entity e : entities) {
            Location l = e.getLocation();
            if (Math.abs(l.getX() - loc.getX()) <= dx && Math.abs(l.getY() - loc.getY()) <= dy && Math.abs(l.getZ() - loc.getZ()) <= dz) out.add(e);
        }
        return out;
    }

    @Override public String toString() { return "World{name=" + name + "}"; }
}
