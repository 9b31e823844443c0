/*
 * Generates dungeons on a test server and checks what happens inside them: rooms discovered as
 * players walk in, damage to the boss and its death, block protection and its configuration
 * switches, the placing of corridors and the boss platform, and quests handed out by nearby
 * villagers. Each test opens its own TestServer over a temporary folder in try-with-resources, so
 * the server closes even when an assertion fails. Events write to the database asynchronously, so
 * tests wait with tickUntil or settle before querying. The static helpers at the end find a
 * dungeon's world, boss and rooms and read console and log output.
 */
package com.dortarel.aidungeon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.metadata.FixedMetadataValue;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Inside a generated dungeon (fallback design, no Gemini key): room discovery, the boss's damage and death,
 * block protection, and quests handed out by villagers near the dungeon.
 */
class DungeonInsideTest {
    /**
     * The exact chat line, colour codes included, that a refused block break sends.
     */
    private static final String PROTECTED = "§c[AIDungeon] You cannot break this part of the dungeon!";

    /**
     * The quest test starts two servers on this folder in turn, so the second finds the database
     * the first wrote.
     */
    @TempDir
    File root;

    @Test
    void walkingIntoRoomsDiscoversThemUntilTheDungeonIsFullyExplored() throws Exception {
        try (TestServer test = TestServer.start(root, Map.of())) {
            int id = test.generateDungeon(100, 100);
            World world = world(test, id);
            List<String> log = log(test);
            // One walk per room, so the loop ends exactly when every room has been discovered.
            int rooms = Integer.parseInt(test.query("SELECT COUNT(*) FROM rooms WHERE dungeon_id = " + id).get(0));
            List<String> messages = new ArrayList<>();
            // Taken before any walk, so the first discovery can be shown to have updated the
            // dungeon's last accessed time.
            long beforeWalks = System.currentTimeMillis();
            // A new player each walk (moves are checked at most every 2 s per player), into an undiscovered room
            for (int walk = 1; walk <= rooms; walk++) {
                // Each walker starts at 1000, 100, 1000 and moves into the middle of the lowest-id
                // room not yet discovered, so the walks visit the rooms in id order.
                Player walker = test.server.addPlayer("Walker" + walk, new Location(world, 1000, 100, 1000));
                walker.move(middle(test, "is_discovered = 0 ORDER BY id", world));
                test.tickUntil(() -> !walker.getMessages().isEmpty(), 200);
                messages.addAll(walker.getMessages());
                // The walker's discovered_rooms equals the walk number as well, that is the
                // dungeon's total so far, not the single room this walker found.
                assertEquals(List.of(String.valueOf(walk)), test.query("SELECT COUNT(*) FROM rooms WHERE is_discovered = 1"));
                assertEquals(List.of(String.valueOf(walk)), test.query("SELECT discovered_rooms FROM player_progress "
                        + "WHERE player_uuid = '" + walker.getUniqueId() + "'"));
                if (walk == 1) {
                    assertEquals(List.of("§6[AIDungeon] §eYou have discovered a Entrance!"), messages);
                    assertEquals(List.of("0"), test.query("SELECT is_fully_explored FROM dungeons"));
                    assertTrue(test.plugin.getDungeonGenerator().getDungeonById(id).getLastAccessed() >= beforeWalks);
                }
            }
            // The last discovery makes the dungeon fully explored, which is logged as a notice
            // that it will collapse in 24 hours.
            test.tickUntil(() -> log.contains("Dungeon #" + id + " will collapse in 24 hours"), 100);
            assertEquals(List.of("1"), test.query("SELECT is_fully_explored FROM dungeons"));
            // Exactly one room gives the presence warning, and the loot message appears once for
            // each room with contains_loot.
            assertEquals(1, Collections.frequency(messages, "§c[AIDungeon] §4A powerful presence lurks in this room..."));
            assertEquals(test.query("SELECT COUNT(*) FROM rooms WHERE contains_loot = 1").get(0), String.valueOf(
                    Collections.frequency(messages, "§6[AIDungeon] §eThere might be valuable loot in this room!")));
            assertEquals("Status: Explored", line(command(test, "aidungeon info " + id), "Status"));
            // The space after the count keeps, for example, 5/5 from matching 5/50.
            assertTrue(line(command(test, "aidungeon info " + id), "Rooms").startsWith("Rooms: " + rooms + "/" + rooms + " "));

            // A room walked into again, and a world that is no dungeon's, say nothing
            Player again = test.server.addPlayer("Again", new Location(world, 1000, 100, 1000));
            // Again walks into the entrance, which is already discovered, and Outside goes to the
            // same coordinates in the overworld; neither gets a message or a progress row.
            again.move(middle(test, "room_type = 'entrance'", world));
            Player outside = test.server.addPlayer("Outside", new Location(test.server.getWorld("world"), 100, 65, 100));
            outside.move(middle(test, "room_type = 'entrance'", test.server.getWorld("world")));
            // Gives any asynchronous work these moves started time to finish, so the empty results
            // below mean nothing was started rather than that it is still running.
            settle(test);
            assertEquals(List.of(), again.getMessages());
            assertEquals(List.of(), outside.getMessages());
            assertEquals(List.of("0"), test.query("SELECT COUNT(*) FROM player_progress WHERE player_uuid IN ('"
                    + again.getUniqueId() + "', '" + outside.getUniqueId() + "')"));
        }
    }

