/*
 * Pans and zooms by moving this view's own scroll position and resizing its children; the children
 * are never transformed. Children are measured at content size times scale and laid out at the
 * origin, and every scroll is clamped to the scaled bounds. Touch events go first to a
 * ScaleGestureDetector and then to a GestureDetector. The pinching and dragging flags let both
 * share one event stream without a drag running during a pinch. Flings run on an OverScroller that
 * computeScroll steps once per frame. Listeners are called in the order they were added.
 */
package com.dorlero.farfaria.views;

import android.content.Context;
import android.graphics.Point;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.OverScroller;

import java.util.ArrayList;
import java.util.List;

/**
 * Pans and zooms a content of setSize() pixels at scale 1. The children are laid out at the
 * scaled content size and scroll with this view. Drags, flings, taps, long presses and pinches go
 * to the GestureListeners; scroll and scale changes to the ViewportListeners.
 */
public class GestureView extends ViewGroup {
    public interface ViewportListener {
        /** The view scrolled by (dx, dy) pixels. */
        public void onViewportMoved(int dx, int dy);
        /** A pinch zoom starts at this scale. */
        public void onZoomStart(double newScale);
        /** The scale changed during a pinch zoom. */
        public void onZoom(double newScale);
        /** A zoom ended, or the scale was set, at this scale. */
        public void onZoomChanged(double newScale);
        /** The view scrolled to keep the pinch's focus in place. */
        public void onPanZoom();
    }

    /**
     * Points are in view pixels, except onViewportBounds and onViewportMoved, which give content
     * pixels at the current scale.
     */
    public interface GestureListener {
        /** A touch starts; the visible part of the content is start to end. */
        public void onViewportBounds(Point startPoint, Point endPoint);
        public void onTap(Point screenPoint);
        public void onPinchStart(Point screenPoint);
        public void onLongPress(Point screenPoint);
        public void onDragEnd(Point screenPoint);
        public void onPinch(Point screenPoint);
        public void onFlingStart(Point screenPoint);
        /** A fling moved the view to this scroll position. */
        public void onViewportMoved(Point screenPoint);
        public void onDragStart(Point screenPoint);
        public void onFlingEnd(Point screenPoint);
        public void onDrag(Point screenPoint);
    }

    private final List<ViewportListener> viewportListeners = new ArrayList<ViewportListener>();
    private final List<GestureListener> gestureListeners = new ArrayList<GestureListener>();

    private final GestureDetector gestureDetector;
    private final ScaleGestureDetector scaleDetector;
    private final OverScroller scroller;

    /**
     * These stay zero until setSize, so until then children measure at zero size and scrolling is
     * pinned to the origin.
     */
    private int contentWidth;
    private int contentHeight;
    /**
     * Changed only in zoomAround.
     */
    private double scale = 1;
    /**
     * Minimum span between the fingers, in pixels, for a pinch to begin. The default 0 lets any
     * pinch start.
     */
    private int pinchStartThreshold = 0;

    /**
     * Set on the first onScroll of a gesture and cleared in endDrag, so onDragStart and onDragEnd
     * come in pairs.
     */
    private boolean dragging;
    /**
     * True between an accepted onScaleBegin and onScaleEnd. While set, onScroll and onFling do
     * nothing.
     */
    private boolean pinching;
    /**
     * Where the last fling started, kept so computeScroll can report it in onFlingEnd once the
     * scroller stops. Null when no fling end is pending.
     */
    private Point flingPoint;

