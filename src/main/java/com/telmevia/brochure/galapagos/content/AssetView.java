package com.telmevia.brochure.galapagos.content;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;

import com.telmevia.brochure.galapagos.debug.log.DpsLog;
import com.telmevia.brochure.galapagos.debug.log.DpsLogCategory;
import com.telmevia.brochure.galapagos.foliomodel.Asset;

/**
 * Contains the logic to draw bitmapped content, potentially with upsampling following the "viewport" algorithm.
 *
 */
public class AssetView extends AbstractBitmapView {

	public AssetView(final Context context, final AbstractRenderer renderer, final Asset asset, final LoadPriority.ContentType contentType) {
		super(context, asset, renderer, contentType);
	}

	@Override 
	public synchronized void onDraw(final Canvas canvas)
	{
        // Handle incoming bitmap
        
        if (_postedBitmap != null)
        {
            // The previously shown bitmap is released before being replaced, so each posted bitmap
            // is released exactly once, when a newer one arrives.
            if (_canvasBitmap != null)
            {
                 _canvasBitmap.release();
                 _canvasBitmap = null;
            }
            
            _canvasBitmap = _postedBitmap;
            // Clearing the posted slot marks the handoff done; a later draw without a new post
            // keeps showing the current bitmap.
            _postedBitmap = null;
        }
        
        //Draw
        if (_canvasBitmap == null || _canvasBitmap.getBitmap() == null)
        {
        	// With nothing to draw, the canvas is cleared rather than keeping stale pixels.
        	canvas.drawColor(Color.TRANSPARENT);
        	DpsLog.v(DpsLogCategory.FOLIO_VIEW, "AssetView.onDraw() - null bitmap, clearing canvas - asset: %s", _asset.uri);
        }
        else
        {
        	if (_renderer.isViewportScalable() && _canvasBitmap.getViewport() != null)
        	{
        	    //
        	    // If the current scaling factor does not match the scaling factor of the canvasBitmap,
        	    // the content has been rescaled since the bitmap was rendered.
        	    // In that case the canvasBitmap is stale, so we don't want to use it.
        	    // We clear out the viewport content and wait for a new canvasBitmap to come in.
        	    //
        	    // This prevents an (older)viewport bitmap from being drawn on top of a (newer)full page bitmap,
        	    // and it also prevents an (older)full page bitmap from being drawn on top of a (newer)viewport bitmap.
        	    
        		if (_canvasBitmap.getScalingFactor() == _scalingFactor)
        		{
					// A null source rect draws the whole bitmap, scaled into the viewport
					// rectangle recorded with it.
					canvas.drawBitmap(_canvasBitmap.getBitmap(), null, _canvasBitmap.getViewport(), null);
					DpsLog.v(DpsLogCategory.FOLIO_VIEW, "AssetView.onDraw() - viewport: %s - asset: %s", _canvasBitmap.getViewport(),
							_asset.uri);
        		}
        		else
        		{
        			// A bitmap rendered at an older scaling factor is dropped from view until a
        			// matching one is posted.
        			canvas.drawColor(Color.TRANSPARENT);
        			DpsLog.v(DpsLogCategory.FOLIO_VIEW, "AssetView.onDraw() - scaling factor mismatch, clearing viewport canvas - asset: %s",
        					_asset.uri);
        		}
        	}
        	else
        	{
				// Stretch the whole bitmap over the view's bounds
				final int dw = getWidth();
				final int dh = getHeight();

				// The shared rect is reused on every draw to avoid allocating during onDraw.
				_canvasBitmapRect.set(0, 0, dw, dh);
				canvas.drawBitmap(_canvasBitmap.getBitmap(), null, _canvasBitmapRect, null);
				DpsLog.v(DpsLogCategory.FOLIO_VIEW, "AssetView.onDraw() - draw to view dimensions: %s - asset: %s", _canvasBitmapRect,
						_asset.uri);
        	}

        }
	}
}
