/*
 * Renders a raster asset by decoding the image file at the asset URI's path with the injected
 * BitmapFactory, and hands the task scheduler to the AbstractRenderer base.
 */
package com.telmevia.brochure.galapagos.content;

import com.telmevia.brochure.galapagos.foliomodel.RasterAsset;
import com.telmevia.brochure.galapagos.image.BitmapFactory;
import com.telmevia.brochure.galapagos.image.RefCountedBitmap;
import com.telmevia.brochure.galapagos.utils.concurrent.PrioritizedTaskScheduler;

/**
 * @see AbstractRenderer
 */
public class RasterAssetRenderer extends AbstractRenderer {
	
	private final RasterAsset _asset;
	private final BitmapFactory _bitmapFactory;
	
	public RasterAssetRenderer(RasterAsset asset, PrioritizedTaskScheduler<LoadPriority> taskScheduler, BitmapFactory bitmapFactory) {
		super(taskScheduler);
		_asset = asset;
		_bitmapFactory = bitmapFactory;
	}

	@Override
	public RefCountedBitmap render() { 
		// The result depends only on the URI path; no scaling, viewport or justification state is
		// kept by this renderer.
		return _bitmapFactory.decodeFile(_asset.uri.getPath());
	}

	@Override
	public String toString() {
		return this.getClass().getSimpleName() + ", uri:" + _asset.uri;
	}
}