    public GestureView(Context context) {
        super(context);

        scroller = new OverScroller(context);

        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // A touch stops a running fling.
                scroller.forceFinished(true);
                // The bounds are in scrolled content pixels. At scroll (100, 50) in a 400x300 view
                // they run from (100, 50) to (500, 350).
                Point start = new Point(getScrollX(), getScrollY());
                Point end = new Point(getScrollX() + getWidth(), getScrollY() + getHeight());
                for (GestureListener listener : gestureListeners) {
                    listener.onViewportBounds(start, end);
                }
                // GestureDetector delivers the later scroll, fling and tap callbacks only when
                // onDown returns true.
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // During a pinch the pan comes from zoomAround, so a two-finger move is not also
                // treated as a drag.
                if (pinching) return false;

                Point point = toPoint(e2);
                if (!dragging) {
                    dragging = true;
                    for (GestureListener listener : gestureListeners) {
                        listener.onDragStart(point);
                    }
                }
                for (GestureListener listener : gestureListeners) {
                    listener.onDrag(point);
                }
                // The distances are the last move reversed (previous minus current), so scrolling
                // by them makes the content follow the finger. The cast drops fractional pixels,
                // and scrollTo clamps the result.
                scrollBy((int) distanceX, (int) distanceY);
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                if (pinching) return false;

                flingPoint = toPoint(e2);
                // Ending the drag first makes onDragEnd come before onFlingStart.
                endDrag(flingPoint);
                for (GestureListener listener : gestureListeners) {
                    listener.onFlingStart(flingPoint);
                }
                // Velocities are negated for the same reason as the scroll distances. The scroll
                // limits are the fling's bounds, so a fling stops at the content edges.
                scroller.fling(getScrollX(), getScrollY(), -(int) velocityX, -(int) velocityY,
                        0, getMaxScrollX(), 0, getMaxScrollY());
                // Schedules a frame in which computeScroll advances the fling.
                postInvalidateOnAnimation();
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // Taps are in view pixels. Adding the scroll offset and dividing by scale gives
                // the point in content at scale 1.
                Point point = toPoint(e);
                for (GestureListener listener : gestureListeners) {
                    listener.onTap(point);
                }
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                Point point = toPoint(e);
                for (GestureListener listener : gestureListeners) {
                    listener.onLongPress(point);
                }
            }
        });

        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                // Fingers closer together than the threshold do not start a pinch.
                if (detector.getCurrentSpan() < pinchStartThreshold) return false;

                // Setting this before the first onScale makes onScroll and onFling stand aside for
                // the whole pinch.
                pinching = true;
                Point focus = new Point((int) detector.getFocusX(), (int) detector.getFocusY());
                for (GestureListener listener : gestureListeners) {
                    listener.onPinchStart(focus);
                }
                for (ViewportListener listener : viewportListeners) {
                    listener.onZoomStart(scale);
                }
                return true;
            }

            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // The factor is relative to the previous onScale, so the factors compound: 1.0
                // followed by 1.1 and then 1.2 gives 1.32.
                zoomAround(scale * detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());

                Point focus = new Point((int) detector.getFocusX(), (int) detector.getFocusY());
                for (GestureListener listener : gestureListeners) {
                    listener.onPinch(focus);
                }
                for (ViewportListener listener : viewportListeners) {
                    listener.onZoom(scale);
                }
                return true;
            }

            @Override
            public void onScaleEnd(ScaleGestureDetector detector) {
                // Clearing the flag lets a later one-finger move drag again. Listeners then
                // receive the final scale.
                pinching = false;
                for (ViewportListener listener : viewportListeners) {
                    listener.onZoomChanged(scale);
                }
            }
        });
    }

    /**
     * Coordinates are relative to this view and truncated to whole pixels.
     */
    private static Point toPoint(MotionEvent e) {
        return new Point((int) e.getX(), (int) e.getY());
    }

    private void endDrag(Point point) {
        // Keeps onDragEnd from firing when no drag ran, as on a tap's release, or a second time
        // when a fling is followed by ACTION_UP.
        if (!dragging) return;

        dragging = false;
        for (GestureListener listener : gestureListeners) {
            listener.onDragEnd(point);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The scale detector runs first, so pinching is already set when the gesture detector
        // handles the same event.
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);

        int action = event.getActionMasked();
        // onFling ends only fling drags. This ends a drag on a slow release or a cancelled
        // gesture, at the last pointer position.
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            endDrag(toPoint(event));
        }
        // Always claims the event, so this view receives the rest of every gesture.
        return true;
    }

    /**
     * Scales about the view point (focusX, focusY), which stays over the same content point.
     */
    private void zoomAround(double newScale, float focusX, float focusY) {
        // The ratio is taken against the old scale, and the scroll is recomputed to keep the
        // content under the focus still. For example, with scroll 100, focus 200 and a zoom from
        // 1.0 to 2.0, content point 300 becomes 600, so the new scroll is 600 - 200 = 400.
        double ratio = newScale / scale;
        scale = newScale;
        // Children are re-measured later. The scrollTo below already clamps with the new scale,
        // because the limits come from scale and not from the children's size.
        requestLayout();
        scrollTo((int) ((getScrollX() + focusX) * ratio - focusX), (int) ((getScrollY() + focusY) * ratio - focusY));

        for (ViewportListener listener : viewportListeners) {
            listener.onPanZoom();
        }
    }

    /**
     * Rounds up so a fractional size is never cut short: 1001 px at 1.5 gives 1501.5, which
     * becomes 1502.
     */
    private int getScaledWidth() {
        return (int) Math.ceil(contentWidth * scale);
    }

    private int getScaledHeight() {
        return (int) Math.ceil(contentHeight * scale);
    }

    /**
     * Zero when the content fits inside the view, so no scrolling is possible along that axis.
     */
    private int getMaxScrollX() {
        return Math.max(0, getScaledWidth() - getWidth());
    }

    private int getMaxScrollY() {
        return Math.max(0, getScaledHeight() - getHeight());
    }

    /**
     * Keeps the view inside the content. Content smaller than the view stays at the origin.
     */
    @Override
    public void scrollTo(int x, int y) {
        // Every scroll path comes through here, including scrollBy, fling steps and zoomAround, so
        // all of them are clamped. For example, with a max of 600, a request of 700 gives 600 and
        // a request of -5 gives 0.
        super.scrollTo(Math.max(0, Math.min(x, getMaxScrollX())), Math.max(0, Math.min(y, getMaxScrollY())));
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // Only real changes arrive here, after clamping, so listeners receive the distance
        // actually moved rather than the distance requested.
        for (ViewportListener listener : viewportListeners) {
            listener.onViewportMoved(l - oldl, t - oldt);
        }
    }

    @Override
    public void computeScroll() {
        // computeScrollOffset advances the fling to the current time and returns true while it is
        // still running.
        if (scroller.computeScrollOffset()) {
            scrollTo(scroller.getCurrX(), scroller.getCurrY());
            Point position = new Point(getScrollX(), getScrollY());
            for (GestureListener listener : gestureListeners) {
                listener.onViewportMoved(position);
            }
            // Requests the next frame, so the fling keeps stepping until the scroller finishes.
            postInvalidateOnAnimation();

        } else if (flingPoint != null) {
            // Clearing the field before notifying means onFlingEnd is sent once per fling.
            Point point = flingPoint;
            flingPoint = null;
            for (GestureListener listener : gestureListeners) {
                listener.onFlingEnd(point);
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The view takes whatever size its parent gives it; the content size does not affect its
        // own measurement.
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));

        // Every child is forced to the scaled content size, e.g. content of 1000x800 at scale 1.5
        // gives children of 1500x1200.
        int childWidth = MeasureSpec.makeMeasureSpec(getScaledWidth(), MeasureSpec.EXACTLY);
        int childHeight = MeasureSpec.makeMeasureSpec(getScaledHeight(), MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(childWidth, childHeight);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // Children stay at the content origin; panning comes from this view's scroll offset.
            child.layout(0, 0, child.getMeasuredWidth(), child.getMeasuredHeight());
        }
        // A new view size may move the scroll limits.
        scrollTo(getScrollX(), getScrollY());
    }

    /**
     * The content size at scale 1.
     */
    public void setSize(int width, int height) {
        // Scale and scroll are left as they are. The next layout clamps the scroll to the new
        // size.
        contentWidth = width;
        contentHeight = height;
        requestLayout();
    }

    /**
     * Scales about the centre of the view.
     */
    public void setScale(double newScale) {
        // Unlike a pinch, this sends no onZoomStart or onZoom. Listeners get only onPanZoom from
        // zoomAround and then onZoomChanged.
        zoomAround(newScale, getWidth() / 2f, getHeight() / 2f);
        for (ViewportListener listener : viewportListeners) {
            listener.onZoomChanged(scale);
        }
    }

    public double getScale() {
        return scale;
    }

    /**
     * True while a fling is moving the view.
     */
    public boolean isAnimating() {
        // onDown force-finishes the scroller, so this turns false as soon as the user touches the
        // view.
        return !scroller.isFinished();
    }

    public void setPinchStartThreshold(int pinchStartThreshold) {
        // Compared with the detector's current span, in pixels, in onScaleBegin.
        this.pinchStartThreshold = pinchStartThreshold;
    }

    public void addViewportListener(ViewportListener listener) {
        // Duplicates are kept, so a listener added twice is called twice.
        viewportListeners.add(listener);
    }

    public void addGestureListener(GestureListener listener) {
        gestureListeners.add(listener);
    }
}
