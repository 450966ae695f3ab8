package com.telmevia.brochure.galapagos.folioview.view;

import android.content.Context;
import android.support.v4.widget.DrawerLayout;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;

import com.telmevia.brochure.galapagos.MainApplication;
import com.telmevia.brochure.galapagos.R;

public class FolioDrawerLayout extends DrawerLayout
{
    /** The maximum x-axis position from the left edge of the screen that a swipe will
     * initialize an open-drawer action. */
    private static final int SWIPE_OPEN_THRESHOLD = Math.round(
          MainApplication.getAppContext().getResources().getDimension(R.dimen.drawer_swipe_open_threshold));

    /****************************************
     *                MEMBER VARS
     ****************************************/
    /** The object used to signal when the drawer is opened. */
    private DpsDrawerListener _drawerListener = null;
    /** Set to true forces the view to consume all touch events (even those that occur outside
     * the drawer bounds) until an up or cancel event. */
    private boolean _forceConsumeGesture = false;


    /**************************************************
     *               CONTROL FLOW methods
     **************************************************/
    public FolioDrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**************************************************
     *               Overriding Methods
     **************************************************/
    @Override
    @SuppressWarnings("deprecation")
    public void openDrawer(int gravity) {
        super.openDrawer(gravity);
        // Throws NullPointerException unless setDrawerListener was called first with a listener.
        _drawerListener.onDrawerOpening(gravity);
    }

    @Override
    @SuppressWarnings("deprecation")
    public void setDrawerListener(DrawerListener listener) {
        super.setDrawerListener(listener);
        // Any listener passed must be a DpsDrawerListener, or this cast throws ClassCastException.
        _drawerListener = (DpsDrawerListener) listener;
    }

    /** Forces the drawer to consume all touch events until an up or cancel action
     * occurs, once a gesture starts near the left edge or while the drawer is visible. */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // If the user is beginning a touch, we check whether it's a potential swipe from the
        // edge of the screen. If it is, we want to prevent the child view from consuming it
        // so that we can open the drawer.
        if (event.getAction() == MotionEvent.ACTION_DOWN && event.getRawX() < SWIPE_OPEN_THRESHOLD) {
            // Only ACTION_DOWN starts forced consumption. Moves that begin away from the edge are
            // not taken over unless the drawer is already visible.
            _forceConsumeGesture = true;
        }

        // Otherwise, while the drawer is open, we want to prevent children from consuming
        // touches and instead have the drawer consume them.
        if (_forceConsumeGesture || isDrawerVisible(Gravity.LEFT)) {
            // The flag stays set for the whole gesture and clears on the UP or CANCEL that ends
            // it. Returning true keeps later events of the gesture coming to this view.
            _forceConsumeGesture = (event.getAction() != MotionEvent.ACTION_UP &&
                    event.getAction() != MotionEvent.ACTION_CANCEL);
            super.onTouchEvent(event);
            return true;
        }

        return false;
    }


    /** Invoked before onTouchEvent so that we may intercept gestures. Touches are only
     * intercepted while the drawer is visible. */
   @Override
   public boolean onInterceptTouchEvent(MotionEvent event) {
      // While the drawer is hidden, nothing is intercepted, so children get touches first. Edge
      // swipes instead reach onTouchEvent through the children not consuming them.
      return !isDrawerVisible(Gravity.LEFT) ?
            false : super.onInterceptTouchEvent(event);
   }


    /** Measures the layout with exact specs of the given sizes. */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Any AT_MOST or UNSPECIFIED spec is turned into EXACTLY at the same size, which
        // DrawerLayout requires. An UNSPECIFIED spec becomes whatever size it carries, often 0.
        super.onMeasure(
            MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(heightMeasureSpec), MeasureSpec.EXACTLY));
    }

    /**************************************************
     *                  Drawer Listener
     **************************************************/
    public abstract static class DpsDrawerListener extends DrawerLayout.SimpleDrawerListener {
        /**
         * Called right after super.openDrawer starts the open, before the drawer is fully shown.
         */
        public abstract void onDrawerOpening(int gravity);
    }
}
