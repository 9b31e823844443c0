// Stand-in host wiring: makes the mob plug-ins AIDungeon's mob integrations look for present (and enabled) on the test server.
package host;

import com.magmaguy.elitemobs.EliteMobs;
import io.lumine.mythic.bukkit.MythicBukkit;
import io.lumine.mythic.core.mobs.MobExecutor;
import java.io.File;
import net.citizensnpcs.Citizens;
import net.citizensnpcs.api.npc.NPCRegistry;
import org.bukkit.Server;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * MythicMobs, EliteMobs and Citizens are reached by reflection on their API, so each is a plug-in of its own class
 * with its mobs (MythicMobsData, EliteMobsData, CitizensData). ItemsAdder, EcoPets and InfernalMobs are only looked up
 * by name (their providers use built-in lists), so they are empty stand-in plug-ins.
 */
public final class MobPlugins {
    private MobPlugins() {}

    public static void install(Server server) {
        PluginManager pm = server.getPluginManager();
        register(server, new MythicBukkit(new MobExecutor(MythicMobsData.mobs())), "MythicMobs", "5.6.1");
        register(server, new EliteMobs(EliteMobsData.bosses()), "EliteMobs", "9.1.0");
        register(server, new Citizens(new NPCRegistry(CitizensData.npcs())), "Citizens", "2.0.33");
        pm.addStandInPlugin("ItemsAdder");
        pm.addStandInPlugin("EcoPets");
        pm.addStandInPlugin("InfernalMobs");
    }

    private static void register(Server server, JavaPlugin plugin, String name, String version) {
        // Bukkit loads plug-ins from jar files. Here each plug-in is built, initialised and
        // enabled by hand.
        plugin.init(server, new PluginDescriptionFile(name, version, plugin.getClass().getName()),
                new File(server.getWorldContainer(), "plugins/" + name), plugin.getClass().getClassLoader());
        server.getPluginManager().addPlugin(plugin);
        server.getPluginManager().enablePlugin(plugin);
    }
}
