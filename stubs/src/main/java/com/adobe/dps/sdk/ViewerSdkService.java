/*
 * Stand-in for the viewer SDK service (com.adobe.dps.sdk), which no registry serves. The app only
 * names it and its binder in its injection module; nothing starts or binds it, so it does nothing.
 */
package com.adobe.dps.sdk;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

public class ViewerSdkService extends Service {
	private final SdkBinder _binder = new SdkBinder();

	@Override
	public IBinder onBind(Intent intent) {
		return _binder;
	}

	public class SdkBinder extends Binder {
	}
}
