/*
 * Holds mutable display settings for one grade: accent, label, title, subtitle and icon colours, a
 * scale factor and the grade label. Each starts with a default until its setter runs, and no
 * setter checks its input.
 */
package com.dorlero.farfaria.bookshelf;

import android.graphics.Color;

import java.util.Locale;

public class GradeStyle {

    public int getAccentColor() {
        return accentColor;
    }

    private int accentColor = Color.WHITE;
    private int labelColor = Color.WHITE;
    private int titleColor = Color.BLACK;
    private int subtitleColor = 0xffbbbbbb;
    private float scale = 1;
    private String grade = "GRADE ?";
    private int iconColor = Color.GRAY;

    public int getIconColor() {
        return iconColor;
    }

    public void setIconColor(int iconColor) {
        this.iconColor = iconColor;
    }

    public String getGrade() {
        return grade;
    }

    public void setTitleColor(int titleColor) {
        this.titleColor = titleColor;
    }

    public int getTitleColor() {
        return titleColor;
    }

    public void setLabelColor(int labelColor) {
        this.labelColor = labelColor;
    }

    public int getLabelColor() {
        return labelColor;
    }

    public void setSubtitleColor(int subtitleColor) {
        this.subtitleColor = subtitleColor;
    }

    public float getScale() {
        return scale;
    }

    public int getSubtitleColor() {
        return subtitleColor;
    }

    public String getGradeSlug() {
        // Lower-cases with the US locale so the result does not depend on the device language,
        // then turns each space into a hyphen; for example the default "GRADE ?" becomes "grade-?"
        // and "Grade 2" becomes "grade-2".
        return grade.toLowerCase(Locale.US).replace(' ', '-');
    }

    public void setAccentColor(int accentColor) {
        this.accentColor = accentColor;
    }

    public void setGrade(String grade) {
        this.grade = grade;
    }

    public void setScale(float scale) {
        this.scale = scale;
    }
}
