/*
 * Collects app events through one shared instance. Each public track method names an event and,
 * where it has data, builds an EventParams with story, subscription or navigation details, then
 * hands both to sendEvent. sendEvent counts the event and adds the properties every event carries:
 * build flavor, days since install, subscriber status and type, and user id. It reads these from
 * the AppContext given to init, so init must run before any track method that reaches sendEvent.
 * Enum values implement Labeled so their lowercase labels become parameter values, and with
 * debugEnabled set each event name also appears as a short toast.
 */
package com.dorlero.farfaria.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.widget.Toast;

import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Duration;
import org.json.JSONException;
import org.json.JSONObject;

import com.dorlero.farfaria.AppContext;
import com.dorlero.farfaria.bookshelf.Product2;
import com.dorlero.farfaria.catalog.model.StoryRecord;
import com.dorlero.farfaria.model.User;
import com.dorlero.farfaria.helpers.BuildFlags;
import com.dorlero.farfaria.requests.StoriesRequest;

/*
A facade for tracking analytics events.
 */
public final class Analytics {
    static {
        // Runs once when the class loads, ahead of the instance field initializer below, since
        // static initializers and static fields run in textual order.
        BuildFlags.getApiKey();
    }
    private AppContext application;
    /**
     * When true, sendEvent also shows each event name as a toast; being public and static, any
     * code can flip it at runtime.
     */
    public static boolean debugEnabled = false;
    /**
     * Eagerly built shared instance; the private constructor keeps other code from creating more.
     */
    public static Analytics instance = new Analytics();
    /**
     * Raised by sendEvent for every event; trackAppOpened reads it to detect events tracked before
     * App Opened.
     */
    private int trackedEventCount;

    private Analytics() {
    }

    /**
     * Sends an event whose only parameters are the common ones sendEvent appends.
     */
    private void trackSimpleEvent(String eventName) {
        sendEvent(eventName, new EventParams());
    }

    /**
     * Stores the app context that sendEvent reads on every event; app must not be null, since
     * getInstallDate is called on it right after the log line.
     */
    public void init(AppContext app) {
        Log.e("Analytics", app == null ? "application null" : "application not null");
        application = app;
        DateTime installDate = app.getInstallDate();
        new DateTime(installDate, DateTimeZone.UTC).withTimeAtStartOfDay();
    }

    public void trackAppInstalled() {
        trackSimpleEvent("App Installed");
    }

    public void trackAppOpened() {
        // A positive count means some event already went through sendEvent; this only logs a
        // warning, and App Opened is still tracked.
        if (trackedEventCount > 0) {
            Log.w("Analytics", "Analytics events were tracked before App Opened");
        }

        trackSimpleEvent("App Opened");
    }


    /**
     * The id is stored under land; a null id is recorded as "-" by putString.
     */
    public void trackBookshelfViewed(String id) {
        EventParams params = new EventParams().putString("land", id);
        sendEvent("Viewed bookshelf", params);
    }

    public void trackPspPopupClosed() {
        trackSimpleEvent("Closed PSP subscription popup");
    }

    public void trackEmailCaptured() {
        // The capture method is always recorded as the entered-address case.
        sendEvent("E-mail captured", new EventParams().putString("email_capture_method", "entered email address"));
    }

    public void trackEfClosed() {
        trackSimpleEvent("EF - Closed");
    }

    public void trackEfContactUsTapped() {
        trackSimpleEvent("EF - Contact Us Tapped");
    }

    public void trackEfLoveItTapped() {
        trackSimpleEvent("EF - Love It Tapped");
    }

    public void trackEfNoTapped() {
        trackSimpleEvent("EF - No Tapped");
    }

    public void trackEfOkayTapped() {
        trackSimpleEvent("EF - Okay Tapped");
    }

    public void trackEfRateTapped() {
        trackSimpleEvent("EF - Rate Tapped");
    }

    public void trackPmEnjoyingViewed() {
        trackSimpleEvent("PM - Enjoying FarFaria Viewed");
    }

    public void trackPmBlogViewed() {
        trackSimpleEvent("PM - Viewed FarFaria Blog");
    }

    public void trackPmPrivacyViewed() {
        trackSimpleEvent("PM - Viewed Privacy & Legal");
    }

    public void trackPmReadingLevelsViewed() {
        trackSimpleEvent("PM - Viewed Reading Levels");
    }

    public void trackSearchOpened() {
        trackSimpleEvent("Search opened");
    }

    public void trackEmailCaptureViewed() {
        trackSimpleEvent("Viewed e-mail capture dialog");
    }

    public void trackFavoritesViewed() {
        trackSimpleEvent("Viewed Favorites section");
    }

    public void trackHomeViewed() {
        trackSimpleEvent("Viewed Home Page");
    }

    public void trackIntroViewed() {
        trackSimpleEvent("Viewed Intro Screen");
    }

