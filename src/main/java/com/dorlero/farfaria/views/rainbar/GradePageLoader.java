/*
 * Loads the page for a grade into a WebView each time the rain bar selects a tab, and once after
 * the WebView's first layout. A bundled asset is used when one matches the grade's slug. Otherwise
 * a remote page is loaded if a network is connected, and a bundled no-connection page if not.
 * While a page loads, a progress bar is shown and the WebView is hidden. When the page finishes,
 * this object posts itself with a 150 ms delay to reveal the WebView, and load errors switch to a
 * bundled error page.
 */
package com.dorlero.farfaria.views.rainbar;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.dorlero.farfaria.bookshelf.GradeStyle;
import com.dorlero.farfaria.helpers.LevelBadges;
import com.dorlero.farfaria.helpers.ViewUtils;

import java.io.IOException;

public class GradePageLoader implements TabListener, Runnable, ViewTreeObserver.OnGlobalLayoutListener {

  /**
   * Listing of the asset folder, read on the first lookup and shared by every instance; it is an
   * empty array if the listing fails.
   */
  private static String [] availablePages;

  private final WebView          webView;
  private final ProgressBar      progressBar;

  private GradeStyle grade;

  public GradePageLoader(RainBar bar, WebView webView, ProgressBar progressBar) {
    this(bar, webView, progressBar, LevelBadges.getBadge('<'));
  }

  public GradePageLoader(RainBar bar, WebView webView, ProgressBar progressBar, GradeStyle grade) {
    this.webView = webView;
    this.progressBar = progressBar;
    this.grade = grade;

    // The bar reports tab changes back here and starts scrolled to this grade.
    bar.setTabListener(this);
    bar.setGrade(grade);

    // The first load waits for layout because the remote URL needs webView.getWidth(), which is 0
    // before layout.
    webView.getViewTreeObserver().addOnGlobalLayoutListener(this);

    webView.setWebViewClient(new WebViewClient() {
      @Override
      public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        scheduleReveal();
      }

      @Override
      public void onReceivedError(WebView view, int errorCode,
                                  String description, String failingUrl) {
        super.onReceivedError(view, errorCode, description, failingUrl);
        // The error page then finishes loading in turn, and that reveals the WebView.
        GradePageLoader.this.webView.loadUrl("file:///android_asset/faz/faz_error.html");
      }
    });
  }

  private void scheduleReveal() {
    webView.postDelayed(this, 150);
  }

  private void showLoading() {
    // Cancels a pending reveal from an earlier page, so a newly loading page stays hidden until
    // its own onPageFinished.
    webView.removeCallbacks(this);
    progressBar.setVisibility(View.VISIBLE);
    webView.setVisibility(View.INVISIBLE);
  }

  @Override
  public void onGlobalLayout() {
    // Runs only once; later loads come from the bar's tab selection.
    ViewUtils.removeOnGlobalLayoutListener(this, webView);
    onTabSelected(grade);
  }

  @Override
  public void onTabSelected(GradeStyle grade) {
    String gradeSlug = grade.getGradeSlug();
    if (hasLocalPage(grade, webView.getContext())) {
      // A bundled page is used even when a network is available.
      webView.loadUrl("file:///android_asset/faz/" + gradeSlug + ".html");

    } else if (isOnline()) {
      DisplayMetrics metrics = new DisplayMetrics();
      WindowManager wm = (WindowManager) webView.getContext().getSystemService(Context.WINDOW_SERVICE);
      wm.getDefaultDisplay().getMetrics(metrics);

      // The width is sent in density-independent pixels: 1080 px at density 3.0 gives 360.
      webView.loadUrl("https://www.storytime.example/faz/" + gradeSlug +
          "?client=android&v=1&width=" + (int) (webView.getWidth() / metrics.density));

    } else {
      webView.loadUrl("file:///android_asset/faz/" + "faz_no_connection_page.html");
    }

    // loadUrl returns before the page loads, so hiding the WebView here still happens before
    // onPageFinished schedules the reveal.
    showLoading();
  }

  @Override
  public void run() {
    progressBar.setVisibility(View.GONE);
    webView.setVisibility(View.VISIBLE);
  }


  public boolean isOnline() {
    ConnectivityManager cm =
        (ConnectivityManager) webView.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo ni = cm.getActiveNetworkInfo();
    // A null result means there is no active network.
    return ni != null && ni.isConnected();
  }

  private static boolean hasLocalPage(GradeStyle grade, Context context) {
    String gradeSlug = grade.getGradeSlug();

    if (availablePages == null) {
      try {
        availablePages = context.getAssets().list("faz");
      } catch (IOException e) {
        e.printStackTrace();
        availablePages = new String[0];
      }
    }

    for (String page : availablePages) {
      // The match is by prefix, so any asset whose name starts with the slug counts, not only the
      // slug followed by ".html".
      if (page.startsWith(gradeSlug)) return true;
    }

    return false;
  }

}