    @Test
    void hittingTheBossAddsToTheHittersBossDamage() throws Exception {
        try (TestServer test = TestServer.start(root, Map.of())) {
            int id = test.generateDungeon(100, 100);
            // The boss is found by the boss_uuid saved for the dungeon.
            LivingEntity boss = boss(test, id);
            // A minion is any entity in the dungeon world whose custom name contains Minion.
            LivingEntity minion = (LivingEntity) world(test, id).getEntities().stream()
                    .filter(e -> e.getCustomName() != null && e.getCustomName().contains("Minion")).findFirst().orElseThrow();
            Player steve = test.server.addPlayer("Steve", boss.getLocation());
            String damage = "SELECT boss_damage FROM player_progress WHERE player_uuid = '" + steve.getUniqueId() + "'";
            // The 4 damage goes into Steve's boss_damage, written asynchronously, hence the wait.
            steve.attack(boss, 4);
            test.tickUntil(() -> List.of("4").equals(query(test, damage)), 100);

            // Another mob hit by the player, or the boss hit by a mob, adds nothing
            steve.attack(minion, 3);
            // Neither Steve's hit on the minion nor the minion's hit on the boss counts, so the
            // next value is 4 + 2 = 6.
            boss.damage(2, minion);
            steve.attack(boss, 2);
            test.tickUntil(() -> List.of("6").equals(query(test, damage)), 100);
            // A further settle rules out a late write changing the 6.
            settle(test);
            assertEquals(List.of("6"), test.query(damage));
        }
    }

    @Test
    void aBossKilledByAPlayerGivesBonusXpAndIsDefeated() throws Exception {
        try (TestServer test = TestServer.start(root, Map.of())) {
            int id = test.generateDungeon(100, 100);
            World world = world(test, id);
            // Registered so every death's dropped experience is recorded in order.
            DroppedXp xp = new DroppedXp();
            test.server.getPluginManager().registerEvents(xp, test.plugin);
            LivingEntity boss = boss(test, id);
            Player steve = test.server.addPlayer("Steve", boss.getLocation());
            assertEquals("Boss: Alive", line(command(test, "aidungeon info " + id), "Boss"));

            // A boss with no player killer only gives the XP; a mob not named so, or a boss outside a dungeon world, nothing
            LivingEntity unclaimed = named(world, boss.getLocation(), "Boss of the Pit");
            // The unclaimed zombie dies without a killer yet drops 505, while Guard and the
            // overworld Boss drop 5 each, so the bonus is 500 on top of a zombie's 5; none is
            // reported as defeated and boss_uuid is unchanged.
            unclaimed.damage(unclaimed.getHealth());
            steve.kill(named(world, boss.getLocation(), "Guard"));
            steve.kill(named(test.server.getWorld("world"), new Location(test.server.getWorld("world"), 0, 65, 0), "Boss"));
            settle(test);
            assertEquals(List.of(505, 5, 5), xp.values);
            assertFalse(test.console().contains("has defeated"));
            assertEquals(List.of(boss.getUniqueId().toString()), test.query("SELECT boss_uuid FROM dungeons"));

            // Hitting first gives Steve a player_progress row, and tickUntil waits for it to be
            // written before the kill.
            steve.attack(boss, 1);
            test.tickUntil(() -> !query(test, "SELECT id FROM player_progress").isEmpty(), 100);
            steve.kill(boss);
            // The real boss is the fourth recorded death and drops the same 505.
            assertEquals(505, xp.values.get(3));
            assertEquals(List.of("[AIDungeon] Steve has defeated Ancient Guardian!"),
                    steve.getMessages().stream().map(ChatColor::stripColor).toList());
            test.tickUntil(() -> List.of("1").equals(query(test, "SELECT is_completed FROM player_progress "
                    + "WHERE player_uuid = '" + steve.getUniqueId() + "'")), 100);
            // The defeated boss's uuid becomes NULL, which query returns as a null element, and
            // info then reports Defeated.
            assertEquals(Collections.singletonList(null), test.query("SELECT boss_uuid FROM dungeons"));
            assertEquals("Boss: Defeated", line(command(test, "aidungeon info " + id), "Boss"));
        }
    }