    public void trackPspPopupViewed() {
        trackSimpleEvent("Viewed PSP subscription popup");
    }
    /**
     * Story properties are id, title and the level letter, which putChar stores as a one-character
     * string.
     */
    public void trackMidpointRead(StoryRecord story) {
        EventParams params = new EventParams()
                .putString("story_id", story.getId())
                .putString("title", story.getTitle())
                .putChar("az_level", story.getLevelLetter());
        sendEvent("Read - Midpoint", params);
    }

    public void trackCloseSubscriptionPromo() {
        trackSimpleEvent("Clicked Close Subscription Promo");
    }

    public void trackEmailCaptureCanceled() {
        trackSimpleEvent("Canceled e-mail capture dialog");
    }
    public void trackStoryStarted(StoryRecord story) {
        EventParams params = new EventParams()
                .putString("story_id", story.getId())
                .putString("title", story.getTitle())
                .putChar("az_level", story.getLevelLetter());
        sendEvent("Read - Start", params);
    }


    public void noOp() { }

    public void trackSessionCounts(int sessionCount, int sessionCountToday) { }

    /**
     * The raw query is sent as typed; a null query becomes "-".
     */
    public void trackSearch(String query) {
        sendEvent("Search made", new EventParams().putString("query", query));

    }

    /**
     * Fluent builder around a JSONObject: each put returns this for chaining and catches
     * JSONException by printing the stack trace, so a put that throws leaves its key unset and the
     * chain goes on.
     */
    private class EventParams {
        private JSONObject json;

        private EventParams() {
            json = new JSONObject();
        }

