/*
 * Receives the grade of the tab the rain bar has just selected.
 */
package com.dorlero.farfaria.views.rainbar;

import com.dorlero.farfaria.bookshelf.GradeStyle;

public interface TabListener {
  public void onTabSelected(GradeStyle grade);
}
