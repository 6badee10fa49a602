/*
 * Horizontal scrolling strip with one tab per grade from LevelBadges. Every scroll change restyles
 * every tab from its distance to the scroll position and restarts a 200 ms timer. When the timer
 * fires, run() snaps to the nearest tab and selects it, which notifies the TabListener. Side
 * padding keeps the tab at the scroll position centred. Layout changes reapply the padding and
 * scroll back to the selected tab until the user first touches the bar.
 */
package com.dorlero.farfaria.views.rainbar;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;

import com.dorlero.farfaria.R;
import com.dorlero.farfaria.bookshelf.GradeStyle;
import com.dorlero.farfaria.helpers.LevelBadges;

public class RainBar extends HorizontalScrollView
                     implements View.OnLayoutChangeListener,
                                Runnable,
                                View.OnClickListener {

  private ViewGroup tabContainer;
  private View tabSupercontainer;

  /**
   * Pixel sizes from resources; tabWidthDelta is the extra width of a fully selected tab, and
   * RainBarTab reads these fields.
   */
  int tabWidthUnselected, tabWidthSelected, tabWidthDelta;

  /**
   * Set on the first touch and never cleared.
   */
  boolean userTouching = false;

  private RainBarTab[] tabs;
  private RainBarTab selectedTab = null;
  private TabListener tabListener;

  public RainBar(Context context) {
    super(context);
  }

  public RainBar(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public RainBar(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  private int tabScrollX(int index) {
    // With the centring padding, scroll 0 centres tab 0; with 100 px tabs, tab 3 sits at scroll
    // 300.
    return index * tabWidthUnselected;
  }

  private void updateTabs(boolean forceLayout) {
    float scrollX = getScrollX();

    for (RainBarTab tab : tabs) {
      // Each tab gets (scrollX - i*w)/w: with w = 100 and scrollX = 150, tab 1 gets 0.5, tab 2
      // gets -0.5 and tab 0 gets 1.5, which the tab clamps to 1.
      tab.applyScrollFraction(this, scrollX / tabWidthUnselected);
      scrollX -= tabWidthUnselected;
    }

    // Tab widths may have changed, but the layout request is skipped when this is called from a
    // layout pass.
    if (forceLayout) tabContainer.requestLayout();
  }

  private void selectTab(int index) {
    RainBarTab tab = tabs[index];
    // Selecting the tab that is already selected does not notify the listener.
    if (tab == selectedTab) return;

    if (tabListener != null) {
      tabListener.onTabSelected(tab.getGrade());
    }

    selectedTab = tab;
  }

  private int getNearestTabIndex() {
    // Rounds to the nearest tab: with w = 100, scrollX 149 gives 1 and 150 gives 2.
    return (getScrollX() + (tabWidthUnselected / 2)) / tabWidthUnselected;
  }

  @Override
  public void onClick(View view) {
    if (!(view instanceof RainBarTab)) {
      return;
    }

    int tabIndex;
    for (tabIndex = 0; tabIndex < tabs.length; tabIndex++) {
      if (tabs[tabIndex] == view) {
        selectTab(tabIndex);
        // Once this scroll settles, run() selects the same tab again, which does nothing.
        smoothScrollTo(tabScrollX(tabIndex), 0);
        break;
      }
    }
  }

  @Override
  protected void onFinishInflate() {
    super.onFinishInflate();

    Resources resources = getContext().getResources();

    tabWidthUnselected = resources.getDimensionPixelSize(R.dimen.rainbar_tab_width_unselected);
    tabWidthSelected = resources.getDimensionPixelSize(R.dimen.rainbar_tab_width_selected);
    tabWidthDelta = tabWidthSelected - tabWidthUnselected;

    addOnLayoutChangeListener(this);

    LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    tabContainer = (ViewGroup) findViewById(R.id.rainbar_tab_container);
    tabSupercontainer = findViewById(R.id.rainbar_tab_supercontainer);

    GradeStyle[] grades = LevelBadges.getAllBadges();
    tabs = new RainBarTab[grades.length];

    for (int i = 0; i < grades.length; i++) {
      GradeStyle grade = grades[i];

      // Inflated with the container to get layout params, but added manually below.
      RainBarTab tab = (RainBarTab) inflater.inflate(R.layout.rainbar_tab, tabContainer, false);
      tab.setGrade(grade);
      tab.setOnClickListener(this);

      tabContainer.addView(tab);
      tabs[i] = tab;
    }

    // One tab at full width plus the rest at unselected width: 5 tabs of 100/150 give 550.
    tabContainer.getLayoutParams().width = tabWidthSelected + (tabWidthUnselected * (tabs.length - 1));
  }

  @Override
  @SuppressWarnings("deprecation")
  public void onLayoutChange(View view, int left, int top, int right, int bottom,
                             int oldLeft, int oldTop, int oldRight, int oldBottom) {
    if (userTouching) {
      // After the first touch, later layouts no longer move the scroll position; the listener is
      // removed for good.
      removeOnLayoutChangeListener(this);
      return;
    }

    // Half of the space left beside one selected tab, rounded up: a 1000 px bar with 150 px tabs
    // gets 425 on each side.
    int padding = (int) Math.ceil((getWidth() - tabWidthSelected) / 2f);
    tabSupercontainer.setPadding(padding, 0, padding, 0);
    updateTabs(false);

    for (int i = 0; i < tabs.length; i++) {
      if (tabs[i] == selectedTab) {
        // Puts the selected tab back at the centre after the padding change.
        setScrollX(tabScrollX(i));
      }
    }
  }

  @Override
  protected void onScrollChanged(int l, int t, int oldl, int oldt) {
    super.onScrollChanged(l, t, oldl, oldt);
    updateTabs(true);

    // Waits 200 ms with no scroll change before snapping, so scrolls in progress are not
    // interrupted.
    removeCallbacks(this);
    postDelayed(this, 200);
  }

  @Override
  public boolean onTouchEvent(MotionEvent ev) {
    userTouching = true;
    return super.onTouchEvent(ev);
  }

  @Override
  public void run() {
    int nearestTab = getNearestTabIndex();
    int desiredScroll = tabScrollX(nearestTab);

    if (getScrollX() != desiredScroll) {
      // The smooth scroll triggers further scroll changes and another run(), which then finds the
      // position already correct.
      smoothScrollTo(desiredScroll, 0);
    }

    selectTab(nearestTab);
  }

  /**
   * Positions the bar and marks the tab as selected without notifying the listener; grades are
   * compared by reference.
   */
  public void setGrade(GradeStyle grade) {
    for (int i = 0; i < tabs.length; i++) {
      if (tabs[i].getGrade() == grade) {
        setScrollX(tabScrollX(i));
        this.selectedTab = tabs[i];
      }
    }
  }

  public void setTabListener(TabListener listener) {
    this.tabListener = listener;
  }

}
