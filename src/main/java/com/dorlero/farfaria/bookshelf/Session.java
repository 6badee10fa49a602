/*
 * Holds four product slots (previous, next, selected and pending), an active flag and one optional
 * listener. The setters only store values; the listener hears of a change only through deactivate.
 */
package com.dorlero.farfaria.bookshelf;

public class Session {
    private LabeledProduct previous;
    private LabeledProduct next;

    public void setPending(LabeledProduct pending) {
        this.pending = pending;
    }

    private LabeledProduct pending;

    public void setPrevious(LabeledProduct previous) {
        this.previous = previous;
    }

    public LabeledProduct getPrevious() {
        return previous;
    }

    public interface Listener {
        void onChanged(Session session);
    }

    private LabeledProduct selected;

    public void setNext(LabeledProduct next) {
        this.next = next;
    }

    public LabeledProduct getSelected() {
        return selected;
    }

    public LabeledProduct getNext() {
        return next;
    }

    public boolean isActive() {
        return active;
    }

    /**
     * Starts true, and nothing in this class sets it back to true after deactivate.
     */
    private boolean active = true;


    private Listener listener;

    /**
     * Clears the flag before notifying, so the listener sees isActive() as false; with no listener
     * set, it only clears the flag.
     */
    public void deactivate() {
        this.active = false;
        if (listener != null) {
            listener.onChanged(this);
        }
    }

    public LabeledProduct getPending() {
        return pending;
    }

    public void setSelected(LabeledProduct selected) {
        this.selected = selected;
    }

    public Listener getListener() {
        return listener;
    }

    /**
     * Replaces any earlier listener, since only one is kept.
     */
    public void setListener(Listener listener) {
        this.listener = listener;
        isActive();
    }
}
