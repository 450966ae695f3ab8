/*
 * Creates AlertDialog builders bound to the activity that MainApplication reports as current, and
 * logs an error when there is none.
 */
package com.telmevia.brochure.galapagos.utils;

import android.app.Activity;
import android.app.AlertDialog;

import com.telmevia.brochure.galapagos.MainApplication;
import com.telmevia.brochure.galapagos.debug.log.DpsLog;
import com.telmevia.brochure.galapagos.debug.log.DpsLogCategory;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class AlertUtils {

    @Inject
    public AlertUtils() {}

    /**
     * Returns null when no activity is current, so every caller must check the result before
     * building a dialog.
     */
    public AlertDialog.Builder createAlertBuilder() {
        AlertDialog.Builder builder = null;
        Activity currentActivity = MainApplication.getCurrentActivity();
        if (null != currentActivity) {
            builder = new AlertDialog.Builder(MainApplication.getCurrentActivity());
        } else {
            DpsLog.e(DpsLogCategory.ACTIVITY, "Cannot create dialog because the currentActivity is null");
        }
        return builder;
    }
}
