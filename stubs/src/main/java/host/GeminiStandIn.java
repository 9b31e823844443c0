// Stand-in for Google's Gemini generateContent service (loopback test server): answers are computed from the prompt.
package host;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Loopback HTTP server answering Gemini's {@code models/{model}:generateContent} calls. It reads the
 * prompt GeminiClient builds, recognises what is asked (dungeon, quest, boss, building, or any other
 * JSON skeleton) and composes a fitting JSON document from the biome, theme and allowed values it names.
 */
public class GeminiStandIn {
    private static final Pattern PATH = Pattern.compile("/v1beta/models/([\\w.\\-]+):generateContent");
    private static final Gson PRETTY = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    /** Biome/theme profiles: keywords, adjective, setting, structures, boss, minion, item, weapon, 4 materials. */
    private static final String[][] PROFILES = {
            {"nether|crimson|warped|basalt|soul|infernal", "Infernal", "Nether", "citadel|fortress", "WITHER_SKELETON", "BLAZE", "BLAZE_ROD", "NETHERITE_SWORD", "BLACKSTONE", "NETHER_BRICKS", "POLISHED_BLACKSTONE_BRICKS", "RED_NETHER_BRICKS"},
            {"end|void", "Void", "End", "spire|tower", "ENDERMAN", "ENDERMITE", "ENDER_PEARL", "DIAMOND_SWORD", "END_STONE", "END_STONE_BRICKS", "PURPUR_PILLAR", "PURPUR_BLOCK"},
            {"ocean|river|beach|coral|reef|tidal|drowned", "Drowned", "Tidal", "temple|grotto", "DROWNED", "GUARDIAN", "PRISMARINE_SHARD", "TRIDENT", "PRISMARINE", "PRISMARINE_BRICKS", "DARK_PRISMARINE", "DARK_PRISMARINE"},
            {"frozen|snow|ice|icy|cold|glacier", "Frozen", "Glacier", "fortress|crypt|tower", "STRAY", "STRAY", "PACKED_ICE", "BOW", "STONE_BRICKS", "PACKED_ICE", "SPRUCE_PLANKS", "SNOW_BLOCK"},
            {"swamp|mangrove|bog|marsh|mire|sunken", "Sunken", "Swamp", "crypt|shrine|catacombs", "WITCH", "DROWNED", "SLIME_BALL", "IRON_SWORD", "MOSSY_COBBLESTONE", "MOSSY_STONE_BRICKS", "DARK_OAK_LOG", "DARK_OAK_PLANKS"},
            {"desert|badlands|mesa|dune|sand|scorched", "Scorched", "Desert", "tomb|pyramid|temple", "HUSK", "HUSK", "GOLD_INGOT", "GOLDEN_SWORD", "SANDSTONE", "CUT_SANDSTONE", "CHISELED_SANDSTONE", "SMOOTH_SANDSTONE"},
            {"jungle|bamboo|overgrown", "Overgrown", "Jungle", "temple|ruins", "SPIDER", "CAVE_SPIDER", "COCOA_BEANS", "IRON_SWORD", "MOSSY_COBBLESTONE", "MOSSY_STONE_BRICKS", "JUNGLE_LOG", "JUNGLE_PLANKS"},
            {"mountain|peak|hill|slope|stony|windswept|cave|mine|dripstone", "Hollow", "Mountain", "mine|fortress|castle", "RAVAGER", "SKELETON", "RAW_IRON", "IRON_AXE", "STONE", "STONE_BRICKS", "DEEPSLATE_BRICKS", "COBBLED_DEEPSLATE"},
            {"forest|taiga|wood|birch|grove|bandit|hideout", "Shadowed", "Forest", "hideout|keep|tower", "VINDICATOR", "PILLAGER", "EMERALD", "IRON_AXE", "COBBLESTONE", "SPRUCE_PLANKS", "OAK_LOG", "DARK_OAK_PLANKS"},
            {"", "Forgotten", "", "catacombs|crypt|ruins", "ZOMBIE", "SKELETON", "BONE", "DIAMOND_SWORD", "COBBLESTONE", "STONE_BRICKS", "MOSSY_STONE_BRICKS", "DARK_OAK_PLANKS"}};
    private static final String[] ABILITIES = {"Summon Minions", "Ground Slam", "Shadow Step", "Life Drain", "Enraged Charge", "Cursed Roar"};
    private static final String[] BOSS_TITLES = {"Warden", "Lord", "Tyrant", "Keeper", "Matriarch", "Revenant"};

