package com.dorlero.farfaria.views.modal;

/**
 * Receives the button presses of a ModalContentView. ModalDialog implements it to move between
 * its pages.
 */
public interface ModalActionListener {
  /**
   * The step's task runs, and the step's page is shown.
   */
  public void onModalAction(ModalStep step);

  /**
   * What the dialog does after a button: cancel, dismiss, advance by 1 to 3 pages, or nothing.
   */
  public void onModalButton(ModalStep.ButtonAction action);
}
