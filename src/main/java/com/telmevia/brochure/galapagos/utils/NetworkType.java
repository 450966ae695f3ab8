/*
 * Maps an Android NetworkInfo to one of three coarse categories, whose toString gives the
 * lowercase label passed to each constant.
 */
package com.telmevia.brochure.galapagos.utils;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public enum NetworkType {
	UNKNOWN ("unknown"),
	MOBILE ("mobile"),
	WIFI ("wifi");
	
	private NetworkType(String jsName) {
		_jsName = jsName;
	}

	@Override
	public String toString() {
		return _jsName;
	}
	
	String _jsName;

	/**
	 * A null info and any connection type not listed below give UNKNOWN; WiMAX is grouped with
	 * WIFI.
	 */
	public static NetworkType getNetworkType(NetworkInfo networkInfo) {
		NetworkType networkType = UNKNOWN;
		if (networkInfo == null) {
			networkType = UNKNOWN;
		} else {
			switch (networkInfo.getType()) {
			case ConnectivityManager.TYPE_MOBILE:
			case ConnectivityManager.TYPE_MOBILE_DUN:
			case ConnectivityManager.TYPE_MOBILE_HIPRI:
			case ConnectivityManager.TYPE_MOBILE_MMS:
			case ConnectivityManager.TYPE_MOBILE_SUPL:
				networkType = MOBILE;
				break;
			case ConnectivityManager.TYPE_WIFI:
			case ConnectivityManager.TYPE_WIMAX:
				networkType = WIFI;
				break;
			default:
				networkType = UNKNOWN;
			}
		}

		return networkType;
	}
}
