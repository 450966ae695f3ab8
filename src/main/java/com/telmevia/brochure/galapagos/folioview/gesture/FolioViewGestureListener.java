package com.telmevia.brochure.galapagos.folioview.gesture;

import android.app.Activity;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;

import com.telmevia.brochure.galapagos.MainApplication;
import com.telmevia.brochure.galapagos.debug.log.DpsLog;
import com.telmevia.brochure.galapagos.debug.log.DpsLogCategory;
import com.telmevia.brochure.galapagos.folioview.gesture.OnGestureListener.ScrollDescriptor;
import com.telmevia.brochure.galapagos.folioview.gesture.OnGestureListener.Vector2D;
import com.telmevia.brochure.galapagos.signal.Signal;
import com.telmevia.brochure.galapagos.signal.SignalFactory;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * The central dispatcher of the folio's gestures. Events arrive in screen coordinates. On a down
 * event the views under the point that take part in gestures are collected, innermost first, and
 * every later callback of the gesture goes to them.
 *
 * A scroll delta (the detector's distance: positive when the finger moves left or up) is offered
 * from the innermost listener outwards; each one that can scroll takes its part and the rest goes
 * on. The accumulated offset passed to doScroll is the sum of these deltas since the down event,
 * so it has the same sign. A single tap that no view handles, neither on tap up nor when
 * confirmed, is dispatched on the unhandled tap signal.
 */
@Singleton
public class FolioViewGestureListener implements GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener,
        ScaleGestureDetector.OnScaleGestureListener {

    private final SignalFactory.SignalImpl<Void> _unhandledTapSignal;

    /** Views under the down point that take part in gestures, innermost first. */
    private final List<View> _views = new ArrayList<View>();
    /** Gesture listeners of those views that claimed the down event. */
    private final List<OnGestureListener> _listeners = new ArrayList<OnGestureListener>();
    private final List<GestureDetector.OnDoubleTapListener> _tapListeners = new ArrayList<GestureDetector.OnDoubleTapListener>();
    private ScaleGestureDetector.OnScaleGestureListener _scaleOwner = null;

    /** Index of the outermost listener that has scrolled in this gesture; inner ones get no more deltas. */
    private int _scrollOwnerIndex = 0;
    /**
     * Integer sum of the deltas since the down event.
     */
    private final Vector2D _scrollOffset = new Vector2D(0, 0);
    /**
     * Fractions lost by the int cast carry over to the next scroll. Example: 0.6 then 0.6 gives
     * deltas 0 and 1, leaving 0.2.
     */
    private float _remainderX = 0;
    private float _remainderY = 0;
    /**
     * True from onDown until onUp, so a down without an up can be told apart.
     */
    private boolean _gestureOpen = false;
    /** Whether a listener took the last tap in onSingleTapUp, as a button does. */
    private boolean _tapHandled = false;

    @Inject
    public FolioViewGestureListener(SignalFactory signalFactory) {
        _unhandledTapSignal = signalFactory.createSignal();
    }

    public Signal<Void> getUnhandledTapSignal() {
        return _unhandledTapSignal;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        // A new down without an up abandons the previous chain.
        if (_gestureOpen) {
            // Listeners of the unfinished gesture are told before the lists are cleared and they
            // lose the rest of it.
            for (OnGestureListener listener : _listeners) {
                listener.onCancel();
            }
        }
        _views.clear();
        _listeners.clear();
        _tapListeners.clear();
        _scaleOwner = null;
        _scrollOwnerIndex = 0;
        _scrollOffset.set(0, 0);
        _remainderX = 0;
        _remainderY = 0;
        _gestureOpen = true;
        _tapHandled = false;

        // With no current activity no view is collected, and the down is reported as unhandled.
        Activity activity = MainApplication.getCurrentActivity();
        if (activity != null) {
            // Coordinates are truncated to whole pixels for the hit test.
            collectViews(activity.getWindow().getDecorView(), (int) e.getX(), (int) e.getY());
        }

        boolean handled = false;
        for (View view : _views) {
            // A view without a gesture listener keeps claimed true, so its tap listener is still
            // collected. A gesture listener that declines the down also keeps its view's tap
            // listener out.
            boolean claimed = true;
            if (view instanceof HasOnGestureListener) {
                OnGestureListener listener = ((HasOnGestureListener) view).getOnGestureListener();
                claimed = listener != null && listener.onDown(e);
                if (claimed) {
                    _listeners.add(listener);
                    handled = true;
                }
            }
            if (claimed && view instanceof HasOnDoubleTapListener) {
                GestureDetector.OnDoubleTapListener tapListener = ((HasOnDoubleTapListener) view).getOnDoubleTapListener();
                if (tapListener != null) {
                    _tapListeners.add(tapListener);
                }
            }
        }
        DpsLog.v(DpsLogCategory.GESTURE, "onDown at [%f, %f]: %d views, %d listeners", e.getX(), e.getY(), _views.size(), _listeners.size());
        // True only when some gesture listener claimed the down; tap listeners alone do not count.
        return handled;
    }

    /**
     * Adds the gesture views under the screen point, children before their parent and the topmost
     * child first. Views that are not visible are skipped unless they act visible.
     */
    private void collectViews(View view, int x, int y) {
        if (view.getVisibility() != View.VISIBLE
                && !(view instanceof VisibilityOverrider && ((VisibilityOverrider) view).actingVisible())) {
            return;
        }
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        // The right and bottom edges are exclusive. A parent that misses the point stops the
        // search, even for children drawn outside its bounds.
        if (x < location[0] || y < location[1] || x >= location[0] + view.getWidth() || y >= location[1] + view.getHeight()) {
            return;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Children are walked from the last drawn, so the topmost comes first. Recursing
            // before adding the parent puts inner views ahead of it.
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                collectViews(group.getChildAt(i), x, y);
            }
        }
        if (view instanceof HasOnGestureListener || view instanceof HasOnDoubleTapListener
                || view instanceof ScaleGestureDetector.OnScaleGestureListener) {
            _views.add(view);
        }
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        _remainderX += distanceX;
        _remainderY += distanceY;
        // The int cast truncates toward zero, so the remainder keeps the sign. Example: -1.5 gives
        // -1 and leaves -0.5.
        Vector2D remaining = new Vector2D((int) _remainderX, (int) _remainderY);
        _remainderX -= remaining.x;
        _remainderY -= remaining.y;
        _scrollOffset.offset(remaining.x, remaining.y);

        boolean handled = false;
        // Starts at the scroll owner, so once an outer listener scrolls, inner ones get nothing
        // more. Stops once the delta is used up.
        for (int i = _scrollOwnerIndex; i < _listeners.size() && (remaining.x != 0 || remaining.y != 0); i++) {
            OnGestureListener listener = _listeners.get(i);
            ScrollDescriptor descriptor = listener.canScroll(listener.allowScroll(new Vector2D(remaining)));
            // A null descriptor means this listener does not scroll, and the whole remaining delta
            // passes outwards.
            if (descriptor != null) {
                listener.doScroll(descriptor.delta, new Vector2D(_scrollOffset), descriptor);
                remaining.offset(-descriptor.consumed.x, -descriptor.consumed.y);
                // Outer listeners can still take over later, which moves the owner further out.
                _scrollOwnerIndex = i;
                handled = true;
            }
        }
        return handled;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // The first listener, innermost first, that takes the fling ends the dispatch.
        for (OnGestureListener listener : _listeners) {
            if (listener.onFling(e1, e2, velocityX, velocityY)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Called by FolioViewGestureDetector on every final lift; every claiming listener hears it.
     */
    public boolean onUp(MotionEvent e) {
        boolean handled = false;
        for (OnGestureListener listener : _listeners) {
            // |= calls every listener even after one has handled the lift.
            handled |= listener.onUp(e);
        }
        // Closed, so the next onDown does not cancel these listeners.
        _gestureOpen = false;
        return handled;
    }

    @Override
    public void onShowPress(MotionEvent e) {
        for (OnGestureListener listener : _listeners) {
            listener.onShowPress(e);
        }
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        for (OnGestureListener listener : _listeners) {
            if (listener.onSingleTapUp(e)) {
                // Remembered, so onSingleTapConfirmed does not report this tap as unhandled.
                _tapHandled = true;
                return true;
            }
        }
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {
        for (OnGestureListener listener : _listeners) {
            listener.onLongPress(e);
        }
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        for (GestureDetector.OnDoubleTapListener listener : _tapListeners) {
            if (listener.onSingleTapConfirmed(e)) {
                return true;
            }
        }
        // Reached only when no tap listener took the confirmation either.
        if (!_tapHandled) {
            _unhandledTapSignal.dispatch(null);
        }
        return false;
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        for (GestureDetector.OnDoubleTapListener listener : _tapListeners) {
            if (listener.onDoubleTap(e)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent e) {
        for (GestureDetector.OnDoubleTapListener listener : _tapListeners) {
            if (listener.onDoubleTapEvent(e)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A pinch abandons the scroll and tap chain; the innermost view that accepts the scale owns it.
     */
    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        for (OnGestureListener listener : _listeners) {
            listener.onCancel();
        }
        // _views is kept so a scale owner can still be chosen. Until the next down, scroll, fling
        // and tap callbacks reach no listener.
        _listeners.clear();
        _tapListeners.clear();
        // Innermost first, so the deepest view that accepts the scale owns it.
        for (View view : _views) {
            if (view instanceof ScaleGestureDetector.OnScaleGestureListener
                    && ((ScaleGestureDetector.OnScaleGestureListener) view).onScaleBegin(detector)) {
                _scaleOwner = (ScaleGestureDetector.OnScaleGestureListener) view;
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        return _scaleOwner != null && _scaleOwner.onScale(detector);
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
        if (_scaleOwner != null) {
            _scaleOwner.onScaleEnd(detector);
            // Cleared so a later scale without a begin reaches no one.
            _scaleOwner = null;
        }
    }
}
