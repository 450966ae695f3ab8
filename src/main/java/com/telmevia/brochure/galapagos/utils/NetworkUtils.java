/*
 * Tracks the device's active network and tells listeners when it changes. Each resumed activity
 * registers a connectivity receiver and triggers a fresh read, and each paused one unregisters it,
 * so monitoring follows whichever activity is in the foreground. Every read goes through the
 * synchronized updateNetworkInfo(NetworkInfo), which stores the latest info and connected flag and
 * dispatches the change signal only on a transition; isOnline and getNetworkInfo read that stored
 * state under the same lock.
 */
package com.telmevia.brochure.galapagos.utils;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

import com.telmevia.brochure.galapagos.MainApplication;
import com.telmevia.brochure.galapagos.signal.Signal;
import com.telmevia.brochure.galapagos.signal.SignalFactory;
import com.google.common.base.Objects;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class NetworkUtils {
    
    @Inject
    public NetworkUtils(SignalFactory signalFactory, ConnectivityManager connectivityManager, Application app)
    {
        // The callbacks stay registered for the application's lifetime; only pause and resume act,
        // and they must stay paired because unregisterReceiver throws if the receiver is not
        // registered with that context.
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks(){

			@Override
			public void onActivityCreated(Activity activity, Bundle bundle) {
				
				
			}

			@Override
			public void onActivityDestroyed(Activity activity) {
				
				
			}

			@Override
			public void onActivityPaused(Activity activity) {
				NetworkUtils.this.stopMonitoringNetworkState(activity);
			}

			@Override
			public void onActivityResumed(Activity activity) {
				NetworkUtils.this.monitorNetworkState(activity);
				
			}

			@Override
			public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
				
				
			}

			@Override
			public void onActivityStarted(Activity activity) {
				
				
			}

			@Override
			public void onActivityStopped(Activity activity) {
				
				
			}});
        
        _networkChangedSignal = signalFactory.createSignal();
    }
    
    public void monitorNetworkState(Context context)
    {
        // Reading right after registering makes the state current on resume without waiting for
        // the next broadcast.
        context.registerReceiver(_receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        updateNetworkInfo();
    }

    public void stopMonitoringNetworkState(Context context)
    {
    	context.unregisterReceiver(_receiver);
    }
    
    public void updateNetworkInfo()
    {
        ConnectivityManager connectivityManager = (ConnectivityManager)MainApplication.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);

        // With no active network this passes null, which is stored and treated as offline.
        updateNetworkInfo(connectivityManager.getActiveNetworkInfo());
    }
    
    synchronized void updateNetworkInfo(NetworkInfo info)
    {
        boolean isTransition = false;
        // Example: the stored info is null and a connected Wi-Fi info arrives, so the two differ,
        // the info is stored, the flag becomes true and listeners get the new info; null followed
        // by null dispatches nothing.
        if (!areNetworkInfosEqual(_networkInfo, info))
        {
            _networkInfo = info;
            _isConnected = ((_networkInfo != null) && (_networkInfo.isConnected()));
            isTransition = true;
        }
        else
        {
            // Needed because areNetworkInfosEqual returns true for the same object even if its
            // state changed after it was stored, so the connected flag is rechecked against it
            // here.
            if ((_networkInfo != null) && (_networkInfo.isConnected() != _isConnected))
            {
                // The info is unchanged but its connected state disagrees with the stored one
                _isConnected = _networkInfo.isConnected();
                isTransition = true;
            }
        }
        
        if (isTransition)
        {
            _networkChangedSignal.dispatch(_networkInfo);
        }
    }

    public synchronized boolean isOnline()
    {
        return _isConnected;
    }
    
    public synchronized NetworkInfo getNetworkInfo()
    {
        return _networkInfo;
    }
    
    public Signal<NetworkInfo> getNetworkChangedSignal()
    {
        return _networkChangedSignal;
    }
    
    boolean areNetworkInfosEqual(NetworkInfo info0, NetworkInfo info1)
    {
        if (info0 == info1) { return true; }
        if ((info0 == null) || (info1 == null)) { return false; }
        
        return (Objects.equal(info0.getType(), info1.getType()) &&
                Objects.equal(info0.getSubtype(), info1.getSubtype()) &&
                Objects.equal(info0.getState(), info1.getState()) &&
                Objects.equal(info0.getDetailedState(), info1.getDetailedState()) &&
                Objects.equal(info0.isAvailable(), info1.isAvailable()) &&
                Objects.equal(info0.isFailover(), info1.isFailover()) &&
                Objects.equal(info0.isRoaming(), info1.isRoaming()) &&
                Objects.equal(info0.getExtraInfo(), info1.getExtraInfo()) &&
                Objects.equal(info0.getReason(), info1.getReason()));
    }
    
    private boolean _isConnected = false;
    private NetworkInfo _networkInfo = null;
    private final SignalFactory.SignalImpl<NetworkInfo> _networkChangedSignal;
    private ConnectivityBroadcastReceiver _receiver = new ConnectivityBroadcastReceiver();
    
}