    @Test
    void roomsAreBuiltAtTheFarEndOfTheirCorridorsNotOnTheWallTheyLeave() throws Exception {
        try (TestServer test = TestServer.start(root, Map.of())) {
            // Several dungeons, so that corridors run every way, towards the world's origin too
            for (int d = 0; d < 6; d++) {
                // Each dungeon is placed 300 blocks further along x, six in all.
                int id = test.generateDungeon(100 + 300 * d, 100);
                List<int[]> rows = new ArrayList<>(); // x_min y_min z_min x_max z_max, in the order built
                for (String row : test.query("SELECT x_min || ' ' || y_min || ' ' || z_min || ' ' || x_max || ' ' || z_max "
                        + "FROM rooms WHERE dungeon_id = " + id + " ORDER BY id")) {
                    rows.add(Arrays.stream(row.split(" ")).mapToInt(Integer::parseInt).toArray());
                }
                // Row i is tested as a corridor leading to row i + 1; starting at 1 means the
                // first row is never treated as a corridor.
                for (int i = 1; i + 1 < rows.size(); i++) {
                    int[] c = rows.get(i);
                    int[] room = rows.get(i + 1);
                    // Integer centre of the next row, so x_min 10 and x_max 15 give 12.
                    int x = (room[0] + room[3]) / 2;
                    int z = (room[2] + room[4]) / 2;
                    // A corridor (2 wide between its side walls) and the room centred on one of its ends
                    boolean alongZ = c[3] - c[0] == 2 && c[4] - c[2] >= 3 && x == (c[0] + c[3]) / 2 && (z == c[2] || z == c[4]);
                    boolean alongX = c[4] - c[2] == 2 && c[3] - c[0] >= 3 && z == (c[2] + c[4]) / 2 && (x == c[0] || x == c[3]);
                    // Example: a row with x 10 to 12 and z 20 to 30, followed by a row at the same
                    // y_min centred at x 11, z 30, is a corridor along z with its room at the z 30
                    // end; rows that are not such a pair are skipped, not failed.
                    if (room[1] != c[1] || !alongZ && !alongX) {
                        continue;
                    }
                    // Its other end is the one on the wall of the room (or corridor) it starts from, a level below
                    int fromX = alongZ ? x : x == c[0] ? c[3] : c[0];
                    // Continuing the example, the other end is x 11, z 20, so some earlier row
                    // with y_min one lower must have a z wall at 20 whose x range includes 11.
                    int fromZ = alongX ? z : z == c[2] ? c[4] : c[2];
                    assertTrue(rows.subList(0, i).stream().anyMatch(from -> from[1] + 1 == c[1] && (alongZ
                            ? (from[2] == fromZ || from[4] == fromZ) && from[0] <= fromX && fromX <= from[3]
                            : (from[0] == fromX || from[3] == fromX) && from[2] <= fromZ && fromZ <= from[4])),
                            "room " + (i + 1) + " of dungeon " + id + " at " + x + " " + z);
                }
            }
        }
    }

