/*
 * Builds a multi-page modal that asks whether the user enjoys the app. Its later pages offer a
 * store rating, a one-week reminder or contact for feedback, and each tap is tracked in analytics.
 * Display can be scheduled through the run-once helper under a constant key. The reminder is an
 * epoch-millis timestamp under "gi" in shared preferences: setRemindLater writes it,
 * isRemindTimeReached reads it and clearRemindLater removes it.
 */
package com.dorlero.farfaria.helpers;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.dorlero.farfaria.FarFariaActivity;
import com.dorlero.farfaria.R;
import com.dorlero.farfaria.core.Analytics;
import com.dorlero.farfaria.core.SessionManager;
import com.dorlero.farfaria.views.modal.ModalContentView;
import com.dorlero.farfaria.views.modal.ModalDialog;
import com.dorlero.farfaria.views.modal.ModalStep;

import java.util.List;

import org.joda.time.DateTime;

public class RatingPrompt {

    public static void scheduleRatingPrompt(final FarFariaActivity activity) {
        // Whether and when the modal shows is left to the run-once helper and its constant key;
        // this method only registers the action.
        activity.getAppComponent().getRunOnceHelper().runWhenActive("B3BB2BE2-2BF1-4FA2-B66B-A79BF99D9124",
                new Runnable() {
                    @Override
                    public void run() {
                        showRatingModal(activity);
                    }
                }
        );
    }

    /**
     * Removing the key makes isRemindTimeReached return false until setRemindLater stores a new
     * time.
     */
    public static void clearRemindLater(Context context) {
        SharedPreferences preferences = SessionManager.getPreferences(context);
        preferences.edit().remove("gi").apply();
    }

    public static boolean isRemindTimeReached(Context context) {
        SharedPreferences preferences = SessionManager.getPreferences(context);
        long remindTime = preferences.getLong("gi", 0);
        // A value of 0 means no reminder is stored. The result becomes true only after the stored
        // time passes, e.g. a reminder set 8 days ago, since setRemindLater adds one week.
        return remindTime > 0 && remindTime < new DateTime().getMillis();
    }

    /**
     * The pages are added in order: the question, then the happy, confused and unhappy pages. The
     * question's three buttons use ADVANCE, ADVANCE_2 and ADVANCE_3, and every button on the later
     * pages uses DISMISS.
     */
    public static void showRatingModal(final FarFariaActivity activity) {
        new ModalDialog.ModalDialogBuilder(activity)
                .setCancelable(true)

                .addContent(new ModalContentView.ModalContentBuilder()
                        .setImage(R.drawable.pop_up_image_ratings_intro)
                        .setTitle("Are you enjoying FarFaria?")
                        .addButton("Yes, I Love It!", ModalStep.ButtonStyle.EXPLORE, ModalStep.ButtonAction.ADVANCE, new Runnable() {
                            @Override
                            public void run() {
                                Analytics.instance.trackEfLoveItTapped();
                            }
                        })
                        .addButton("It's OK", ModalStep.ButtonStyle.NORMAL, ModalStep.ButtonAction.ADVANCE_2, new Runnable() {
                            @Override
                            public void run() {
                                Analytics.instance.trackEfOkayTapped();
                            }
                        })
                        .addButton("No\ufe0e", ModalStep.ButtonStyle.NORMAL, ModalStep.ButtonAction.ADVANCE_3, new Runnable() {
                            @Override
                            public void run() {
                                Analytics.instance.trackEfNoTapped();
                            }
                        })
                )

                .addContent(new ModalContentView.ModalContentBuilder()
                        .setImage(R.drawable.pop_up_image_ratings_happy)
                        .setTitle("We feel so loved!")
                        .setMessage("Thank you for choosing FarFaria. Help us get families like yours reading more by rating FarFaria 5 stars. It takes a moment, but a little love goes a long way.")
                        .addButton("Rate FarFaria", ModalStep.ButtonStyle.EXPLORE, R.drawable.button_icon_rate_dyn, ModalStep.ButtonAction.DISMISS, new Runnable() {
                            @Override
                            public void run() {
                                Analytics.instance.trackEfRateTapped();

                                // The market scheme targets the app's own store page. The
                                // queryIntentActivities check prevents startActivity from failing
                                // when no installed app handles it; in that case the tap only
                                // records analytics.
                                Uri uri = Uri.parse("market://details?id=" + activity.getPackageName());
                                Intent appStore = new Intent(Intent.ACTION_VIEW, uri);
                                PackageManager pm = activity.getPackageManager();

                                List<ResolveInfo> list = pm.queryIntentActivities(appStore, 0);
                                if (list.size() > 0) {
                                    activity.startActivity(appStore);
                                }
                            }
                        })
                        .addButton("Remind Me in a Week", ModalStep.ButtonStyle.LINK, ModalStep.ButtonAction.DISMISS, new Runnable() {
                            @Override
                            public void run() {
                                // Pushes the reminder to one week from now; the rating prompt
                                // itself is not rescheduled here.
                                setRemindLater(activity);
                            }
                        })
                )

                .addContent(new ModalContentView.ModalContentBuilder()
                        .setImage(R.drawable.pop_up_image_ratings_confused)
                        .setTitle("We're here to help.")
                        .setMessage("Let us know how we can help you make the most of FarFaria.")
                        .addButton("Contact Us", ModalStep.ButtonStyle.NORMAL, R.drawable.button_icon_feedback_dyn, ModalStep.ButtonAction.DISMISS, new Runnable() {
                            @Override
                            public void run() {
                                Analytics.instance.trackEfContactUsTapped();
                                activity.getAppComponent().getFeedbackHelper().sendFeedback(activity, activity.getString(R.string.feedback_email_subject));
                            }
                        })
                )

                .addContent(new ModalContentView.ModalContentBuilder()
                        .setImage(R.drawable.pop_up_image_ratings_unhappy)
                        .setTitle("Help make FarFaria better.")
                        .setMessage("We value customer feedback. Please tell us how we can make FarFaria better for your family.")
                        .addButton("Contact Us", ModalStep.ButtonStyle.NORMAL, R.drawable.button_icon_feedback_dyn, ModalStep.ButtonAction.DISMISS, new Runnable() {
                            @Override
                            public void run() {
                                Analytics.instance.trackEfContactUsTapped();
                                // Same action as the confused page's Contact Us button, so both
                                // paths send feedback with the same subject string.
                                activity.getAppComponent().getFeedbackHelper().sendFeedback(activity, activity.getString(R.string.feedback_email_subject));
                            }
                        })
                )
                .setOnCancel(new Runnable() {
                    @Override
                    public void run() {
                        // Runs only on cancel, so this tracking event is separate from the
                        // per-button events above.
                        Analytics.instance.trackEfClosed();
                    }
                })
                .build();
    }

    /**
     * Stores epoch milliseconds one week ahead, replacing any earlier time; calling it again moves
     * the reminder a week out from the new call.
     */
    private static void setRemindLater(Context context) {
        SharedPreferences preferences = SessionManager.getPreferences(context);
        preferences.edit().putLong("gi", new DateTime().plusWeeks(1).getMillis()).apply();
    }
}
