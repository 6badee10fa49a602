package com.dorlero.farfaria.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorlero.farfaria.AppContext;
import com.dorlero.farfaria.R;
import com.dorlero.farfaria.bookshelf.GradeStyle;
import com.dorlero.farfaria.core.SessionManager;

import java.util.Locale;

/**
 * The reading-level badges: each level letter A-Z belongs to one grade, and each grade has one
 * shared GradeStyle. '<' stands for the first grade; any other character is the unknown level,
 * which shows the badge image instead of a letter.
 */
public class LevelBadges {

    private static final String[] GRADES = { "PRE-K", "GRADE K", "GRADE 1", "GRADE 2", "GRADE 3", "GRADE 4" };
    /**
     * The last letter of each grade in GRADES.
     */
    private static final char[] LAST_LETTERS = { 'C', 'G', 'K', 'O', 'S', 'Z' };
    private static final int[] ACCENTS = { 0xffe53935, 0xfffb8c00, 0xffc0a000, 0xff43a047, 0xff1e88e5, 0xff8e24aa };

    private static final GradeStyle[] BADGES = new GradeStyle[GRADES.length];
    private static final GradeStyle UNKNOWN = new GradeStyle();

    static {
        for (int i = 0; i < GRADES.length; i++) {
            GradeStyle style = new GradeStyle();
            style.setGrade(GRADES[i]);
            style.setAccentColor(ACCENTS[i]);
            style.setSubtitleColor(ACCENTS[i]);
            // An opaque (negative) label colour selects the letter badge.
            style.setLabelColor(ACCENTS[i]);
            style.setTitleColor(Color.WHITE);
            BADGES[i] = style;
        }
        UNKNOWN.setLabelColor(Color.TRANSPARENT);
    }

    /**
     * @return the level letter in upper case, or '?' when the level is not a letter A-Z.
     */
    public static char parseBadgeKey(String azLevel) {
        String level = azLevel.trim().toUpperCase(Locale.US);
        if (level.length() == 0 || level.charAt(0) < 'A' || level.charAt(0) > 'Z') {
            return '?';
        }
        return level.charAt(0);
    }

    public static GradeStyle[] getAllBadges() {
        return BADGES;
    }

    public static GradeStyle getBadge(char letter) {
        if (letter == '<') {
            return BADGES[0];
        }
        for (int i = 0; i < LAST_LETTERS.length; i++) {
            if (letter >= 'A' && letter <= LAST_LETTERS[i]) {
                return BADGES[i];
            }
        }
        return UNKNOWN;
    }

    public static String getLabel(char letter) {
        return String.valueOf(letter);
    }

    /**
     * Shows the level of letter in a badge layout holding cover_badge, cover_level and
     * cover_badge_image.
     */
    public static void applyBadge(View badgeLayout, char letter, Resources resources) {
        GradeStyle style = getBadge(letter);
        ImageView badge = badgeLayout.findViewById(R.id.cover_badge);
        TextView levelText = badgeLayout.findViewById(R.id.cover_level);
        ImageView badgeImage = badgeLayout.findViewById(R.id.cover_badge_image);

        badge.setColorFilter(style.getAccentColor(), PorterDuff.Mode.MULTIPLY);
        if (style.getLabelColor() < 0) {
            badgeImage.setVisibility(View.GONE);
            levelText.setVisibility(View.VISIBLE);
            levelText.setText(getLabel(letter));
            levelText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    resources.getDimension(R.dimen.cover_badge_letter_size) * style.getScale());
            levelText.setTextColor(style.getTitleColor());
        } else {
            levelText.setVisibility(View.GONE);
            badgeImage.setVisibility(View.VISIBLE);
            badgeImage.setColorFilter(style.getTitleColor(), PorterDuff.Mode.MULTIPLY);
        }
    }

    /**
     * Marks the level-badge intro as seen.
     * @return true only the first time, when the intro should be shown now.
     */
    public static boolean markIntroSeen(Context context) {
        SharedPreferences preferences = SessionManager.getPreferences(context);
        if (preferences.getBoolean("bI", false)) {
            return false;
        }
        preferences.edit().putBoolean("bI", true).apply();
        return true;
    }
}