    @Test
    void theBossPlatformSurvivesTheBossRoomsLinkToTheNearestRoom() throws Exception {
        try (TestServer test = TestServer.start(root, Map.of())) {
            for (int d = 0; d < 4; d++) {
                // Looked at as built, before the return portal clears its space near the entrance
                CompletableFuture<Integer> made = test.plugin.getDungeonGenerator().generateDungeon("world", 100 + 300 * d, 100, "PLAINS");
                // Ticks run until the future completes, up to the limit of 2000; it then holds the
                // new dungeon's id.
                test.tickUntil(made::isDone, 2000);
                int id = made.get();
                // The middle of the platform the boss stands on, under the middle of the boss room
                Location centre = middle(test, "dungeon_id = " + id + " AND room_type = 'boss_room'", world(test, id));
                // middle returns y_min + 1, so the block below is at the room's y_min, where
                // polished andesite is expected.
                assertEquals(Material.POLISHED_ANDESITE, centre.getBlock().getRelative(0, -1, 0).getType(), centre.toString());
            }
        }
    }

    @Test
    void dungeonWallsFloorsAndCeilingsResistAllButAdmins() throws Exception {
        try (TestServer test = TestServer.start(root, Map.of())) {
            World world = world(test, test.generateDungeon(100, 100));
            Player steve = test.server.addPlayer("Steve", new Location(world, 0, 42, 0));
            List<Block> parts = new ArrayList<>();
            for (String part : List.of("dungeon_wall", "dungeon_floor", "dungeon_ceiling")) {
                // One block carrying each tag is taken from the blocks the world records as
                // touched; breaking it is refused and leaves its type unchanged.
                Block block = world.getTouchedBlocks().stream().filter(b -> b.hasMetadata(part)).findFirst().orElseThrow();
                Material type = block.getType();
                assertFalse(steve.breakBlock(block), part);
                assertEquals(type, block.getType());
                parts.add(block);
            }
            // One refusal message per part, three in all.
            assertEquals(List.of(PROTECTED, PROTECTED, PROTECTED), steve.getMessages());

            // An untagged block breaks; so do the parts for a player with aidungeon.admin
            Block loose = world.getBlockAt(1000, 64, 1000);
            // Far from the dungeon and without any tag, this stone breaks normally.
            loose.setType(Material.STONE);
            assertTrue(steve.breakBlock(loose));
            // With aidungeon.admin the same tagged blocks break to air.
            steve.setPermission("aidungeon.admin", true);
            for (Block block : parts) {
                assertTrue(steve.breakBlock(block));
                assertEquals(Material.AIR, block.getType());
            }
        }
    }

    @Test
    void protectionOfEachPartAndTheAdminBypassCanBeSwitchedOff() throws Exception {
        // Walls and floors unprotected and no admin bypass; ceilings keep their default
        // protection.
        try (TestServer test = TestServer.start(root, Map.of("dungeon_protection.walls", false,
                "dungeon_protection.floors", false, "dungeon_protection.admin_bypass", false))) {
            World world = test.server.getWorld("world");
            Player admin = test.server.addPlayer("Admin", new Location(world, 0, 65, 0));
            admin.setPermission("aidungeon.admin", true);
            List<Boolean> broken = new ArrayList<>();
            for (String part : List.of("dungeon_wall", "dungeon_floor", "dungeon_ceiling")) {
                // Blocks at x 0, 1 and 2, since the list grows by one per part; tagged by hand in
                // the overworld, so only the tag decides.
                Block block = world.getBlockAt(broken.size(), 64, 0);
                block.setType(Material.STONE_BRICKS);
                block.setMetadata(part, new FixedMetadataValue(test.plugin, 1));
                broken.add(admin.breakBlock(block));
            }
            // Only the ceiling holds, and even a player with aidungeon.admin is refused because
            // the bypass is off.
            assertEquals(List.of(true, true, false), broken);
            assertEquals(List.of(PROTECTED), admin.getMessages());
        }
    }