    private final HttpServer server;

    private GeminiStandIn(HttpServer server) {
        this.server = server;
    }

    /** Starts the stand-in on 127.0.0.1 at the given port (0 picks a free one). */
    public static GeminiStandIn start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        GeminiStandIn standIn = new GeminiStandIn(server);
        server.createContext("/", standIn::handle);
        // Requests are answered on threads of their own: on the dispatcher alone, concurrent ones wait on each other
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool(task -> {
            Thread thread = new Thread(task, "Gemini stand-in");
            thread.setDaemon(true);
            return thread;
        }));
        server.start();
        return standIn;
    }

    /** Base URL to use as {@code gemini.baseUrl}; the client appends {@code {model}:generateContent?key=KEY}. */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/v1beta/models/";
    }

    /** Stops the server at once. */
    public void stop() {
        server.stop(0);
    }

    /** Runs the stand-in on the port given as the first argument (default: any free port). */
    public static void main(String[] args) throws IOException {
        GeminiStandIn standIn = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println(standIn.getBaseUrl());
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            respond(exchange);
        } catch (RuntimeException e) {
            error(exchange, 500, "INTERNAL", "Stand-in failed: " + e);
        } finally {
            exchange.close();
        }
    }

    private static void respond(HttpExchange exchange) throws IOException {
        Matcher path = PATH.matcher(exchange.getRequestURI().getPath());
        // Any model name made of word characters, dots and hyphens is served and echoed back as
        // modelVersion, unlike Gemini, which answers 404 for a model it does not offer.
        if (!path.matches()) {
            error(exchange, 404, "NOT_FOUND", "Requested entity was not found.");
        } else if (!"POST".equals(exchange.getRequestMethod())) {
            error(exchange, 405, "METHOD_NOT_ALLOWED", "Only POST is supported.");
        } else if (queryParam(exchange.getRequestURI().getRawQuery(), "key").isBlank()) {
            error(exchange, 403, "PERMISSION_DENIED", "Method doesn't allow unregistered callers. Please use an API key.");
        } else {
            String prompt;
            try {
                prompt = promptOf(JsonParser.parseString(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            } catch (RuntimeException e) {
                error(exchange, 400, "INVALID_ARGUMENT", "Invalid JSON payload received: " + e.getMessage());
                return;
            }
            JsonObject content = obj("parts", List.of(obj("text", PRETTY.toJson(answer(prompt)))), "role", "model");
            // The reply holds one candidate and no usageMetadata, unlike Gemini's replies, which
            // also report token counts.
            send(exchange, 200, obj("candidates", List.of(obj("content", content, "finishReason", "STOP")),
                    "modelVersion", path.group(1)));
        }
    }

    /** Joins the text of every part of every content; rejects bodies that lack them. */
    private static String promptOf(JsonElement body) {
        // Only contents[].parts[].text is read; systemInstruction, generationConfig (a response
        // schema included) and non-text parts are ignored here, whereas Gemini takes them into
        // account.
        StringBuilder text = new StringBuilder();
        if (!body.isJsonObject() || !body.getAsJsonObject().has("contents")) throw new IllegalArgumentException("contents[] is required");
        for (JsonElement content : body.getAsJsonObject().getAsJsonArray("contents")) {
            for (JsonElement part : content.getAsJsonObject().getAsJsonArray("parts")) {
                JsonElement t = part.getAsJsonObject().get("text");
                if (t != null) text.append(t.getAsString()).append('\n');
            }
        }
        if (text.length() == 0) throw new IllegalArgumentException("contents[].parts[].text is required");
        return text.toString();
    }

    /** Computes the answer document for a prompt, choosing its kind from the field names the prompt asks for. */
    public static JsonObject answer(String prompt) {
        // The Random is seeded with the prompt's hash and every later step depends only on the
        // prompt, so an identical prompt always yields an identical document, where Gemini's
        // sampled output can differ between calls; the kind of document comes from which quoted
        // field names appear, tested in this order, so a prompt naming both "footprint" and
        // "tasks" gets a building.
        Random rnd = new Random(prompt.hashCode());
        String biome = find(prompt, "located in an? ([\\w:\\- ]+?) biome", "overworld");
        if (prompt.contains("\"footprint\"")) return building(prompt, rnd, biome);
        if (prompt.contains("\"backstory\"")) {
            return boss(prompt, rnd, find(prompt, "with the theme \"([^\"]+)\"", biome), biome, count(prompt, "\"ability\\d\""));
        }
        if (prompt.contains("\"tasks\"")) return quest(prompt, rnd, find(prompt, "in an? (.+?) themed dungeon", "mysterious"));
        if (prompt.contains("\"rooms\"") && prompt.contains("\"theme\"")) return dungeon(prompt, rnd, biome);
        return generic(prompt, rnd);
    }

    private static JsonObject dungeon(String prompt, Random rnd, String biome) {
        String[] p = profile(biome);
        String structure = pick(rnd, List.of(p[3].split("\\|")));
        String theme = (p[1] + " " + (p[2].isEmpty() ? words(biome) : p[2]) + " " + structure).toLowerCase(Locale.ROOT).replace(' ', '_');
        String preferred = structure.matches("tower|spire|castle|temple|keep") ? "aboveground" : "underground";
        List<String> orientations = allowed(prompt, "orientation");
        JsonObject boss = boss(prompt, rnd, theme, biome, Math.max(count(prompt, "\"ability\\d\""), 2));
        List<String> rooms = new ArrayList<>(List.of("entrance hall", mobName(p[5]) + " den", "hidden corridor",
                words(p[6]) + " treasure room", "ritual altar room", "forgotten library", "trap gallery"));
        rooms = new ArrayList<>(rooms.subList(0, Math.min(rooms.size(), Math.max(count(prompt, "\"room\\d\""), 3) + 1 + rnd.nextInt(3))));
        rooms.add("boss chamber");
        return obj("theme", theme, "structure", structure,
                "orientation", orientations.isEmpty() || orientations.contains(preferred) ? preferred : pick(rnd, orientations),
                "description", (p[1].matches("[AEIOU].*") ? "An " : "A ") + p[1].toLowerCase(Locale.ROOT) + " " + structure + " in the " + words(biome) + ", where "
                        + plural(mobName(p[5])) + " guard the " + words(p[6]) + " hoard of a fallen master.",
                "boss", obj("name", boss.get("name"), "type", boss.get("type"), "abilities", boss.get("abilities")),
                "rooms", rooms);
    }

    private static JsonObject quest(String prompt, Random rnd, String theme) {
        String[] p = profile(theme);
        String place = title(words(theme));
        List<String> types = allowed(prompt, "questType");
        if (types.isEmpty()) types = List.of("exploration", "combat", "collection");
        String questType = pick(rnd, types);
        int taskCount = Math.max(count(prompt, "\\{\"description\""), 1);
        List<JsonObject> tasks = new ArrayList<>();
        for (int i = 0; i < taskCount; i++) {
            boolean last = i == taskCount - 1 && taskCount > 1;
            String type = last ? "combat" : types.get((types.indexOf(questType) + i) % types.size());
            int amount = type.startsWith("combat") ? 4 + rnd.nextInt(9) : 3 + rnd.nextInt(8);
            if (last) {
                tasks.add(task("Defeat the " + mobName(p[4]) + " ruling the " + place, type, p[4], 1));
            } else if (type.startsWith("combat")) {
                tasks.add(task("Slay " + amount + " " + plural(mobName(p[5])) + " lurking in the " + place, type, p[5], amount));
            } else if (type.startsWith("collect")) {
                tasks.add(task("Gather " + amount + " " + plural(words(p[6])) + " from the " + place, type, p[6], amount));
            } else {
                tasks.add(task("Find the hidden treasure room deep in the " + place, type, "treasure_room", 1));
            }
        }
        return obj("title", pick(rnd, List.of("Shadows of the ", "Secrets of the ", "Purge of the ")) + place,
                "description", "Something stirs within the " + place + ". Brave its " + plural(mobName(p[5]))
                        + " and its master to bring peace back to the village.",
                "questType", questType, "tasks", tasks,
                "dialogue", obj("greeting", "Traveller! Since the " + place + " woke, " + plural(mobName(p[5])) + " roam our fields.",
                        "acceptance", "I will venture into the " + place + " and end this.",
                        "progress", "The " + place + " still stirs... have you done what I asked?",
                        "completion", "You returned from the " + place + "! Take this reward with our thanks."));
    }

    private static JsonObject task(String description, String type, String target, int amount) {
        return obj("description", description, "type", type, "target", target, "amount", amount);
    }

    private static JsonObject boss(String prompt, Random rnd, String theme, String biome, int abilityCount) {
        String[] p = profile(theme + " " + biome);
        String place = title(words(theme));
        List<String> customMobs = customMobs(prompt);
        List<String> fitting = prompt.contains("Recommended custom mobs") ? customMobs
                : customMobs.stream().filter(m -> profile(words(m)) == p).toList();
        String type = fitting.isEmpty() ? p[4] : pick(rnd, fitting);
        List<String> abilities = new ArrayList<>(List.of(p[1] + " Wrath", "Summon " + title(plural(mobName(p[5])))));
        List<String> others = new ArrayList<>(List.of(ABILITIES));
        while (abilities.size() < Math.max(abilityCount, 1)) abilities.add(others.remove(rnd.nextInt(others.size())));
        String[] mobWords = mobName(type).split(" ");
        List<String> levels = allowed(prompt, "difficulty");
        return obj("name", title(mobWords[mobWords.length - 1]) + " " + pick(rnd, List.of(BOSS_TITLES)) + " of the " + place,
                "type", type, "abilities", abilities.subList(0, Math.max(abilityCount, 1)),
                "backstory", "Once a guardian of the " + words(biome) + ", it was bound to the " + place
                        + " and now hoards its " + plural(words(p[6])) + ".",
                "equipment", List.of(p[7], rnd.nextBoolean() ? "DIAMOND_CHESTPLATE" : "IRON_HELMET"),
                "difficulty", levels.isEmpty() ? "hard" : pick(rnd, levels));
    }

    private static JsonObject building(String prompt, Random rnd, String biome) {
        String type = find(prompt, "Design a detailed (.+?) structure", "building").toLowerCase(Locale.ROOT);
        String[] p = profile(find(prompt, "with an? (.+?) theme", "") + " " + biome);
        boolean tower = type.contains("tower");
        int[] size = range(prompt, tower ? "For towers, width and depth" : "Width and depth", 5, tower ? 10 : 20);
        int[] heights = range(prompt, "Height", 5, 30);
        int width = size[0] + rnd.nextInt(size[1] - size[0] + 1);
        int depth = tower ? width : size[0] + rnd.nextInt(size[1] - size[0] + 1);
        int height = Math.max(heights[0], Math.min(heights[1], tower ? 16 + rnd.nextInt(10) : 8 + rnd.nextInt(6)));
        int floorCount = Math.max(1, height / (tower ? 5 : 4));
        int[] floors = new int[floorCount];
        for (int i = 0; i < floorCount; i++) floors[i] = i < floorCount - 1 ? height / floorCount : height - (floorCount - 1) * (height / floorCount);
        List<String> shapes = allowed(prompt, "shape");
        String shape = tower ? "circular" : width == depth ? "square" : "rectangular";
        String[] names = {"Entrance Hall", title(type) + " Hall", title(mobName(p[5])) + " Quarters", "Armory", "Lookout"};
        List<JsonObject> rooms = new ArrayList<>();
        for (int i = 0; i <= Math.min(floorCount, names.length); i++) {
            boolean top = i == Math.min(floorCount, names.length);
            rooms.add(obj("name", top ? p[1] + " Sanctum" : names[i], "floor", Math.min(i, floorCount - 1),
                    "purpose", i == 0 ? "entry" : top ? "boss lair" : "guard post"));
        }
        return obj("footprint", obj("width", width, "depth", depth), "height", height, "floors", floors,
                "shape", shapes.isEmpty() || shapes.contains(shape) ? shape : shapes.get(0),
                "foundation", p[8], "primaryMaterial", p[9], "secondaryMaterial", p[10], "roofMaterial", p[11],
                "features", tower ? List.of("spiral staircase", "arrow slits", "battlements")
                        : List.of("arched entrance", "windows", words(p[6]) + " altar"),
                "rooms", rooms);
    }

    /** Any other request: fills each field of the prompt's JSON skeleton with words fitting the prompt. */
    private static JsonObject generic(String prompt, Random rnd) {
        String[] p = profile(prompt);
        JsonObject o = new JsonObject();
        Matcher m = Pattern.compile("\"(\\w+)\"\\s*:\\s*(\\[number|<number|\\d|\\[)?").matcher(prompt);
        while (m.find()) {
            String name = m.group(1);
            if (o.has(name)) continue;
            if ("[".equals(m.group(2))) o.add(name, PRETTY.toJsonTree(List.of(p[1] + " " + words(name), p[2] + " " + words(name))));
            else if (m.group(2) != null) o.addProperty(name, 1 + rnd.nextInt(10));
            else o.addProperty(name, p[1] + " " + words(name));
        }
        if (o.size() == 0) o.addProperty("text", p[1] + " " + p[2] + " " + title(p[3].split("\\|")[0]));
        return o;
    }

    /** First profile with a keyword matching a word of the context (plurals and "-y" forms included). */
    private static String[] profile(String context) {
        List<String> tokens = List.of(context.replaceAll("([a-z])([A-Z])", "$1 $2").toLowerCase(Locale.ROOT).split("[^a-z]+"));
        for (String[] p : PROFILES) {
            for (String key : p[0].split("\\|")) {
                if (!key.isEmpty() && tokens.stream().anyMatch(t -> t.startsWith(key) && t.length() <= key.length() + 2)) return p;
            }
        }
        return PROFILES[PROFILES.length - 1];
    }

    /** Allowed values listed in the prompt's placeholder for a field, e.g. "[easy, medium, hard, or extreme]". */
    private static List<String> allowed(String prompt, String field) {
        String list = find(prompt, "\"" + field + "\"\\s*:\\s*\"[\\[<](?:[^\\]>]*- )?([^\\]>]*)[\\]>]", "");
        List<String> values = new ArrayList<>();
        for (String v : list.split(",|/|\\bor\\b")) {
            if (!v.isBlank() && !v.trim().equals("etc")) values.add(v.trim());
        }
        return values.size() > 1 ? values : List.of();
    }

    /** Custom mobs the plug-in lists ("  id (description)" or "- Name (Plugin plugin)"). */
    private static List<String> customMobs(String prompt) {
        return Pattern.compile("(?m)^(?:  |- )([^\\s(][^(\\n]*?) \\(").matcher(prompt).results().map(r -> r.group(1)).toList();
    }

    private static int[] range(String prompt, String subject, int min, int max) {
        Matcher m = Pattern.compile(subject + "[^\\n]*?between (\\d+) and (\\d+)").matcher(prompt);
        return m.find() ? new int[]{Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2))} : new int[]{min, max};
    }

    private static String mobName(String id) {
        return words(id.contains(":") ? id.substring(id.indexOf(':') + 1) : id);
    }

    private static String words(String s) {
        return s.replaceFirst("(?i)^minecraft:", "").replaceFirst("(?i)^the[ _]", "").replaceAll("([a-z])([A-Z])", "$1 $2").replace('_', ' ').trim().toLowerCase(Locale.ROOT);
    }

    private static String plural(String noun) {
        if (noun.endsWith("ed") || noun.endsWith("s") || noun.endsWith("ice")) return noun;
        return noun.endsWith("ch") ? noun + "es" : noun + "s";
    }

    private static String title(String s) {
        StringBuilder out = new StringBuilder();
        for (String w : s.trim().split("\\s+")) {
            if (!w.isEmpty()) out.append(out.length() > 0 ? " " : "").append(Character.toUpperCase(w.charAt(0))).append(w.substring(1));
        }
        return out.toString();
    }

    private static String find(String text, String regex, String fallback) {
        Matcher m = Pattern.compile(regex).matcher(text);
        return m.find() ? m.group(1).trim() : fallback;
    }

    private static int count(String text, String regex) {
        return (int) Pattern.compile(regex).matcher(text).results().count();
    }

    private static <T> T pick(Random rnd, List<T> values) {
        return values.get(rnd.nextInt(values.size()));
    }

    /** Builds a JSON object from alternating keys and values (strings, numbers, lists, arrays or JSON elements). */
    private static JsonObject obj(Object... keyValues) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < keyValues.length; i += 2) o.add((String) keyValues[i], PRETTY.toJsonTree(keyValues[i + 1]));
        return o;
    }

    private static String queryParam(String rawQuery, String name) {
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && pair.substring(0, eq).equals(name)) return URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
        }
        return "";
    }

    private static void error(HttpExchange exchange, int code, String status, String message) throws IOException {
        send(exchange, code, obj("error", obj("code", code, "message", message, "status", status)));
    }

    private static void send(HttpExchange exchange, int code, JsonObject body) throws IOException {
        byte[] bytes = PRETTY.toJson(body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
