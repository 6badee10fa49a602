/*
 * Stand-in for the story API server's catalog and the media CDN's files (outside services the reader
 * reaches through ApiConfig.BASE_URL and ApiConfig.ALT_URL). Loads stubs/data at start: stories.json,
 * sections.json, server.json and the files in media/; answers story, list, section, recommendation,
 * promo-code (only the codes a test has added) and media look-ups for StubServer.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class Catalog {
    /** The fields of a story that a list (StoryRecord) carries. */
    private static final String[] RECORD_FIELDS =
            {"_id", "cover_art_filename", "published", "spotlight_approved", "published_at", "metadatum"};
    /** Fields of the data file the server keeps to itself. */
    private static final String[] SERVER_FIELDS = {"themes", "read_count"};

    final String appId;
    final String appSecret;

    private final List<JsonObject> stories = new ArrayList<>();
    private final Map<String, JsonObject> storiesById = new HashMap<>();
    private final JsonArray sections;
    /** "story/cover_art/<story id>" and the like -> the file name the story names. */
    private final Map<String, String> mediaIndex = new HashMap<>();
    private final Map<String, byte[]> files = new HashMap<>();
    private final Map<String, String> promoTerms = new LinkedHashMap<>();
    private final Map<String, Instant> promoRedeemedAt = new HashMap<>();

    Catalog(Path dir) throws IOException {
        try (DirectoryStream<Path> media = Files.newDirectoryStream(dir.resolve("media"))) {
            for (Path file : media) {
                files.put(file.getFileName().toString(), Files.readAllBytes(file));
            }
        }
        JsonObject server = read(dir.resolve("server.json"));
        appId = server.get("app_id").getAsString();
        appSecret = server.get("app_secret").getAsString();
        for (JsonElement element : read(dir.resolve("stories.json")).getAsJsonArray("stories")) {
            JsonObject story = element.getAsJsonObject();
            String id = story.get("_id").getAsString();
            stories.add(story);
            storiesById.put(id, story);
            index("story/cover_art/" + id, story, "cover_art_filename");
            index("story/cover_voice_over/" + id, story, "cover_voice_over_filename");
            int words = 0;
            for (JsonElement pageElement : story.getAsJsonArray("pages")) {
                JsonObject page = pageElement.getAsJsonObject();
                String pageId = page.get("_id").getAsString();
                index("page/background_image/" + pageId, page, "background_image_filename");
                index("page/voice_over/" + pageId, page, "voice_over_filename");
                pinspot(page);
                words += wordSpans(page.get("text").getAsString()).size();
            }
            JsonObject metadatum = story.getAsJsonObject("metadatum");
            if (!metadatum.has("word_count_auto")) metadatum.addProperty("word_count_auto", words);
        }
        sections = read(dir.resolve("sections.json")).getAsJsonArray("sections");
        for (JsonElement section : sections) {
            JsonArray items = section.getAsJsonObject().getAsJsonArray("section_items");
            if (items == null) continue;
            for (JsonElement item : items) {
                JsonObject object = item.getAsJsonObject();
                if (object.has("story") && !storiesById.containsKey(object.get("story").getAsString())) {
                    throw new IOException("sections.json names an unknown story: " + object.get("story"));
                }
                if (object.has("image") && !files.containsKey(object.get("image").getAsString())) {
                    throw new IOException("sections.json names a missing image: " + object.get("image"));
                }
            }
        }
    }

    private static JsonObject read(Path file) throws IOException {
        return JsonParser.parseString(new String(Files.readAllBytes(file), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    private void index(String key, JsonObject owner, String field) throws IOException {
        JsonElement name = owner.get(field);
        if (name == null || name.isJsonNull()) return;
        if (!files.containsKey(name.getAsString())) {
            throw new IOException("media file missing for " + key + ": " + name.getAsString());
        }
        mediaIndex.put(key, name.getAsString());
    }

    /** Start and end of each word of the text (punctuation around a word is not part of it). */
    private static List<int[]> wordSpans(String text) {
        List<int[]> spans = new ArrayList<>();
        int i = 0;
        while (i < text.length()) {
            while (i < text.length() && Character.isWhitespace(text.charAt(i))) i++;
            int end = i;
            while (end < text.length() && !Character.isWhitespace(text.charAt(end))) end++;
            int start = i;
            int stop = end;
            while (start < stop && !Character.isLetterOrDigit(text.charAt(start))) start++;
            while (stop > start && !Character.isLetterOrDigit(text.charAt(stop - 1))) stop--;
            if (stop > start) spans.add(new int[]{start, stop});
            i = end;
        }
        return spans;
    }

    /**
     * Writes the page's "pinspot" timings from its text and word_start_ms: one "dt:dchar:len" entry a
     * word, where dt and dchar are the steps from the previous word's start time and first character.
     */
    private static void pinspot(JsonObject page) throws IOException {
        JsonArray times = page.getAsJsonArray("word_start_ms");
        if (times == null) return;
        List<int[]> words = wordSpans(page.get("text").getAsString());
        if (words.size() != times.size()) {
            throw new IOException("page " + page.get("_id") + ": " + words.size() + " words but "
                    + times.size() + " word times");
        }
        StringBuilder pinspot = new StringBuilder();
        long lastTime = 0;
        int lastChar = 0;
        for (int i = 0; i < words.size(); i++) {
            long time = times.get(i).getAsLong();
            int[] word = words.get(i);
            if (i > 0) pinspot.append(' ');
            pinspot.append(time - lastTime).append(':').append(word[0] - lastChar).append(':').append(word[1] - word[0]);
            lastTime = time;
            lastChar = word[0];
        }
        page.addProperty("pinspot", pinspot.toString());
    }

    /** The full story as stories/<id>.json sends it, or null for an unknown id. */
    JsonObject story(String id, boolean withPinspot) {
        JsonObject source = storiesById.get(id);
        if (source == null) return null;
        JsonObject story = source.deepCopy();
        for (String field : SERVER_FIELDS) story.remove(field);
        for (JsonElement page : story.getAsJsonArray("pages")) {
            page.getAsJsonObject().remove("word_start_ms");
            if (!withPinspot) page.getAsJsonObject().remove("pinspot");
        }
        return story;
    }

    private static JsonObject record(JsonObject story) {
        JsonObject record = new JsonObject();
        for (String field : RECORD_FIELDS) {
            if (story.has(field)) record.add(field, story.get(field).deepCopy());
        }
        return record;
    }

    private static boolean isPublished(JsonObject story) {
        return story.get("published").getAsBoolean();
    }

    private static Instant publishedAt(JsonObject story) {
        JsonElement date = story.get("published_at");
        return date == null || date.isJsonNull() ? null : Instant.parse(date.getAsString());
    }

    private static String title(JsonObject story) {
        return story.getAsJsonObject("metadatum").get("title").getAsString();
    }

    private static String level(JsonObject story) {
        JsonObject level = story.getAsJsonObject("metadatum").getAsJsonObject("reading_level");
        return level == null || !level.has("az_level") ? "~" : level.get("az_level").getAsString();
    }

    private static int readCount(JsonObject story) {
        return story.has("read_count") ? story.get("read_count").getAsInt() : 0;
    }

    private static boolean hasTheme(JsonObject story, String theme) {
        JsonArray themes = story.getAsJsonArray("themes");
        if (themes == null) return false;
        for (JsonElement each : themes) {
            if (each.getAsString().equalsIgnoreCase(theme)) return true;
        }
        return false;
    }

    /** Title, source title, source author and people of the story, lower case, for a search. */
    private static String searchText(JsonObject story) {
        JsonObject metadatum = story.getAsJsonObject("metadatum");
        StringBuilder text = new StringBuilder(title(story));
        if (metadatum.has("source_title")) text.append(' ').append(metadatum.get("source_title").getAsString());
        if (metadatum.has("source_author")) {
            text.append(' ').append(metadatum.getAsJsonObject("source_author").get("name").getAsString());
        }
        JsonArray people = story.getAsJsonArray("people");
        if (people != null) {
            for (JsonElement person : people) text.append(' ').append(person.getAsJsonObject().get("name").getAsString());
        }
        return text.toString().toLowerCase(Locale.ROOT);
    }

    private static boolean matches(JsonObject story, String query) {
        String[] terms = query.toLowerCase(Locale.ROOT).trim().split("\\s+");
        if (terms.length == 0 || terms[0].isEmpty()) return false;
        String text = searchText(story);
        for (String term : terms) {
            if (!text.contains(term)) return false;
        }
        return true;
    }

    /** The sort for an order_by value; null for an unknown one. An empty or absent value sorts by title. */
    static Comparator<JsonObject> order(String orderBy) {
        Comparator<JsonObject> byTitle = Comparator.comparing(story -> title(story).toLowerCase(Locale.ROOT));
        if (orderBy == null || orderBy.isEmpty() || orderBy.equals("title")) return byTitle;
        switch (orderBy) {
            case "published_at":
                return Comparator.comparing(Catalog::publishedAt, Comparator.nullsLast(Comparator.reverseOrder()))
                        .thenComparing(byTitle);
            case "az_level":
                return Comparator.comparing(Catalog::level).thenComparing(byTitle);
            case "read_count":
                return Comparator.comparing(Catalog::readCount, Comparator.reverseOrder()).thenComparing(byTitle);
            default:
                return null;
        }
    }

    /** Whether a list shows the story: only published ones unless allPublishStates; no spreads when excludeSpread. */
    private static boolean listed(JsonObject story, boolean allPublishStates, boolean excludeSpread) {
        return (allPublishStates || isPublished(story)) && !(excludeSpread && story.get("spread_layout").getAsBoolean());
    }

    private static JsonObject page(List<JsonObject> matches, int per, int page) {
        JsonArray list = new JsonArray();
        int from = Math.min(matches.size(), (page - 1) * per);
        int to = Math.min(matches.size(), from + per);
        for (JsonObject story : matches.subList(from, to)) list.add(record(story));
        JsonObject result = new JsonObject();
        result.addProperty("count", matches.size());
        result.add("stories", list);
        return result;
    }

    /**
     * stories.json: the stories of a theme, or matching a query (every word of it), or all; only
     * published ones unless published is "false"; spreads left out when excludeSpread; sorted and
     * paged. count is the number of matches.
     */
    JsonObject stories(String theme, String query, Comparator<JsonObject> order, boolean allPublishStates,
                       boolean excludeSpread, int per, int page) {
        List<JsonObject> matches = new ArrayList<>();
        for (JsonObject story : stories) {
            if (!listed(story, allPublishStates, excludeSpread)) continue;
            if (theme != null && !hasTheme(story, theme)) continue;
            if (query != null && !matches(story, query)) continue;
            matches.add(story);
        }
        matches.sort(order);
        return page(matches, per, page);
    }

    /**
     * stories/recommend.json: other stories sharing a theme with the given one, most read first; null
     * when the story is unknown.
     */
    JsonObject recommend(String storyId, boolean allPublishStates, boolean excludeSpread, int per) {
        JsonObject source = storiesById.get(storyId);
        if (source == null) return null;
        List<JsonObject> matches = new ArrayList<>();
        for (JsonObject story : stories) {
            if (story == source || !listed(story, allPublishStates, excludeSpread)) continue;
            boolean shared = false;
            for (JsonElement theme : source.getAsJsonArray("themes")) shared |= hasTheme(story, theme.getAsString());
            if (shared) matches.add(story);
        }
        matches.sort(order("read_count"));
        return page(matches, per, 1);
    }

    /**
     * sections.json for a day ("yyyy-MM-dd"; none or unreadable means now): story items show the
     * stories published by the end of that day (with no day given, published ones only), image names
     * become image sets on the CDN, and {media} in a url becomes the CDN's address.
     */
    JsonObject sections(String date, String mediaUrl) {
        Instant cutoff = Instant.now();
        boolean dayGiven = false;
        if (date != null) {
            try {
                cutoff = LocalDate.parse(date).plusDays(1).atStartOfDay(ZoneOffset.UTC).toInstant();
                dayGiven = true;
            } catch (RuntimeException ignored) {
                // "null" or another unreadable day: the home as of now
            }
        }
        JsonArray result = new JsonArray();
        for (JsonElement element : sections) {
            JsonObject section = element.getAsJsonObject().deepCopy();
            JsonArray items = section.getAsJsonArray("section_items");
            if (items != null) {
                JsonArray shown = new JsonArray();
                for (JsonElement itemElement : items) {
                    JsonObject item = itemElement.getAsJsonObject();
                    if (item.has("story")) {
                        JsonObject story = storiesById.get(item.get("story").getAsString());
                        Instant published = publishedAt(story);
                        if (published == null || published.isAfter(cutoff) || (!dayGiven && !isPublished(story))) continue;
                        item.add("story", record(story));
                    }
                    if (item.has("image")) {
                        String url = mediaUrl + "/images/" + item.get("image").getAsString();
                        JsonObject images = new JsonObject();
                        for (String size : new String[]{"mdpi_7inch", "mdpi_iphone", "mdpi_ipad",
                                "xhdpi_7inch", "xhdpi_iphone", "xhdpi_ipad"}) {
                            images.addProperty(size, url);
                        }
                        item.add("image", images);
                    }
                    if (item.has("url")) item.addProperty("url", item.get("url").getAsString().replace("{media}", mediaUrl));
                    shown.add(item);
                }
                section.add("section_items", shown);
            }
            result.add(section);
        }
        JsonObject list = new JsonObject();
        list.addProperty("count", result.size());
        list.add("sections", result);
        return list;
    }

    /** Makes a code redeemable for this term ('<count> <minute|day|month|year>'). */
    synchronized void addPromoCode(String code, String term) {
        promoTerms.put(code.toUpperCase(Locale.ROOT), term);
    }

    /**
     * admin/promo_codes/<code>/redeem.json: the code's term and the time it was first redeemed; null
     * for an unknown code. Codes are matched without regard to case.
     */
    synchronized JsonObject redeem(String code) {
        String key = code.toUpperCase(Locale.ROOT);
        String term = promoTerms.get(key);
        if (term == null) return null;
        Instant redeemedAt = promoRedeemedAt.computeIfAbsent(key, k -> Instant.now().truncatedTo(ChronoUnit.SECONDS));
        JsonObject promo = new JsonObject();
        promo.addProperty("term", term);
        promo.addProperty("redeemed_at", redeemedAt.toString());
        JsonArray codes = new JsonArray();
        codes.add(promo);
        JsonObject promotion = new JsonObject();
        promotion.add("promo_codes", codes);
        return promotion;
    }

    /**
     * A CDN file by its path below the media root: images/<file>, or <kind>/<what>/<id>/<name> as
     * MediaKey builds them, where the name is the file the story names, maybe with a prefix such as
     * "thumb_" (one rendition serves every size). Null when there is none.
     */
    byte[] media(List<String> path) {
        if (path.size() == 2 && path.get(0).equals("images")) return files.get(path.get(1));
        if (path.size() != 4) return null;
        String file = mediaIndex.get(path.get(0) + "/" + path.get(1) + "/" + path.get(2));
        String name = path.get(3);
        if (file == null || !name.endsWith(file)) return null;
        int prefix = name.length() - file.length();
        if (prefix > 0 && Character.isLetterOrDigit(name.charAt(prefix - 1))) return null;
        return files.get(file);
    }
}