    @Test
    void villagersNearADungeonGiveQuestsUpToTheMaximum() throws Exception {
        // Rounds every minute, at most two quests per dungeon, villagers looked for within 50
        // blocks.
        Map<String, Object> config = Map.of("quests.generationIntervalMinutes", 1, "quests.maxQuestsPerDungeon", 2,
                "quests.villageSearchRadius", 50);
        try (TestServer test = TestServer.start(root, config)) {
            int id = test.generateDungeon(100, 100); // overworld place: world 100, 100
            World world = test.server.getWorld("world");
            Entity first = world.spawnEntity(new Location(world, 110, 65, 100), EntityType.VILLAGER);
            // From (100, 100) to (300, 300) is about 283 blocks, far over 50, while the first
            // villager is 10 blocks away.
            Entity far = world.spawnEntity(new Location(world, 300, 65, 300), EntityType.VILLAGER); // beyond the search radius
            String count = "SELECT COUNT(*) FROM quests WHERE dungeon_id = " + id;
            // The first round (300 ticks after the enable) gives the near villager a quest, saved with its tasks
            test.tickUntil(() -> List.of("1").equals(query(test, count)), 400);
            assertEquals(List.of(first.getUniqueId().toString()), test.query("SELECT villager_uuid FROM quests"));
            assertEquals(List.of("Secrets of the monster den"), test.query("SELECT title FROM quests"));
            // The one quest is saved with two task rows, the two listed when the quest giver is
            // right-clicked.
            assertEquals(List.of("2"), test.query("SELECT COUNT(*) FROM quest_tasks"));
            // The name is awaited separately from the database row, within 20.
            test.tickUntil(() -> first.getCustomName() != null, 20);
            assertEquals("§6Quest Giver: §eSecrets of the monster den", first.getCustomName());
            // Right-clicked, the quest giver tells its quest and tasks; a villager without one says nothing
            Player steve = test.server.addPlayer("Steve", new Location(world, 110, 65, 101));
            // The far villager has no quest and says nothing, so every message checked comes from
            // the quest giver.
            steve.interact(far);
            steve.interact(first);
            assertEquals(List.of("[Quest] Quest Giver: Secrets of the monster den: Secrets of the monster den",
                    "Explore the depths of the dungeon and defeat the boss.", "✗ Discover all rooms in the dungeon", "✗ Defeat the boss"),
                    steve.getMessages().stream().map(ChatColor::stripColor).toList());

            // Next round (every minute): the quest giver and the far villager get nothing
            round(test);
            // One round later the count is still 1: the quest giver gets no second quest and the
            // far villager none.
            assertEquals(List.of("1"), test.query(count));
            // With two more villagers near, one round gives one quest, the next none (maximum 2)
            world.spawnEntity(new Location(world, 90, 65, 100), EntityType.VILLAGER);
            // Both new villagers are 10 blocks from the dungeon.
            world.spawnEntity(new Location(world, 100, 65, 90), EntityType.VILLAGER);
            round(test);
            // One round fills the second place; the next finds the maximum reached.
            test.tickUntil(() -> List.of("2").equals(query(test, count)), 100);
            round(test);
            assertEquals(List.of("2"), test.query(count));
            // A fully explored dungeon gets none even below the maximum
            test.plugin.getConfigManager().getConfig().set("quests.maxQuestsPerDungeon", 3);
            // With the maximum raised to 3 just above, the limit cannot be why no quest is given;
            // being fully explored is.
            test.plugin.getDungeonGenerator().getDungeonById(id).setFullyExplored(true);
            round(test);
            assertEquals(List.of("2"), test.query(count));
        }
        // The quests in the database are loaded at the next enable
        PrintStream out = System.out;
        // Standard output is captured around the second start because the load count is printed
        // there; it is restored in finally even if the start fails.
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        // Same root as before, so this server reads the first one's database.
        try (TestServer again = TestServer.start(root, config)) {
            assertTrue(printed.toString().contains("Loaded 2 active quests"));
        } finally {
            System.setOut(out);
        }
    }

    @Test
    void aVillagerNearTwoDungeonsGivesOneQuest() throws Exception {
        try (TestServer test = TestServer.start(root, Map.of("quests.villageSearchRadius", 50))) {
            test.generateDungeon(100, 100);
            test.generateDungeon(120, 100);
            World world = test.server.getWorld("world");
            world.spawnEntity(new Location(world, 110, 65, 100), EntityType.VILLAGER);
            // The villager at 110 is 10 blocks from both dungeons.
            test.tickUntil(() -> !query(test, "SELECT id FROM quests").isEmpty(), 400);
            // A few more ticks give a second quest time to appear before the count is checked.
            test.server.tick(5);
            assertEquals(List.of("1"), test.query("SELECT COUNT(*) FROM quests"));
        }
    }

