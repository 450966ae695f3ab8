/*
 * Turns the application's activity lifecycle callbacks into eight signals that other code can
 * subscribe to. The constructor registers one private listener with MainApplication and creates
 * one signal per event from SignalFactory. After that, each platform callback is forwarded to its
 * matching signal, carrying the activity alone or an ActivityBundle when a Bundle comes with it.
 */
package com.telmevia.brochure.galapagos.utils;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.telmevia.brochure.galapagos.MainApplication;
import com.telmevia.brochure.galapagos.signal.Signal;
import com.telmevia.brochure.galapagos.signal.SignalFactory;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ActivityLifecycleService {

    /**
     * Pairs an activity with the Bundle delivered alongside it. On creation Android passes a null
     * saved state when the activity has none, so subscribers must handle a null bundle.
     */
    public static class ActivityBundle {

        public final Activity activity;
        public final Bundle bundle;

        public ActivityBundle(Activity activity, Bundle bundle) {
            this.activity = activity;
            this.bundle = bundle;
        }
    }

    @Inject
    public ActivityLifecycleService(MainApplication application, SignalFactory signalFactory) {
        // The listener is an inner instance, so it dispatches through this service's signal
        // fields. It also keeps the service reachable for as long as the application holds the
        // listener.
        application.registerActivityLifecycleCallbacks(new ActivityLifecycleCallbackListener());

        // createSignal is called once per lifecycle event, giving each event its own signal field.
        this._activityCreatedSignal = signalFactory.createSignal();
        this._activityStartedSignal = signalFactory.createSignal();
        this._activityResumedSignal = signalFactory.createSignal();
        this._activityPostResumedSignal = signalFactory.createSignal();
        this._activityPausedSignal = signalFactory.createSignal();
        this._activityStoppedSignal = signalFactory.createSignal();
        this._activitySaveInstanceStateSignal = signalFactory.createSignal();
        this._activityDestroyedSignal = signalFactory.createSignal();
    }

    public Signal<ActivityBundle> getActivityCreatedSignal() {
        return _activityCreatedSignal;
    }
    /**
     * Kept as SignalImpl so the listener can dispatch through it; the getter above hands it out
     * typed only as Signal.
     */
    private final SignalFactory.SignalImpl<ActivityBundle> _activityCreatedSignal;

    public Signal<Activity> getActivityStartedSignal() {
        return _activityStartedSignal;
    }
    private final SignalFactory.SignalImpl<Activity> _activityStartedSignal;

    public Signal<Activity> getActivityResumedSignal() {
        return _activityResumedSignal;
    }
    private final SignalFactory.SignalImpl<Activity> _activityResumedSignal;

    public Signal<Activity> getActivityPostResumedSignal() {
        return _activityPostResumedSignal;
    }
    /**
     * Fed from onActivityResumed, not from a separate platform callback.
     */
    private final SignalFactory.SignalImpl<Activity> _activityPostResumedSignal;

    public Signal<Activity> getActivityPausedSignal() {
        return _activityPausedSignal;
    }
    private final SignalFactory.SignalImpl<Activity> _activityPausedSignal;

    public Signal<Activity> getActivityStoppedSignal() {
        return _activityStoppedSignal;
    }
    private final SignalFactory.SignalImpl<Activity> _activityStoppedSignal;

    public Signal<ActivityBundle> getActivitySaveInstanceStateSignal() {
        return _activitySaveInstanceStateSignal;
    }
    private final SignalFactory.SignalImpl<ActivityBundle> _activitySaveInstanceStateSignal;

    public Signal<Activity> getActivityDestroyedSignal() {
        return _activityDestroyedSignal;
    }
    private final SignalFactory.SignalImpl<Activity> _activityDestroyedSignal;

    private class ActivityLifecycleCallbackListener implements Application.ActivityLifecycleCallbacks {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            ActivityLifecycleService.this._activityCreatedSignal.dispatch(new ActivityBundle(activity, savedInstanceState));
        }

        @Override
        public void onActivityStarted(Activity activity) {
            ActivityLifecycleService.this._activityStartedSignal.dispatch(activity);
        }

        @Override
        public void onActivityResumed(Activity activity) {
            ActivityLifecycleService.this._activityResumedSignal.dispatch(activity);
            // Sent for the same activity once the resumed dispatch call has returned, so listeners
            // here act after the resumed subscribers were called.
            ActivityLifecycleService.this._activityPostResumedSignal.dispatch(activity);
        }

        @Override
        public void onActivityPaused(Activity activity) {
            ActivityLifecycleService.this._activityPausedSignal.dispatch(activity);
        }

        @Override
        public void onActivityStopped(Activity activity) {
            ActivityLifecycleService.this._activityStoppedSignal.dispatch(activity);
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            // outState is the Bundle the activity is saving into, so subscribers can add entries
            // through ActivityBundle.bundle.
            ActivityLifecycleService.this._activitySaveInstanceStateSignal.dispatch(new ActivityBundle(activity, outState));
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            ActivityLifecycleService.this._activityDestroyedSignal.dispatch(activity);
        }
    }
}
