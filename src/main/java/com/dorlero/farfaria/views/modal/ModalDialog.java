/*
 * Shows one or more content pages in a single dialog, one page at a time, starting with the first
 * page added. The nested builder inflates the layout, copies the cancel settings, hands over the
 * pages and then shows the dialog. On show, onCreate displays the page at the current index. Page
 * buttons call back into onModalButton or onModalAction, which advance through the page array,
 * swap in a given page, cancel or dismiss. The dialog registers itself as its own cancel and
 * dismiss listener, so those events run the stored runnables and detach the current page.
 */
package com.dorlero.farfaria.views.modal;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.dorlero.farfaria.R;
import com.dorlero.farfaria.views.TransparentDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * A custom dialog to show a message or a question, with an image and some buttons.
 */
public class ModalDialog extends TransparentDialog
                         implements DialogInterface.OnCancelListener,
                                    View.OnClickListener,
                                    ModalActionListener,
                                    DialogInterface.OnDismissListener {

  /**
   * Collects settings and pages; build() checks, configures and shows the dialog, so callers
   * always receive a dialog that is already visible.
   */
  public static class ModalDialogBuilder {
    private boolean       cancelable = true;

    private final Context context;

    private Runnable onCancelTask = null;
    private Runnable onDismissTask = null;

    /**
     * The order of additions is the page order, because currentIndex starts at 0 and advance()
     * walks this order.
     */
    private List<ModalContentView> contentViewList = new ArrayList<>();

    public ModalDialogBuilder(Context context) {
      this.context = context;
    }

    public ModalDialogBuilder setCancelable(boolean cancelable) {
      this.cancelable = cancelable;
      return this;
    }

    public ModalDialogBuilder setOnCancel(Runnable onCancel) {
      this.onCancelTask = onCancel;
      return this;
    }

    public ModalDialogBuilder addContent(ModalContentView.ModalContentBuilder builder) {
      // The page is created with the builder's context at the moment it is added.
      return addContentView(builder.build(context));
    }

    public ModalDialogBuilder addContentView(ModalContentView contentView) {
      contentViewList.add(contentView);
      return this;
    }

    public ModalDialog build() {
      // At least one page is required because onCreate reads contentViews[currentIndex] with no
      // bounds check.
      if (contentViewList.size() == 0) {
        throw new IllegalStateException("ModalDialog must have at least one ModalContentView. " +
            "Use addContentView() to add content views.");
      }

      LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      View dialogView = inflater.inflate(R.layout.modal_view, null);

      ModalDialog dialog = new ModalDialog(context);
      // The layout must be set before setCancelable, because setCancelable looks up button_cancel
      // in it and calls methods on the result.
      dialog.setContentView(dialogView);
      dialog.onCancelRunnable = this.onCancelTask;
      dialog.onDismissRunnable = this.onDismissTask;
      dialog.setCancelable(cancelable);
      // Pages must be set before show(), since show() runs onCreate, which displays
      // contentViews[currentIndex].
      dialog.setContentViews(contentViewList.toArray(new ModalContentView[contentViewList.size()]));
      dialog.show();
      return dialog;
    }

  }

  /**
   * Both listeners are registered through super because this class's own listener setters throw.
   */
  protected ModalDialog(Context context) {
    super(context);

    super.setOnCancelListener(this);
    super.setOnDismissListener(this);
  }

  /**
   * Assigned directly by the builder; either one may be null.
   */
  private Runnable onCancelRunnable, onDismissRunnable;

  private ModalContentView[] contentViews;
  /**
   * Index into contentViews of the page shown by advancing; only advanceBy changes it.
   */
  private int currentIndex;
  /**
   * The page currently attached; after onModalAction this may be a page outside contentViews.
   */
  private ModalContentView currentContent;

  private ViewGroup contentContainer;
  private ImageView contentImage;

  @Override
  public void onCancel(DialogInterface dialog) {
    // On the platform, cancel() also dismisses the dialog, so onDismiss runs after this and
    // detaches the page a second time.
    if (onCancelRunnable != null) onCancelRunnable.run();
    if (currentContent != null) currentContent.detach(this);
  }

  @Override
  public void onClick(View view) {
    // Only the cancel button is handled; clicks on any other view are ignored.
    switch (view.getId()) {
      case R.id.button_cancel:
        cancel();
        break;

      default:
        break;
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    contentImage = (ImageView) findViewById(R.id.modal_content_image);
    contentContainer = (ViewGroup) findViewById(R.id.modal_content_container);

    showContent(contentViews[currentIndex]);
  }

  @Override
  public void onDismiss(DialogInterface dialog) {
    if (onDismissRunnable != null) onDismissRunnable.run();
    if (currentContent != null) currentContent.detach(this);
  }

  @Override
  public void setCancelable(boolean cancelable) {
    super.setCancelable(cancelable);
    // Runs on every call, so the visibility always matches the latest cancelable value.
    View cancel = findViewById(R.id.button_cancel);
    cancel.setVisibility(cancelable ? View.VISIBLE : View.GONE);
    cancel.setOnClickListener(this);
  }

  @Override
  public void setOnCancelListener(OnCancelListener listener) {
    // Blocking outside listeners keeps this dialog as the only cancel listener; callers pass a
    // runnable to the builder instead.
    throw new UnsupportedOperationException("Cannot set cancel listeners on ModalDialogs. Use setOnCancel" +
      "() on the ModalDialog builder instead.");
  }

  @Override
  public void setOnDismissListener(OnDismissListener listener) {
    throw new UnsupportedOperationException("Cannot set dismiss listeners on ModalDialogs. Use setOnDismiss" +
        "() on the ModalDialog builder instead.");
  }

  public void setContentViews(ModalContentView[] contentViews) {
    this.contentViews = contentViews;
    // Each page's button events come back to onModalAction and onModalButton.
    for (ModalContentView cv : contentViews) {
      cv.setButtonListener(this);
    }
  }

  @Override
  public void onModalAction(ModalStep step) {
    step.consume();
    // Shows the step's page without moving currentIndex, so a later advance counts from the last
    // page taken from the array.
    showContent(step.getContent());
  }

  @Override
  public void onModalButton(ModalStep.ButtonAction action) {
    switch (action) {
      case CANCEL: cancel();   break;
      case ADVANCE: advance(); break;
      case ADVANCE_2: advanceBy(2); break;
      case ADVANCE_3: advanceBy(3); break;
      case DISMISS: dismiss(); break;
      default: break;
    }
  }

  public void advanceBy(int amount) {
    int nextIndex = currentIndex + amount;
    // Advancing past the end dismisses the dialog: with 3 pages and currentIndex 1, advanceBy(2)
    // gives 3, which is not below 3, so dismiss() runs.
    boolean canAdvance = nextIndex < contentViews.length;
    if (canAdvance) {
      currentIndex = nextIndex;
      showContent(contentViews[currentIndex]);

    } else {
      dismiss();
    }
  }

  public void advance() {
    advanceBy(1);
  }

  private void showContent(ModalContentView content) {
    // Showing the page that is already attached does nothing, so attach is not called twice.
    if (currentContent == content) return;

    if (currentContent != null) {
      currentContent.detach(this);
    }

    currentContent = content;
    // The container holds exactly one page at a time.
    contentContainer.removeAllViews();
    contentContainer.addView(content);

    int imageRes = content.getImageResId();
    // Ids of zero or below leave the image from the previous page in place.
    if (imageRes > 0) {
      contentImage.setImageResource(imageRes);
    }

    // The page is attached only after it has been added to the container.
    content.attach(this);
  }

}
