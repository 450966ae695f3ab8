/*
 * Shows and hides the action bar and the status bar for an activity that displays a folio. showHud
 * starts a countdown that hides them again after HUD_TIMEOUT. The countdown is a HudTimerTask
 * posted on the activity's content view, and hideHud cancels any pending task. The activity is
 * held weakly, so each method fetches it again and skips the work if it has been collected.
 */
package com.telmevia.brochure.galapagos.folioview.controller;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.telmevia.brochure.galapagos.configuration.SettingsService;
import com.telmevia.brochure.galapagos.library.model.Marketplace;
import com.telmevia.brochure.galapagos.model.Folio;

import java.lang.ref.WeakReference;

import net.jcip.annotations.GuardedBy;

public class HudViewController {
    /**
     * This value is in milliseconds, as passed to postDelayed.
     */
    static final long HUD_TIMEOUT = 3000;

    /**
     * Only the synchronized start and stop methods change this field, so at most one hide task is
     * pending at a time.
     */
    @GuardedBy("this") private Runnable _hudTimerTask = null;
    /**
     * The activity is held weakly so that this controller does not keep a finished activity in
     * memory.
     */
    private final WeakReference<Activity> _activity;
    private final SettingsService _settingsService;

    /**
     * settingsService is not checked for null, but initWithFolio reads it.
     */
    HudViewController(Activity activity, SettingsService settingsService) {
        //------------------------------------------ check arguments
        if (activity == null) throw new NullPointerException("Expected a non-null activity!");
        //-------------------------------------------- initialize
        _activity = new WeakReference<Activity>(activity);
        _settingsService = settingsService;
    }

    public void initWithFolio(Folio folio) {
        Activity activity = this._activity.get();

        if (activity != null) {
            // Android requires window features to be requested before the activity's content is
            // added, so this call must come early in the activity's setup.
            activity.requestWindowFeature(Window.FEATURE_ACTION_BAR);
            ActionBar actionBar = activity.getActionBar();
            // The Up affordance is enabled for every marketplace except SAMSUNG.
            if (_settingsService.getMarketplace() != Marketplace.SAMSUNG) {
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
        
            actionBar.setTitle(folio.getMagazineTitle());
            actionBar.setSubtitle(folio.getFolioNumber());
        }
    }

    public synchronized void startHudTimer() {
        // Any pending task is cancelled first, so a repeated call restarts the full countdown
        // instead of stacking hide tasks.
        this.stopHudTimer();
        this._hudTimerTask = new HudTimerTask(this);
        // This needs a live activity, because getContentView returns null once the activity has
        // been collected.
        this.getContentView().postDelayed(this._hudTimerTask, HUD_TIMEOUT);
    }

    public synchronized void stopHudTimer() {
        // Stopping with no pending task does nothing.
        if (this._hudTimerTask == null) return;
        this.getContentView().removeCallbacks(this._hudTimerTask);
        this._hudTimerTask = null;
    }

    @SuppressLint("InlinedApi")
    public void hideHud() {
        Activity activity = this._activity.get();
        if (activity != null) activity.getActionBar().hide();

        View contentView = this.getContentView();

        if (contentView != null) {
            // System UI flags are only applied on API 16+.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                contentView.setSystemUiVisibility(
                // Hide status bar
                    View.SYSTEM_UI_FLAG_FULLSCREEN
                // Keep the layout stable while system bars change
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                // Lay out content beneath the status bar
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

                if (activity.hasWindowFocus()) activity.getWindow().addFlags(
                // Hide status bar
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }

            // Hiding also cancels the countdown. When HudTimerTask runs, this clears the field
            // that points to it.
            this.stopHudTimer();
        }
    }

    @SuppressLint("InlinedApi")
    public void showHud() {
        Activity activity = this._activity.get();

        if (activity != null) {
            activity.getActionBar().show();
            // Clearing FLAG_FULLSCREEN reverses the window flag that hideHud may have added.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) activity.getWindow().clearFlags(
                // Display status bar
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        View contentView = this.getContentView();

        if (contentView != null) {
            // SYSTEM_UI_FLAG_FULLSCREEN is left out so the status bar shows again. The layout
            // flags stay the same as in hideHud, so the content does not shift.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) contentView.setSystemUiVisibility(
                // Lay out content beneath the status bar
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                // Keep the layout stable while system bars change
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);

            // Each show restarts the countdown, so the HUD hides again after HUD_TIMEOUT.
            this.startHudTimer();
        }
    }

    /**
     * Visibility is judged only by the action bar, and it reports false once the activity is gone.
     */
    public boolean hudIsVisible() {
        Activity activity = this._activity.get();
        return (activity != null) ? activity.getActionBar().isShowing() : false;
    }

    /**
     * android.R.id.content is the root view of the activity's content, and this returns null if
     * the activity has been collected.
     */
    private View getContentView() {
        Activity activity = this._activity.get();
        return (activity == null ? null : activity.findViewById(android.R.id.content));
    }

    /**
     * The task holds the controller strongly, but the controller holds the activity only through
     * the weak reference.
     */
    static final class HudTimerTask implements Runnable {
        private final HudViewController _controller;
        HudTimerTask(HudViewController controller) {
            this._controller = controller;
        }

        @Override
        public void run() {
            // postDelayed runs this on the thread of the content view's handler, which is the main
            // thread for an activity's views.
            _controller.hideHud();
        }
    }
}
