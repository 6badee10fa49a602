/*
 * Stand-in for the story API server's user accounts (the outside service behind users.json and
 * users/sign_in.json): users kept in memory by e-mail, with their password, device and token. It grants
 * no subscription: a user's subscription_expiration_date is null unless setSubscriptionExpiration is
 * called (by a test, through StubServer).
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.security.SecureRandom;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

final class Accounts {
    private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    private static final SecureRandom RANDOM = new SecureRandom();

    static final class User {
        final String id = random(12);
        final String token = random(20);
        final Instant createdAt = Instant.now().truncatedTo(ChronoUnit.SECONDS);
        final String email;
        final String password;
        /** The sign-up's other fields ([user][device], [user][tz], ...), as sent. */
        final Map<String, String> details = new HashMap<>();
        Instant subscriptionExpiration;

        User(String email, String password) {
            this.email = email;
            this.password = password;
        }

        JsonObject toJson() {
            JsonObject json = new JsonObject();
            json.addProperty("_id", id);
            json.addProperty("email", email);
            json.addProperty("authentication_token", token);
            json.addProperty("created_at", createdAt.toString());
            json.addProperty("subscription_expiration_date",
                    subscriptionExpiration == null ? null : subscriptionExpiration.toString());
            json.addProperty("is_teacher", false);
            return json;
        }
    }

    /** The outcome of a sign-up: a user, or the field errors that refused it. */
    static final class SignUp {
        final User user;
        final JsonObject errors;

        SignUp(User user, JsonObject errors) {
            this.user = user;
            this.errors = errors;
        }
    }

    private final Map<String, User> usersByEmail = new LinkedHashMap<>();
    /** Expirations set for users not signed up yet, by e-mail or device, applied when they sign up. */
    private final Map<String, Instant> pendingExpirations = new HashMap<>();
    private final List<String> newsletterAddresses = new ArrayList<>();

    private static String random(int bytes) {
        byte[] data = new byte[bytes];
        RANDOM.nextBytes(data);
        StringBuilder hex = new StringBuilder();
        for (byte b : data) hex.append(String.format("%02x", b));
        return hex.toString();
    }

    static boolean isEmail(String address) {
        return address != null && EMAIL.matcher(address).matches();
    }

    private static JsonObject error(String field, String message) {
        JsonObject errors = new JsonObject();
        JsonArray messages = new JsonArray();
        messages.add(message);
        errors.add(field, messages);
        return errors;
    }

    /**
     * users.json: creates the user, or, when the e-mail is taken with the same password (a device
     * signing up again), answers the same user.
     */
    synchronized SignUp signUp(Map<String, String> form) {
        String email = form.get("[user][email]");
        String password = form.get("[user][password]");
        if (!isEmail(email)) return new SignUp(null, error("email", "is invalid"));
        if (password == null || password.isEmpty()) return new SignUp(null, error("password", "can't be blank"));
        String key = email.toLowerCase(Locale.ROOT);
        User user = usersByEmail.get(key);
        if (user != null) {
            return user.password.equals(password) ? new SignUp(user, null) : new SignUp(null, error("email", "has already been taken"));
        }
        user = new User(email, password);
        for (Map.Entry<String, String> field : form.entrySet()) {
            if (field.getKey().startsWith("[user]") && !field.getKey().equals("[user][password]")) {
                user.details.put(field.getKey(), field.getValue());
            }
        }
        usersByEmail.put(key, user);
        String device = user.details.get("[user][device]");
        if (pendingExpirations.containsKey(key)) {
            user.subscriptionExpiration = pendingExpirations.remove(key);
        } else if (device != null && pendingExpirations.containsKey(device.toLowerCase(Locale.ROOT))) {
            user.subscriptionExpiration = pendingExpirations.remove(device.toLowerCase(Locale.ROOT));
        }
        return new SignUp(user, null);
    }

    /** users/sign_in.json: the user when the e-mail and password match, else null. */
    synchronized User signIn(String email, String password) {
        User user = email == null ? null : usersByEmail.get(email.toLowerCase(Locale.ROOT));
        return user != null && user.password.equals(password) ? user : null;
    }

    /** The user with this e-mail, device id, user id or token; null if none. */
    synchronized User find(String key) {
        if (key == null) return null;
        for (User user : usersByEmail.values()) {
            if (user.email.equalsIgnoreCase(key) || user.id.equals(key) || user.token.equals(key)
                    || key.equalsIgnoreCase(user.details.get("[user][device]"))) {
                return user;
            }
        }
        return null;
    }

    /** The user whose authentication token this is; null if none. */
    synchronized User byToken(String token) {
        for (User user : usersByEmail.values()) {
            if (user.token.equals(token)) return user;
        }
        return null;
    }

    /**
     * Sets (or, with null, clears) the subscription expiration of the user with this e-mail, device
     * id, user id or token. For no such user yet, it is kept for the user who signs up with that
     * e-mail or device. Returns whether an existing user was changed.
     */
    synchronized boolean setSubscriptionExpiration(String key, Instant date) {
        User user = find(key);
        if (user == null) {
            pendingExpirations.put(key.toLowerCase(Locale.ROOT), date);
            return false;
        }
        user.subscriptionExpiration = date;
        return true;
    }

    /** users/newsletter.json: keeps a well-formed address; answers the field errors otherwise. */
    synchronized JsonObject subscribeNewsletter(String email) {
        if (email == null || email.trim().isEmpty()) return error("email", "can't be blank");
        if (!isEmail(email.trim())) return error("email", "is invalid");
        newsletterAddresses.add(email.trim());
        JsonObject accepted = new JsonObject();
        accepted.addProperty("email", email.trim());
        return accepted;
    }

    synchronized List<String> newsletterAddresses() {
        return new ArrayList<>(newsletterAddresses);
    }
}
