/*
 * Builds a toolbar button from an inflated layout: an icon, an optional glow shown while pressed,
 * and a label made of stacked text views, the earlier ones serving as shadows. In the XML
 * constructors, attributes are read into fields first. onFinishInflate then applies them to the
 * children and picks a left, middle or right background from the position. Pressing shows or hides
 * the shadow copies, and activation switches the label between its normal and activated text.
 */
package com.dorlero.farfaria.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorlero.farfaria.R;
import com.dorlero.farfaria.helpers.ViewUtils;

public class ReaderToolbarButtonView extends FrameLayout {
    /**
     * The attribute's integer is used as an index into values(), so 0, 1 and 2 select LEFT, MIDDLE
     * and RIGHT, and this order must match the attribute.
     */
    private enum Position {
        LEFT, MIDDLE, RIGHT
    }

    private int labelColor;
    private String labelText;
    private String labelTextWhenActivated;
    private int iconResId;
    private int glowResId;
    private Position position;

    private ViewGroup labelHolder;

    public ReaderToolbarButtonView(Context context) {
        // No attributes are read here, so every field keeps its default. Position stays null and
        // gets the middle background, labelColor stays 0, and no text, icon or glow is set.
        super(context);
        inflateLayout();
        // No inflater finishes a view made in code, so the children are set up here.
        onFinishInflate();
    }

    private void inflateLayout() {
        LayoutInflater.from(getContext()).inflate(R.layout.reader_toolbar_button, this, true);
    }

    // The last child of the holder is the label itself; the ones before it are its shadows.
    private void setLabelShadowVisibility(boolean visible) {
        for (int i = 0; i < labelHolder.getChildCount() - 1; i++) {
            labelHolder.getChildAt(i).setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        }
    }

    private void setLabelText(String text) {
        // Every child gets the text, shadows included, so the shadow copies always match the
        // visible label.
        for (int i = 0; i < labelHolder.getChildCount(); i++) {
            TextView child = (TextView) labelHolder.getChildAt(i);
            child.setText(text);
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        TextView label = (TextView) findViewById(R.id.reader_toolbar_button_label);
        // Only the main label gets the colour; the shadow views keep the colour the layout gives
        // them.
        label.setTextColor(labelColor);

        labelHolder = (ViewGroup) findViewById(R.id.reader_toolbar_button_label_holder);
        ImageView icon = (ImageView) findViewById(R.id.reader_toolbar_button_icon);

        // Middle is the default, so a null position also gets the middle background.
        int bg = R.drawable.reader_toolbar_button_bg_middle_dyn;
        if (position == Position.LEFT) {
            bg = R.drawable.reader_toolbar_button_bg_left_dyn;
        } else if (position == Position.RIGHT) {
            bg = R.drawable.reader_toolbar_button_bg_right_dyn;
        }
        findViewById(R.id.reader_toolbar_button_layout).setBackgroundResource(bg);

        if (labelText != null) {
            setLabelText(labelText);
        }

        // getResourceId returns the default 0 when the attribute is absent, so 0 means no icon,
        // and the same holds for the glow.
        if (iconResId > 0) {
            icon.setImageResource(iconResId);
        }

        if (glowResId > 0) {
            // Only the pressed state has a drawable, so the glow appears behind the icon while
            // pressed and the background is empty otherwise.
            StateListDrawable selector = new StateListDrawable();
            selector.addState(new int[]{android.R.attr.state_pressed}, getResources().getDrawable(glowResId));
            ViewUtils.setBackground(icon, selector);
        }

        // The shadows start out matching the current pressed state.
        setLabelShadowVisibility(isPressed());
    }

    @Override
    public void setActivated(boolean active) {
        super.setActivated(active);
        // Activating without activated text keeps the current label; deactivating restores the
        // normal text when it is set.
        if (active && labelTextWhenActivated != null) {
            setLabelText(labelTextWhenActivated);
        }

        if (!active && labelText != null) {
            setLabelText(labelText);
        }
    }

    @Override
    public void setPressed(boolean pressed) {
        super.setPressed(pressed);
        setLabelShadowVisibility(pressed);
    }

    private void readAttributes(AttributeSet attrs, int defStyleAttr) {
        // The TypedArray is recycled in finally, so it is released even if reading an attribute
        // throws.
        TypedArray a = getContext().getTheme().obtainStyledAttributes(attrs, R.styleable.ReaderToolbarButtonView, defStyleAttr, 0);

        try {
            labelText = a.getString(R.styleable.ReaderToolbarButtonView_labelText);
            labelTextWhenActivated = a.getString(R.styleable.ReaderToolbarButtonView_labelTextWhenActivated);
            position = Position.values()[a.getInt(R.styleable.ReaderToolbarButtonView_toolbarPosition, Position.MIDDLE.ordinal())];
            iconResId = a.getResourceId(R.styleable.ReaderToolbarButtonView_iconDrawable, 0);
            glowResId = a.getResourceId(R.styleable.ReaderToolbarButtonView_glowDrawable, 0);
            // The label colour defaults to black when the attribute is absent.
            labelColor = a.getColor(R.styleable.ReaderToolbarButtonView_labelColor, Color.BLACK);

        } finally {
            a.recycle();
        }
    }

    /**
     * Attributes are read before inflating, so the fields are already filled when the inflater
     * later calls onFinishInflate.
     */
    public ReaderToolbarButtonView(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(attrs, 0);
        inflateLayout();
    }

    public ReaderToolbarButtonView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(attrs, defStyle);
        inflateLayout();
    }
}