    private static World world(TestServer test, int id) {
        // A dungeon's world is found by the world UUID recorded for it.
        return test.server.getWorld(test.plugin.getDungeonGenerator().getDungeonById(id).getWorldUuid());
    }

    private static LivingEntity boss(TestServer test, int id) throws Exception {
        UUID uuid = UUID.fromString(test.query("SELECT boss_uuid FROM dungeons WHERE id = " + id).get(0));
        return (LivingEntity) world(test, id).getEntities().stream().filter(e -> e.getUniqueId().equals(uuid))
                .findFirst().orElseThrow();
    }

    private static LivingEntity named(World world, Location at, String name) {
        // Always a zombie, whose plain drop of 5 the boss test compares against.
        LivingEntity entity = (LivingEntity) world.spawnEntity(at, EntityType.ZOMBIE);
        entity.setCustomName(name);
        return entity;
    }

    /** The middle of the first room matching the condition, in the world. */
    private static Location middle(TestServer test, String where, World world) throws Exception {
        // Only the first row matching the condition is used; the condition is put into the SQL as
        // given.
        String[] box = test.query("SELECT x_min || ' ' || y_min || ' ' || z_min || ' ' || x_max || ' ' || y_max "
                + "|| ' ' || z_max FROM rooms WHERE " + where).get(0).split(" ");
        int[] v = new int[6];
        for (int i = 0; i < 6; i++) {
            v[i] = Integer.parseInt(box[i]);
        }
        // Integer centre on x and z, one above y_min; x 10 to 15 and z 20 to 24 give 12 and 22.
        return new Location(world, (v[0] + v[3]) / 2, v[1] + 1, (v[2] + v[5]) / 2);
    }

    private static List<String> query(TestServer test, String sql) {
        try {
            // Lets queries run inside tickUntil conditions, where the checked exception cannot be
            // thrown.
            return test.query(sql);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** What the console was told for the command, colours stripped. */
    private static List<String> command(TestServer test, String line) {
        // Drops earlier console output so only this command's answer is split into lines.
        test.console();
        test.server.dispatchCommand(test.server.getConsoleSender(), line);
        return List.of(ChatColor.stripColor(test.console()).split("\n"));
    }

    private static String line(List<String> lines, String start) {
        // Falls back to the whole output as text, so a failed assertEquals shows everything the
        // console said.
        return lines.stream().filter(l -> l.startsWith(start)).findFirst().orElse(lines.toString());
    }

    /** Lets async work started by an event finish (or show that none was started). */
    private static void settle(TestServer test) throws InterruptedException {
        // Ten ticks with 10 ms sleeps, about 100 ms in all, for work on other threads to finish.
        for (int i = 0; i < 10; i++) {
            test.server.tick();
            Thread.sleep(10);
        }
    }

    /** One quest round later (the rounds run every 1200 ticks with the interval at 1 minute). */
    private static void round(TestServer test) throws InterruptedException {
        // 1200 ticks is one minute at 20 ticks a second.
        test.server.tick(1200);
        settle(test);
    }

    /** The plug-in's log messages from now on. */
    private static List<String> log(TestServer test) {
        // A thread-safe list, since log records may be published from other threads while the test
        // reads it.
        List<String> lines = new CopyOnWriteArrayList<>();
        test.plugin.getLogger().addHandler(new Handler() {
            // Only the raw message text is kept, which is what the contains checks match against.
            @Override public void publish(LogRecord r) { lines.add(r.getMessage()); }
            @Override public void flush() { }
            @Override public void close() { }
        });
        return lines;
    }

    /** The experience each death drops, as the server would read it after every listener. */
    static final class DroppedXp implements Listener {
        /**
         * Thread-safe, as deaths may be recorded while a test reads the values.
         */
        final List<Integer> values = new CopyOnWriteArrayList<>();

        @EventHandler(priority = EventPriority.MONITOR)
        public void onDeath(EntityDeathEvent event) {
            values.add(event.getDroppedExp());
        }
    }
}
