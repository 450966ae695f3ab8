package com.telmevia.brochure.galapagos.folioview.gesture;

import android.graphics.Point;
import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * A callback interface for listening to gesture events.
 * 
 * <p>
 * Normal gesture events are implemented by this interface.
 * 
 * <p>
 * Scrolls are more complex. First, when the user touches the screen, the client is {@link #canScroll(Vector2D)
 * asked}, and is then asked to {@link #allowScroll(Vector2D) filter} the event.
 * 
 * @see GestureDetector
 */
public interface OnGestureListener {

    /**
     * Notified when a tap occurs with the down {@link MotionEvent} that triggered it.
     *
     * @param e The down motion event.
     */
    boolean onDown(MotionEvent e);

    /**
     * Asks the implementation whether it can be responsible for acting upon the subsequent scroll motion.
     * 
     * @param delta The intended change in position.
     * @return A descriptor for the scroll, or null to indicate no interest in the motion.
     * @see #allowScroll(Vector2D)
     */
    ScrollDescriptor canScroll(Vector2D delta);

    /**
     * Filters the intended change in position of a scroll.
     * 
     * @param delta The intended change in position.
     * @return The accepted delta.
     */
    Vector2D allowScroll(Vector2D delta);

    /**
     * A notification that a scroll gesture has occurred.
     * 
     * @param delta The intended change in position.
     * @param offset An accumulated offset of the scroll.
     * @param lastScrollDescriptor The previous {@link ScrollDescriptor}, if there is one, or {@code null}.
     * @return The change in position resulting from the scroll.
     */
    Vector2D doScroll(Vector2D delta, Vector2D offset, ScrollDescriptor lastScrollDescriptor);

    /**
     * Called to indicate that the gesture has been cancelled.
     */
    void onCancel();

    /**
     * The user has performed a down {@link MotionEvent} and not performed a move or up yet. This event is commonly used to
     * provide visual feedback to the user to let them know that their action has been recognized i.e. highlight an element.
     *
     * @param event The down motion event.
     */
    void onShowPress(MotionEvent event);

    /**
     * Notified when a tap occurs with the up {@link MotionEvent} that triggered it.
     * 
     * @param event The up motion event that completed the first tap
     * @return true if the event is consumed, else false
     */
    boolean onSingleTapUp(MotionEvent event);

    /**
     * Notified when a long press occurs with the initial on down {@link MotionEvent} that trigged it.
     * 
     * @param event The initial on down motion event that started the longpress.
     */
    void onLongPress(MotionEvent event);

    /**
     * The user has performed a fling gesture.
     * 
     * @param event1 The first down motion event that started the fling.
     * @param event2 The move motion event that triggered the current onFling.
     * @param velocityX The velocity of the fling in pixels per second along the x axis.
     * @param velocityY The velocity of the fling in pixels per second along the y axis.
     * @return {@code true} if the event was consumed, {@code false} otherwise.
     */
    boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX, float velocityY);

    /**
     * The user has lifted the finger from the screen.
     * 
     * @param event The up MotionEvent.
     * @return {@code true} if the event was consumed, {@code false} otherwise.
     */
    boolean onUp(MotionEvent event);

    /**
     * A two-dimensional integer vector.
     */
    public class Vector2D extends Point {

        /**
         * Components are stored in the x and y fields inherited from Point, so a Vector2D can be
         * passed anywhere a Point is expected.
         */
        public Vector2D(int x, int y) {
            super(x, y);
        }

        /**
         * Copy constructor; the new vector shares no state with the source, so later changes to
         * either leave the other untouched.
         */
        public Vector2D(final Vector2D copy) {
            super(copy.x, copy.y);
        }
    }

    /**
     * Metadata on a scrolling sequence.
     */
    public class ScrollDescriptor {

        /**
         * The intended change in position requested by the user.
         */
        public Vector2D delta = new Vector2D(0, 0);

        /**
         * The actual change in position that physically occurred.
         */
        public Vector2D consumed = new Vector2D(0, 0);
    }

    /**
     * A convenience class to extend when you only want to listen for a subset of all the gestures. This implements all methods in
     * the {@link OnGestureListener} but does nothing.
     */
    class SimpleOnGestureListener implements OnGestureListener, GestureDetector.OnDoubleTapListener {

        /**
         * Defaults to false, so the up event is reported as not consumed unless a subclass
         * overrides this.
         */
        @Override
        public boolean onUp(MotionEvent event) {
            return false;
        }

        /**
         * Returning null declares no interest in the scroll, so the default listener never takes
         * ownership of a scroll sequence.
         */
        @Override
        public ScrollDescriptor canScroll(Vector2D delta) {
            return null;
        }

        /**
         * Passes the intended delta through unchanged; this is the same instance that was passed
         * in, not a copy.
         */
        @Override
        public Vector2D allowScroll(Vector2D delta) {
            return delta;
        }

        /**
         * Returns null rather than a zero vector, so callers must handle a null result when no
         * subclass reports movement.
         */
        @Override
        public Vector2D doScroll(Vector2D delta, Vector2D offset, ScrollDescriptor lastScrollDescriptor) {
            return null;
        }

        @Override
        public void onCancel() {
        }

        /**
         * Returning false from onDown reports the down event as not consumed.
         */
        @Override
        public boolean onDown(MotionEvent event) {
            return false;
        }

        @Override
        public void onShowPress(MotionEvent event) {
        }

        @Override
        public boolean onSingleTapUp(MotionEvent event) {
            return false;
        }

        @Override
        public void onLongPress(MotionEvent event) {
        }

        @Override
        public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX, float velocityY) {
            return false;
        }

        /**
         * The three double-tap callbacks come from GestureDetector.OnDoubleTapListener, so a
         * subclass can be registered as the double-tap listener without extra stubs.
         */
        @Override
        public boolean onSingleTapConfirmed(MotionEvent event) {
            return false;
        }

        @Override
        public boolean onDoubleTap(MotionEvent event) {
            return false;
        }

        @Override
        public boolean onDoubleTapEvent(MotionEvent event) {
            return false;
        }

    }
}