        public EventParams putString(String key, String value) {
            try {
                // Null becomes "-" so the key is always present, because JSONObject.put with a
                // null value removes the key instead of storing it.
                if (value == null)
                    value = "-";
                json.put(key, value);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return this;
        }
        public EventParams putInt(String key, int value) {
            try {
                json.put(key, value);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return this;
        }

        public EventParams putChar(String key, char value) {
            try {
                // The char is stored as a string of length one, e.g. 'B' becomes "B".
                json.put(key, Character.toString(value));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return this;
        }

        public EventParams putLong(String key, long value) {
            try {
                json.put(key, value);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return this;
        }

        /**
         * A null labeled value gives "-", matching putString's null rule; otherwise the enum's own
         * label() text is used.
         */
        public EventParams putLabeled(String key, Labeled labeled) {
            return putString(key, labeled == null ? "-" : labeled.label());
        }
    }
    /**
     * Lets enums supply their own analytics text for putLabeled.
     */
    public interface Labeled {
        String label();
    }

    private void sendEvent(final String eventName, EventParams params) {
        // The count rises before the common properties are read, so an event whose lookups throw
        // has already been counted.
        trackedEventCount++;
        DateTime installDate = application.getInstallDate();
        // Common properties are put after the caller's keys, so they replace any caller key of the
        // same name; days_since_install is whole days truncated, e.g. 1 day 23 hours since install
        // gives 1.
        params.putString("flavor", BuildFlags.getFlavorName())
                .putLong("days_since_install", new Duration(installDate, new DateTime()).getStandardDays())
                .putString("subscriber_status", application.getPurchases().hasPaidAccess() ? "subscribed" : "none")
                .putLabeled("subscriber_type", application.getPurchases().getSubscriptionType());

        AuthenticationManager auth = application.getPrefs();
        // getUserId throws when the manager is not in a finished signed-in state, so it is called
        // only behind isAuthenticated; otherwise user_id is recorded as "-".
        String userId = auth.isAuthenticated() ? auth.getUserId() : null;
        params.putString("user_id", userId);
        if (Analytics.debugEnabled) {
            // Shown on the application context, so it needs no activity.
            Toast.makeText(application, eventName, Toast.LENGTH_SHORT).show();
        }
    }

    public void trackPushTapped(String url) {
        EventParams params = new EventParams().putString("url", url);
        sendEvent("Tapped push notification", params);
    }

    /**
     * Called from AuthenticationManager.onAuthenticated after each successful sign-in; the uK flag
     * is set the first time and later calls find it already true and leave it.
     */
    public void trackFirstSessionSeen(User user) {
        SharedPreferences sharedPreferences = SessionManager.getPreferences(application);
        if(!sharedPreferences.getBoolean("uK", false)) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean("uK", true);
            editor.apply();
        }

        Duration duration = new Duration(user.getCreatedDate(), new DateTime());
        duration.getStandardDays();
    }

    /**
     * Story selected is always sent with the section's label; a selection from FAVORITES also
     * sends a second event, so that one call raises the count by two.
     */
    public void trackStorySelected(String id, String title, HomeSection section, String land) {

        sendEvent("Story selected", new EventParams().putString("story_id", id).putString("title", title).putLabeled("select_location", section).putString("land", land));
        if (section == HomeSection.FAVORITES) {
            sendEvent("Clicked on Favorited book", new EventParams().putString("story_id", id).putString("title", title));
        }
    }

    /**
     * The mode is passed to putLabeled, so ReaderPresenter.ReadingMode must implement Labeled; a
     * null mode is recorded as "-".
     */
    public void trackReadToMeChosen(StoryRecord story, ReaderPresenter.ReadingMode mode) {
        EventParams params = new EventParams()
                .putString("story_id", story.getId())
                .putString("title", story.getTitle())
                .putChar("az_level", story.getLevelLetter())
                .putLabeled("read_to_me_type", mode);
        sendEvent("Read - Choose Read To Me type", params);
    }

    public void trackStoryFinished(StoryRecord story) {
        EventParams params = new EventParams()
                .putString("story_id", story.getId())
                .putString("title", story.getTitle())
                .putChar("az_level", story.getLevelLetter());
        sendEvent("Read - Finish", params);

    }

    /**
     * percentComplete is sent unchanged as an int, with no range check.
     */
    public void trackStoryExit(StoryRecord story, int percentComplete) {
        EventParams params = new EventParams()
                .putString("story_id", story.getId())
                .putString("title", story.getTitle())
                .putChar("az_level", story.getLevelLetter())
                .putInt("percentage", percentComplete);
        sendEvent("Read - Story exit", params);
    }

    /**
     * Home screen sources of a story selection, passed to trackStorySelected as select_location.
     */
    public enum HomeSection implements Labeled {
        FARFOODLE,
        LAND,
        EOB_RECOMMENDED, FAVORITES, FEATURED, SPOTLIGHT, URL, SEARCH, RECENT, NOTIFICATION, ONEBOOK_HOME;

        @Override
        public String label() {
            // RECENT has a fixed label; every other value is its lowercase name with underscores
            // as spaces, e.g. EOB_RECOMMENDED gives "eob recommended", and Locale.US keeps the
            // casing the same on every device locale.
            return this == RECENT ? "homepage section - Recently Read" : toString().toLowerCase(Locale.US).replace("_", " ");
        }
    }

    /**
     * story may be null; then only share_type and the common properties are sent, and
     * percentageComplete is ignored.
     */
    public void trackShareStarted(ShareType shareType, StoryRecord story, int percentageComplete) {
        EventParams params = new EventParams().putLabeled("share_type", shareType);

        if (story != null) {
            params.putString("story_id", story.getId())
                    .putString("title", story.getTitle())
                    .putChar("az_level", story.getLevelLetter())
                    .putInt("percentage", percentageComplete);
        }

        sendEvent("Share - Started", params);
    }

    public enum ShareType implements Labeled {
        APP, BOOK;

        @Override
        public String label() {
            // APP gives "app" and BOOK gives "book".
            return toString().toLowerCase(Locale.US).replace("_", " ");
        }
    }

    public void trackEasterEggActivated(String egg) {
        sendEvent("Easter egg activated", new EventParams().putString("egg", egg));
    }

    public void trackSortOrderChosen(StoriesRequest.SortOrder sortOrder) {
        // StoriesRequest.SortOrder must implement Labeled for this call to compile.
        sendEvent("Chose new sort type", new EventParams().putLabeled("sort_type", sortOrder));
    }

    /**
     * Records the chosen product's subscription type label and its SKU.
     */
    public void trackSubscribed(Context context, Product2 selectedPackage, JSONObject jsonObject) {
        Product2.ProductInfo product = selectedPackage.getProduct();
        SubscriptionManager.SubscriptionType type = product.getType();
        sendEvent("Successfully subscribed",
                new EventParams().putLabeled("subscription_type", type)
                        .putString("sku", product.getSku()));
    }

    /**
     * Sends the same two properties as trackSubscribed, under a different event name.
     */
    public void trackSubscriptionTypeClicked(Product2 selectedPackage) {
        Product2.ProductInfo product = selectedPackage.getProduct();
        SubscriptionManager.SubscriptionType type = product.getType();
        sendEvent("Clicked subscription type",
                new EventParams().putLabeled("subscription_type", type)
                        .putString("sku", product.getSku()));
    }

    public void trackSubscriptionPageViewed(SubscribeViewSource source) {
        sendEvent("Viewed subscription page",
                new EventParams().putLabeled("subscribe_view_source", source));
    }
    public void trackSubscribeButtonClicked(SubscribeButtonLocation location) {
        sendEvent("Clicked subscribe button",
                new EventParams().putLabeled("subscribe_btn_location", location));

    }

    public enum SubscribeViewSource implements Labeled {
        UNKNOWN, PROMO, TAKEOVER, END_OF_STORY;
        @Override
        public String label() {
            // For example END_OF_STORY gives "end of story".
            return toString().toLowerCase(Locale.US).replace("_", " ");
        }
    }

    public enum SubscribeButtonLocation implements Labeled {
        MAP_FOOTER,
        END_OF_STORY,
        TAKEOVER, CAROUSEL, DEEP_LINK, NONE, WELCOME, PSP_POPUP;
        @Override
        public String label() {
            // For example MAP_FOOTER gives "map footer" and PSP_POPUP gives "psp popup".
            return toString().toLowerCase(Locale.US).replace("_", " ");
        }
    }
}
