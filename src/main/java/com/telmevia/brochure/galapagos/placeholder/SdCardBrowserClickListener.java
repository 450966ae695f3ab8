/*
 * Opens SdcardBrowserActivity whenever any item of the attached adapter view is clicked; the
 * clicked position and id are ignored. The target is started for a result with request code 0 from
 * the activity given to newInstance. On Android 4.1 and later the launch scales up from the
 * clicked view's bounds.
 */
package com.telmevia.brochure.galapagos.placeholder;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityOptions;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

public final class SdCardBrowserClickListener
implements AdapterView.OnItemClickListener
{
    //////////////////////////////////////////////////////////////////////////////
    // Members
    //

    private Activity _activity = null;

    //////////////////////////////////////////////////////////////////////////////
    // Construction
    //

    private SdCardBrowserClickListener( Activity activity )
    {
        // The activity is used both to build the intent and to start the browser, so it must
        // outlive the listener's use.
        _activity = activity;
    }

    public static SdCardBrowserClickListener newInstance( Activity activity )
    {
        SdCardBrowserClickListener listener = new SdCardBrowserClickListener( activity );

        return listener;
    }

    /////////////////////////////////////////////////////////////////////////////
    // OnItemClickListener
    //

    @SuppressLint("NewApi")
    @Override
    public void onItemClick( AdapterView<?> adapterView, View view, int arg2, long arg3 )
    {
            Intent intent = new Intent( _activity, SdcardBrowserActivity.class );
            
            // makeScaleUpAnimation and the Bundle overload of startActivityForResult exist only
            // from API 16, which is why NewApi lint is suppressed behind this check.
            if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN )
            {
                // Create an ActivityOptions instance
                ActivityOptions activityOptions = ActivityOptions.makeScaleUpAnimation( view, 0, 0, view.getWidth(), view.getHeight() );
                
                // Extract the Bundle
                Bundle bundle = activityOptions.toBundle();
                
                _activity.startActivityForResult( intent, 0, bundle );
            }
            else
            {
                // Older devices start the same request without animation.
                _activity.startActivityForResult( intent, 0 );
            }
    }
}
