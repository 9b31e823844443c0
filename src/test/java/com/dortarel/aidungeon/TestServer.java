package com.dortarel.aidungeon;

import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.BooleanSupplier;

import de.bluecolored.bluemap.api.BlueMapAPI;
import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.Server;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

/**
 * The stand-in server with AIDungeon loaded from plugin.yml and enabled, as the example host does it,
 * in a folder of the test's own. Config values given are written into config.yml before the enable.
 */
public final class TestServer implements AutoCloseable {
    public final Server server;
    public final AIDungeon plugin;
    public final File dataFolder;

    /**
     * Both factories end here; the constructor starts the server, writes config.yml, then loads
     * and enables AIDungeon, in that order.
     */
    private TestServer(File root, Map<String, Object> config, Runnable beforeLoad) throws Exception {
        PlaceholderAPI.reset();
        // BlueMapAPI keeps its instance and listeners in static fields, so without this reset one
        // test's listeners would still run in the next.
        BlueMapAPI.standInReset();
        server = Server.start(root);
        // Runs after the server starts but before the plug-in loads, so plug-ins added here are
        // already present when AIDungeon enables.
        beforeLoad.run();
        dataFolder = new File(root, "plugins/AIDungeon");
        File configFile = new File(dataFolder, "config.yml");
        // A config.yml already in the folder is kept and edited; only a fresh folder starts from
        // the bundled default.
        YamlConfiguration yaml = configFile.exists() ? YamlConfiguration.loadConfiguration(configFile)
                : YamlConfiguration.loadConfiguration(new InputStreamReader(
                        getClass().getClassLoader().getResourceAsStream("config.yml"), StandardCharsets.UTF_8));
        yaml.set("gemini.baseUrl", "http://127.0.0.1:9/v1beta/models/"); // nothing listens: the fallbacks answer
        // Applied after the base URL, so a test's own gemini.baseUrl overrides the unreachable
        // one.
        config.forEach(yaml::set);
        dataFolder.mkdirs();
        yaml.save(configFile);
        Plugin loaded = server.getPluginManager().loadPlugin(getClass().getClassLoader(), dataFolder);
        server.getPluginManager().enablePlugin(loaded);
        plugin = (AIDungeon) loaded;
    }

    /** Starts the server in the folder with AIDungeon enabled (Gemini unreachable unless the config points it somewhere). */
    public static TestServer start(File root, Map<String, Object> config) throws Exception {
        return new TestServer(root, config, () -> { });
    }

    /** As {@link #start}, with things done to the server before the plug-in loads (other plug-ins present). */
    public static TestServer start(File root, Map<String, Object> config, Runnable beforeLoad) throws Exception {
        return new TestServer(root, config, beforeLoad);
    }

    /** Ticks (letting async tasks run between ticks) until the condition holds; fails after maxTicks. */
    public void tickUntil(BooleanSupplier condition, int maxTicks) throws InterruptedException {
        // The condition is checked before each tick, so one that already holds costs no tick;
        // maxTicks 2000 sleeps at least 4 s in all.
        for (int i = 0; i < maxTicks; i++) {
            if (condition.getAsBoolean()) {
                return;
            }
            server.tick();
            Thread.sleep(2);
        }
        // The loop checks only before ticking, so the state after the last tick gets this one
        // extra check.
        if (!condition.getAsBoolean()) {
            throw new AssertionError("Condition not met after " + maxTicks + " ticks");
        }
    }

    /** Generates a dungeon at (x, z) of the default world through the plug-in, with its portals; returns its id. */
    public int generateDungeon(int x, int z) throws Exception {
        CompletableFuture<Integer> id = plugin.getDungeonGenerator().generateDungeon("world", x, z, "PLAINS");
        tickUntil(id::isDone, 2000);
        server.tick(120); // its overworld portal and return portal
        return id.get();
    }

    /** Runs a query on the plug-in's database and returns the first column of each row, as text. */
    public List<String> query(String sql) throws Exception {
        List<String> values = new ArrayList<>();
        try (Connection conn = plugin.getDatabaseManager().getConnection(); Statement stmt = conn.createStatement();
             ResultSet rs = stmt.executeQuery(sql)) {
            // An empty result gives an empty list; a SQL NULL value is added as null.
            while (rs.next()) {
                values.add(rs.getString(1));
            }
        }
        return values;
    }

    /** Runs an update on the plug-in's database. */
    public void update(String sql) throws Exception {
        try (Connection conn = plugin.getDatabaseManager().getConnection(); Statement stmt = conn.createStatement()) {
            stmt.executeUpdate(sql);
        }
    }

    /** Console output since the last call, joined by newlines. */
    public String console() {
        String text = String.join("\n", server.getConsoleSender().getMessages());
        // After clearing, the next call returns only what was logged after this one.
        server.getConsoleSender().clearMessages();
        return text;
    }

    @Override
    public void close() {
        server.shutdown();
    }
}
