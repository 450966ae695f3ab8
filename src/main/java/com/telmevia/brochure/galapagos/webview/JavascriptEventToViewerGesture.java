/*
 * Turns mouse events reported by page JavaScript into deferred native touch dispatch. onJSEvent
 * records whether a mousedown called preventDefault, and on mouseup it either replays the cached
 * down and up MotionEvents to the shared gesture detector or drops them. Both flags are reset at
 * every mouseup, so each down/up pair is judged on its own. Replayed events are posted to the main
 * looper, passed to the detector, then recycled. The constructor fills the detector field from the
 * application graph.
 */
package com.telmevia.brochure.galapagos.webview;

import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;

import com.telmevia.brochure.galapagos.MainApplication;
import com.telmevia.brochure.galapagos.content.overlays.MotionEventCache;
import com.telmevia.brochure.galapagos.debug.log.DpsLog;
import com.telmevia.brochure.galapagos.debug.log.DpsLogCategory;
import com.telmevia.brochure.galapagos.folioview.gesture.FolioViewGestureDetector;

import javax.inject.Inject;

/**
 * Translates the JavaScript events into native event, and conditionally sends them to the central gesture detector.
 *
 */
public class JavascriptEventToViewerGesture implements JavascriptEventHandler {
    
    
    @Inject
    FolioViewGestureDetector _centralGestureDetector;
    
    private final MotionEventCache _eventCache;
    /**
     * Checked on mouseup; when false, the cached down event is replayed before the up event.
     */
    private boolean _downEventSent = false;
    /**
     * Latches a preventDefault seen on mousedown until the next mouseup.
     */
    private boolean _jsConsumed = false;
    
    public JavascriptEventToViewerGesture(final MotionEventCache eventCache) {
        super();
        // Fills _centralGestureDetector through the generated adapter, so it is set before the
        // first onJSEvent.
        MainApplication.getApplication().getApplicationGraph().inject(this);
        _eventCache = eventCache;
    }

    /**
     * Called when there is a JavaScript mouse event.
     * 
     * @param type the event type, such as mouseup or mousedown
     * @param preventDefault {@code true} if {@code Javascript preventDefault} has been called, false otherwise
     */
    @Override
    public void onJSEvent(final String type, final int clientX, final int clientY, final boolean preventDefault) {
        if ("mousedown".equals(type) && preventDefault) {
            _jsConsumed = true;
        }
        
        if ("mouseup".equals(type)) { 
            DpsLog.d(DpsLogCategory.JS_BRIDGE, "Handling mouseup so resetting. consumed? %s", preventDefault);
            // Replays only if neither this mouseup nor the earlier mousedown called
            // preventDefault; for example, mousedown with preventDefault followed by mouseup
            // without it still drops both events.
            if (!preventDefault && !_jsConsumed) {
                // The down goes first so the detector sees a complete press-release sequence.
                if (!_downEventSent) {
                    sendTouchEvent(_eventCache.retrieveLatestDownEventForConsumption());
                }
                sendTouchEvent(_eventCache.retrieveLatestUpEventForConsumption());
            }
            
            // Reset whatever the outcome, so the next gesture starts clean.
            _downEventSent = false;
            _jsConsumed = false;
        }
    }

    private void sendTouchEvent(final MotionEvent event) {
        // The cache may have no event to give, so null is silently ignored.
        if (event == null) return;
        // Posting to the main looper runs detector calls on the UI thread, whichever thread
        // onJSEvent was called from.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                DpsLog.d(DpsLogCategory.JS_BRIDGE, "Now sending MotionEvent[%d] w/ action=%d. [%f, %f]", event.hashCode(), event.getAction(), event.getX(), event.getY());
                _centralGestureDetector.onTouchEvent(event);
                // The event is recycled once the detector returns, so nothing may use it
                // afterwards.
                event.recycle();
            }
        });
    }

}
