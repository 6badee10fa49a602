package com.dorlero.farfaria.views.modal;

import com.dorlero.farfaria.R;

/**
 * One button of a modal page: its label, look, optional icon, the task it runs and what the
 * dialog does afterwards.
 */
public class ModalStep {
  public enum ButtonStyle {
    NORMAL(R.color.modal_button_normal),
    EXPLORE(R.color.modal_button_explore),
    SUBSCRIBE(R.color.modal_button_subscribe),
    // A link has no background, only coloured text.
    LINK(0);

    final int colorResId;

    ButtonStyle(int colorResId) {
      this.colorResId = colorResId;
    }
  }

  public enum ButtonAction {
    NONE, CANCEL, ADVANCE, ADVANCE_2, ADVANCE_3, DISMISS
  }

  final CharSequence label;
  final ButtonStyle style;
  final int iconResId;
  private final ButtonAction action;
  private final Runnable task;

  /** The page that shows this step's button; set when the button is added to a page. */
  ModalContentView content;

  public ModalStep(CharSequence label, ButtonStyle style, ButtonAction action, Runnable task) {
    this(label, style, 0, action, task);
  }

  ModalStep(CharSequence label, ButtonStyle style, int iconResId, ButtonAction action, Runnable task) {
    this.label = label;
    this.style = style;
    this.iconResId = iconResId;
    this.action = action;
    this.task = task;
  }

  /**
   * Runs the step's task, if it has one.
   */
  public void consume() {
    if (task != null) task.run();
  }

  public ModalContentView getContent() {
    return content;
  }

  public ButtonAction getAction() {
    return action;
  }
}
