/*
 * Stand-in for the story API server and the media CDN that the reader (com.dorlero.farfaria) calls
 * through ApiConfig.BASE_URL and ApiConfig.ALT_URL, i.e. FarFariaModule's apiURL and mediaURL. A small
 * working HTTP server (JDK HttpServer) on 127.0.0.1 and a free port, serving the data set in stubs/data:
 * the API under baseUrl() and the CDN under mediaUrl(). Users are kept in
 * memory; no subscription is granted and no promo code redeemed unless a test calls
 * setSubscriptionExpiration or addPromoCode.
 */
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class StubServer {
    private static final String API = "api";
    private static final String MEDIA = "media";
    private static final Gson GSON = new GsonBuilder().serializeNulls().create();

    private final Catalog catalog;
    private final Accounts accounts = new Accounts();
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    private final List<Map<String, String>> receipts = Collections.synchronizedList(new ArrayList<>());
    private HttpServer server;
    private ExecutorService executor;
    private volatile int failWith;

    /** Serves the data set in the folder named by the system property stubserver.data, else stubs/data. */
    public StubServer() throws IOException {
        catalog = new Catalog(defaultDataDir());
    }

    private static Path defaultDataDir() throws IOException {
        String configured = System.getProperty("stubserver.data");
        if (configured != null) return Paths.get(configured);
        // From the working folder or one of its parents, so a run from a sub-folder finds it too.
        for (Path dir = Paths.get("").toAbsolutePath(); dir != null; dir = dir.getParent()) {
            Path data = dir.resolve("stubs").resolve("data");
            if (Files.isDirectory(data)) return data;
        }
        throw new IOException("stubs/data not found; set -Dstubserver.data");
    }

    /** Listens on 127.0.0.1 and this port (0: a free one). */
    public synchronized StubServer start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        executor = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "stub-server");
            thread.setDaemon(true);
            return thread;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The API root, FarFariaModule's apiURL (ApiConfig.BASE_URL). */
    public String baseUrl() {
        return "http://127.0.0.1:" + port() + "/" + API;
    }

    /** The CDN root, FarFariaModule's mediaURL (ApiConfig.ALT_URL). */
    public String mediaUrl() {
        return "http://127.0.0.1:" + port() + "/" + MEDIA;
    }

    /** The app id the API accepts in X-MYTS-APP-ID (FarFariaModule's appId). */
    public String appId() {
        return catalog.appId;
    }

    /** The app secret the API accepts in X-MYTS-APP-SECRET (FarFariaModule's appSecret). */
    public String appSecret() {
        return catalog.appSecret;
    }

    /**
     * Gives the user with this e-mail, device id, user id or token a subscription until date (null:
     * none). For a user not signed up yet, it applies when one signs up with that e-mail or device.
     * Returns whether an existing user was changed.
     */
    public boolean setSubscriptionExpiration(String user, Instant date) {
        return accounts.setSubscriptionExpiration(user, date);
    }

    /** A test's own call: the server redeems this code for this term ('<count> <minute|day|month|year>'). */
    public void addPromoCode(String code, String term) {
        catalog.addPromoCode(code, term);
    }

    /** The authentication token of the user with this e-mail, device id or user id; null if none. */
    public String tokenOf(String user) {
        Accounts.User found = accounts.find(user);
        return found == null ? null : found.token;
    }

    /** Every request served so far, as "METHOD /path?query", oldest first. */
    public List<String> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    /** The receipts posted so far: their form fields, plus "path". */
    public List<Map<String, String>> receipts() {
        synchronized (receipts) {
            return new ArrayList<>(receipts);
        }
    }

    /** The addresses users/newsletter.json has accepted. */
    public List<String> newsletterAddresses() {
        return accounts.newsletterAddresses();
    }

    /** A test's switch: every request is answered with this status and no body (0: served as usual). */
    public void failWith(int status) {
        failWith = status;
    }

    /** An answer: a status and a JSON body, or media bytes. */
    private static final class Reply {
        final int status;
        final byte[] body;
        final String type;

        Reply(int status, byte[] body, String type) {
            this.status = status;
            this.body = body;
            this.type = type;
        }

        static Reply json(int status, JsonElement json) {
            return new Reply(status, GSON.toJson(json).getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
        }

        static Reply error(int status, String message) {
            JsonObject error = new JsonObject();
            error.addProperty("error", message);
            return json(status, error);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String rawQuery = exchange.getRequestURI().getRawQuery();
            requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getRawPath()
                    + (rawQuery == null ? "" : "?" + rawQuery));
            byte[] body = exchange.getRequestBody().readAllBytes();
            Reply reply;
            try {
                reply = route(exchange, segments(exchange.getRequestURI().getRawPath()), decodeForm(rawQuery),
                        new String(body, StandardCharsets.UTF_8));
            } catch (RuntimeException e) {
                reply = Reply.error(500, String.valueOf(e));
            }
            exchange.getResponseHeaders().set("Content-Type", reply.type);
            exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply.body);
            }
        } finally {
            exchange.close();
        }
    }

    private static String decode(String text) {
        return URLDecoder.decode(text, StandardCharsets.UTF_8);
    }

    /** The path's segments, each percent-decoded (a "+" in a path is itself). */
    private static List<String> segments(String rawPath) {
        List<String> segments = new ArrayList<>();
        for (String segment : rawPath.split("/")) {
            if (!segment.isEmpty()) segments.add(decode(segment.replace("+", "%2B")));
        }
        return segments;
    }

    /** A query or a form body (application/x-www-form-urlencoded); a key given twice keeps its last value. */
    private static Map<String, String> decodeForm(String encoded) {
        Map<String, String> form = new LinkedHashMap<>();
        if (encoded == null) return form;
        for (String pair : encoded.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            form.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
        }
        return form;
    }

    private Reply route(HttpExchange exchange, List<String> path, Map<String, String> query, String body) {
        if (failWith != 0) return new Reply(failWith, new byte[0], "text/plain");
        String method = exchange.getRequestMethod();
        if (!path.isEmpty() && path.get(0).equals(MEDIA)) {
            if (!method.equals("GET")) return Reply.error(405, "method not allowed");
            byte[] file = catalog.media(path.subList(1, path.size()));
            if (file == null) return Reply.error(404, "no such file");
            String name = path.get(path.size() - 1);
            return new Reply(200, file, name.endsWith(".png") ? "image/png" : name.endsWith(".wav") ? "audio/wav" : "application/octet-stream");
        }
        if (path.isEmpty() || !path.get(0).equals(API)) return Reply.error(404, "not found");
        if (!catalog.appId.equals(exchange.getRequestHeaders().getFirst("X-MYTS-APP-ID"))
                || !catalog.appSecret.equals(exchange.getRequestHeaders().getFirst("X-MYTS-APP-SECRET"))) {
            return Reply.error(401, "unknown app");
        }
        String route = String.join("/", path.subList(1, path.size()));
        Map<String, String> form = decodeForm(body);
        if (method.equals("POST")) {
            switch (route) {
                case "users.json":
                    return signUp(form);
                case "users/sign_in.json":
                    return signIn(form);
                case "users/newsletter.json":
                    return Reply.json(200, accounts.subscribeNewsletter(form.get("[user][email]")));
                case "android_receipts/verify.json":
                    return receipt(route, "[android_receipt]", query.get("auth_token"), form);
                case "amazon_receipts/verify.json":
                    return receipt(route, "[amazon_receipt]", query.get("auth_token"), form);
                default:
                    // A queued event (EventRequest): POST <event name>, one segment.
                    if (path.size() == 2) return event(form);
                    return Reply.error(404, "not found");
            }
        }
        if (!method.equals("GET")) return Reply.error(405, "method not allowed");
        if (route.equals("sections.json")) return Reply.json(200, catalog.sections(query.get("date"), mediaUrl()));
        if (route.equals("stories.json")) return stories(query);
        if (route.equals("stories/recommend.json")) return recommend(query);
        if (path.size() == 3 && path.get(1).equals("stories") && path.get(2).endsWith(".json")) {
            String id = path.get(2).substring(0, path.get(2).length() - ".json".length());
            JsonObject story = catalog.story(id, "pinspot".equals(query.get("timings_format")));
            return story == null ? Reply.error(404, "story not found") : Reply.json(200, story);
        }
        if (path.size() == 5 && path.get(1).equals("admin") && path.get(2).equals("promo_codes")
                && path.get(4).equals("redeem.json")) {
            JsonObject promotion = catalog.redeem(path.get(3));
            return promotion == null ? Reply.error(404, "promo code not found") : Reply.json(200, promotion);
        }
        return Reply.error(404, "not found");
    }

    private Reply signUp(Map<String, String> form) {
        Accounts.SignUp signUp = accounts.signUp(form);
        return signUp.user == null ? Reply.json(422, signUp.errors) : Reply.json(201, signUp.user.toJson());
    }

    private Reply signIn(Map<String, String> form) {
        Accounts.User user = accounts.signIn(form.get("[user][email]"), form.get("[user][password]"));
        return user == null ? Reply.error(401, "Invalid email or password.") : Reply.json(200, user.toJson());
    }

    private Reply receipt(String route, String prefix, String token, Map<String, String> form) {
        if (accounts.byToken(token) == null) return Reply.error(401, "invalid auth_token");
        if (form.get(prefix + "[sku]") == null || form.get(prefix + "[user_id]") == null) {
            return Reply.error(422, "sku and user_id are required");
        }
        Map<String, String> receipt = new LinkedHashMap<>(form);
        receipt.put("path", route);
        receipts.add(receipt);
        return Reply.json(200, new JsonObject());
    }

    private Reply event(Map<String, String> form) {
        String token = form.get("auth_token");
        if (accounts.byToken(token) == null) return Reply.error(401, "invalid auth_token");
        return Reply.json(200, new JsonObject());
    }

    /** per and page as numbers of at least 1; null when either is malformed. */
    private static int[] paging(Map<String, String> query, int defaultPer) {
        try {
            int per = query.containsKey("per") ? Integer.parseInt(query.get("per")) : defaultPer;
            int page = query.containsKey("page") ? Integer.parseInt(query.get("page")) : 1;
            return per < 1 || page < 1 ? null : new int[]{Math.min(per, 100), page};
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private Reply stories(Map<String, String> query) {
        int[] paging = paging(query, 21);
        if (paging == null) return Reply.error(400, "per and page must be positive numbers");
        Comparator<JsonObject> order = Catalog.order(query.get("order_by"));
        if (order == null) return Reply.error(400, "unknown order_by: " + query.get("order_by"));
        return Reply.json(200, catalog.stories(query.get("theme"), query.get("query"), order,
                "false".equals(query.get("published")), "true".equals(query.get("exclude_spread")),
                paging[0], paging[1]));
    }

    private Reply recommend(Map<String, String> query) {
        int[] paging = paging(query, 12);
        if (paging == null) return Reply.error(400, "per must be a positive number");
        JsonObject list = catalog.recommend(query.get("story_id"), "false".equals(query.get("published")),
                "true".equals(query.get("exclude_spread")), paging[0]);
        return list == null ? Reply.error(404, "story not found") : Reply.json(200, list);
    }
}
