/*
 * Passes the active network from each connectivity broadcast on to NetworkUtils.
 */
package com.telmevia.brochure.galapagos.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.telmevia.brochure.galapagos.MainApplication;

import javax.inject.Inject;

public class ConnectivityBroadcastReceiver extends BroadcastReceiver {

    /**
     * When Android creates the receiver itself, it uses this public no-argument constructor and no
     * injection takes place, which is why onReceive injects the field first.
     */
    public ConnectivityBroadcastReceiver() {}

    @Override
    public void onReceive(Context context, Intent intent) {
        ((MainApplication) context.getApplicationContext()).getApplicationGraph().inject(this);

        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Android returns null here when no network is active, and that null is passed on
        // unchanged to updateNetworkInfo.
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        _networkUtils.updateNetworkInfo(networkInfo);
    }

    @Inject NetworkUtils _networkUtils;
}
