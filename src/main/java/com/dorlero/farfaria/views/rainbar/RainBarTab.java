/*
 * A single rain bar tab whose look follows a scroll fraction from RainBar: 0 means fully selected,
 * and -1 or 1 means unselected. The fraction sets the tab width, the label's background, text
 * colour and text size, the bottom border's colour and height, and the side borders' colours.
 * Resource values shared by all tabs are loaded once from the first tab inflated. setGrade must
 * follow inflation, since it writes to the label.
 */
package com.dorlero.farfaria.views.rainbar;

import android.animation.ArgbEvaluator;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorlero.farfaria.R;
import com.dorlero.farfaria.bookshelf.GradeStyle;

public class RainBarTab extends RelativeLayout {

  /**
   * Shared by all tabs; it blends each ARGB channel separately.
   */
  private static final ArgbEvaluator EVALUATOR = new ArgbEvaluator();

  private static class TabStyle {
    public final int unselectedBorderColor, borderColorRgb;
    public final float borderMinHeight, borderMaxHeight;
    public final float textSizeUnselected, textSizeSelected;

    public TabStyle(Context context) {
      this.unselectedBorderColor = context.getResources().getColor(R.color.rainbar_tab_unselected_border_color);
      // The same colour with alpha cleared, so blending from it fades the border in.
      this.borderColorRgb = (unselectedBorderColor) & 0x00FFFFFF;

      this.borderMinHeight = context.getResources().getDimension(R.dimen.rainbar_tab_border_bottom_min_height);
      this.borderMaxHeight = context.getResources().getDimension(R.dimen.rainbar_tab_border_bottom_max_height);

      this.textSizeUnselected = context.getResources().getDimension(R.dimen.rainbar_tab_text_size_unselected);
      this.textSizeSelected = context.getResources().getDimension(R.dimen.rainbar_tab_text_size_selected);
    }
  }

  /**
   * Loaded from the first inflated tab's context and reused by every tab.
   */
  private static TabStyle styles = null;

  private GradeStyle grade;

  private View borderLeft;
  private View borderRight;
  private View borderBottom;

  private TextView label;

  /**
   * Last fraction applied; a repeated value skips all restyling.
   */
  private float lastFraction = Float.MIN_VALUE;

  public RainBarTab(Context context) {
    super(context);
  }

  public RainBarTab(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public RainBarTab(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  public void applyScrollFraction(RainBar root, float scrollFraction) {
    // Tabs two or more places away are clamped to ±1, so after one update they stop restyling.
    scrollFraction = Math.min(Math.max(scrollFraction, -1f), 1f);
    if (scrollFraction == lastFraction) return;

    // 0 at full selection and 1 when unselected, so 1 - selectedFraction is how selected the tab
    // is.
    float selectedFraction = Math.abs(scrollFraction);

    // Left border blend, used when the scroll position is past this tab.
    float leftPreselectFraction = scrollFraction > 0f ? selectedFraction : 0f;

    // Right border blend, used when the scroll position is before this tab.
    float rightPreselectFraction = scrollFraction < 0f ? selectedFraction : 0f;

    // At fraction 0.25 the border is 75% of the way from the unselected colour to the grade's
    // subtitle colour.
    int accentColor = (int) EVALUATOR.evaluate(1f - selectedFraction, styles.unselectedBorderColor, grade.getSubtitleColor());
    // With heights of 2 and 6 px, a fraction of 0.5 gives 4 px.
    float borderHeight = styles.borderMinHeight + ((styles.borderMaxHeight - styles.borderMinHeight) * (1f - selectedFraction));
    // A side border is transparent at 0 and reaches the full unselected colour at 1, only on the
    // side the scroll has moved toward.
    int leftBorderColor = (int) EVALUATOR.evaluate(leftPreselectFraction, styles.borderColorRgb, styles.unselectedBorderColor);
    int rightBorderColor = (int) EVALUATOR.evaluate(rightPreselectFraction, styles.borderColorRgb, styles.unselectedBorderColor);

    int backgroundColor = (int) EVALUATOR.evaluate(1f - selectedFraction, Color.WHITE, grade.getAccentColor());
    int textColor = (int) EVALUATOR.evaluate(1f - selectedFraction, grade.getAccentColor(), grade.getTitleColor());
    float textSize = styles.textSizeUnselected + ((styles.textSizeSelected - styles.textSizeUnselected) * (1f - selectedFraction));

    ViewGroup.LayoutParams params = getLayoutParams();
    // With 100 px tabs and a 50 px delta, a fraction of 0.2 gives 100 + 50 * 0.8 = 140 px; the
    // params change in place and take effect on the container's next layout.
    params.width = (int) (root.tabWidthUnselected + (root.tabWidthDelta * (1f - selectedFraction)));

    label.setBackgroundColor(backgroundColor);
    label.setTextColor(textColor);
    // The resource dimensions are already in pixels, so the size is set in pixels.
    label.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

    borderBottom.setBackgroundColor(accentColor);
    borderBottom.getLayoutParams().height = (int) borderHeight;

    borderLeft.setBackgroundColor(leftBorderColor);
    borderRight.setBackgroundColor(rightBorderColor);

    // Stored only after every property has been applied.
    lastFraction = scrollFraction;
  }

  public GradeStyle getGrade() {
    return grade;
  }

  @Override
  protected void onFinishInflate() {
    super.onFinishInflate();
    if (styles == null) {
      styles = new TabStyle(getContext());
    }

    borderLeft = findViewById(R.id.rainbar_tab_border_left);
    borderRight = findViewById(R.id.rainbar_tab_border_right);
    borderBottom = findViewById(R.id.rainbar_tab_border_bottom);

    label = (TextView) findViewById(R.id.rainbar_tab_label);
  }

  public void setGrade(GradeStyle grade) {
    this.grade = grade;

    // The label is looked up in onFinishInflate, so this must be called after inflation.
    label.setText(grade.getGrade());
  }

}
