/*
 * Displays one image overlay's bitmap inside the overlay's bounds for the page orientation and
 * fills the area around it with the overlay's background color. The constructor takes the overlay
 * bounds and the asset's declared size. When scaling is enabled, it derives a fit scale, then
 * pushes all of this to the renderer. onSizeChanged later replaces the window size with the view's
 * real size. Each onDraw first swaps in any bitmap the base class has posted. It then calls
 * updateRects to work out the overlay rectangle and the bitmap's destination rectangle from the
 * screen size, crop box and viewport, and draws.
 */
package com.telmevia.brochure.galapagos.content.overlays;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Region;

import com.telmevia.brochure.galapagos.content.AbstractBitmapView;
import com.telmevia.brochure.galapagos.content.AbstractRenderer;
import com.telmevia.brochure.galapagos.content.LoadPriority;
import com.telmevia.brochure.galapagos.debug.log.DpsLog;
import com.telmevia.brochure.galapagos.debug.log.DpsLogCategory;
import com.telmevia.brochure.galapagos.foliomodel.Asset;
import com.telmevia.brochure.galapagos.foliomodel.Dimension;
import com.telmevia.brochure.galapagos.foliomodel.ImageOverlay;
import com.telmevia.brochure.galapagos.foliomodel.PdfAsset;
import com.telmevia.brochure.galapagos.foliomodel.RasterAsset;
import com.telmevia.brochure.galapagos.foliomodel.ScalingBehavior;
import com.telmevia.brochure.galapagos.image.RefCountedPdfBitmap;
import com.telmevia.brochure.galapagos.model.Article;
import com.telmevia.brochure.galapagos.model.Orientation;
import com.telmevia.brochure.galapagos.utils.PdfUtils;

public class ImageOverlayView extends AbstractBitmapView implements IOverlayView
{
	private final Article _article;
	private final ImageOverlay _overlay;
	/**
	 * Declared content size, kept to compare against the overlay size and the crop box when
	 * snapping edges in updateRects.
	 */
	private final Dimension _assetDimensions;
	private final Dimension _overlayDimensions;
	private Rect _screenRect = new Rect();
	/**
	 * Starts as the declared asset size; updateRects replaces it with a drawn PDF bitmap's crop
	 * box whenever that box is non-empty.
	 */
	private Rect _cropBox = new Rect();
	private Rect _overlayRect = new Rect();
	/**
	 * Rectangles and paint reused for the four margin bands, so no objects are allocated on each
	 * draw.
	 */
	private final ImageOverlayView.Background _background = new ImageOverlayView.Background();

	public ImageOverlayView(Context context, Article article, ImageOverlay data, Asset asset,
							Orientation pageOrientation, AbstractRenderer renderer, LoadPriority.ContentType contentType)
	{
		super(context, asset, renderer, contentType);

		if (article == null)
		{
			throw new IllegalArgumentException("Article is null");
		}

		if (data == null)
		{
			throw new IllegalArgumentException("Overlay is null");
		}

		_article = article;
		_overlay = data;

		if (pageOrientation == Orientation.PORTRAIT)
		{
			_screenRect.set(0, 0, _overlay.portraitBounds.width(), _overlay.portraitBounds.height());
			_overlayDimensions = new Dimension(_overlay.portraitBounds.width(), _overlay.portraitBounds.height());
		}
		else
		{
			_screenRect.set(0, 0, _overlay.landscapeBounds.width(), _overlay.landscapeBounds.height());
			_overlayDimensions = new Dimension(_overlay.landscapeBounds.width(), _overlay.landscapeBounds.height());
		}
		// For raster assets the size comes from the overlay's asset for this orientation, not from
		// _asset; a missing size throws.
		if (_asset instanceof RasterAsset)
		{
			Asset pdfAsset = (pageOrientation == Orientation.PORTRAIT) ? data.portraitAsset
					: data.landscapeAsset;
			if (pdfAsset.size == null)
			{
				throw new IllegalArgumentException("pdfAsset size is null");
			}
			_cropBox.set(0, 0, pdfAsset.size.width, pdfAsset.size.height);
			_assetDimensions = new Dimension(pdfAsset.size.width, pdfAsset.size.height);
		}
		else
		{
			_cropBox.set(0, 0, _asset.size.width, _asset.size.height);
			_assetDimensions = new Dimension(_asset.size.width, _asset.size.height);
		}
		if (_overlay.scalingBehavior != ScalingBehavior.NONE)
		{
			// The smaller of the two ratios keeps the whole asset inside the overlay; e.g. a
			// 400x300 overlay over an 800x400 asset gives min(0.5, 0.75) = 0.5.
			_scalingFactorAdjuster = Math.min((float) _overlayDimensions.width / _assetDimensions.width,
					(float) _overlayDimensions.height / _assetDimensions.height);
		}
		_renderer.setScalingBehavior(_overlay.scalingBehavior);
		_renderer.setContentDeclaredSize(_assetDimensions);
		_renderer.setWindowSize(_overlayDimensions);
		_renderer.setHorizontalJustification(_overlay.horizontalJustification);
		_renderer.setVerticalJustification(_overlay.verticalJustification);
	}

	@Override
	public synchronized void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		// The measured view size replaces the bounds-based screen rect set in the constructor, and
		// the renderer is given the same window size.
		_screenRect.set(0, 0, w, h);
		_renderer.setWindowSize(new Dimension(w, h));

		DpsLog.v(DpsLogCategory.PDF, "ImageOverlayView.onSizeChanged(overlay=%b) _screenRect(%d, %d, %d, %d)",
				true, _screenRect.left, _screenRect.top, _screenRect.right, _screenRect.bottom);
	}

	@Override
	public synchronized void onDraw(Canvas canvas)
	{
		// A bitmap posted by the base class takes over on the next draw, and the reference to the
		// previous canvas bitmap is released before it is dropped.
		if (_postedBitmap != null)
		{
			if (_canvasBitmap != null)
			{
				_canvasBitmap.release();
				_canvasBitmap = null;
			}
			_canvasBitmap = _postedBitmap;
			_postedBitmap = null;
		}

		if (_renderer.isViewportScalable())
		{
			// The bitmap is drawn only if it has a non-empty viewport, the scale has moved off the
			// anchor scale, and the bitmap was rendered at the current scale, so content at a
			// stale scale is never shown.
			if (_canvasBitmap != null && _canvasBitmap.getViewport() != null && !_canvasBitmap.getViewport().isEmpty() &&
					_scalingFactor != _anchorScalingFactor && _canvasBitmap.getScalingFactor() == _scalingFactor)
			{
				updateRects(_canvasBitmap.getViewport());
				canvas.drawBitmap(_canvasBitmap.getBitmap(), null, _canvasBitmapRect, null);
			}
			else
			{
				// Show nothing until a bitmap matching the current viewport and scale is ready.
				canvas.drawColor(0);
			}
		}
		else
		{
			// Positions come from the bitmap's own viewport if a bitmap exists, else from the
			// current viewport; then the margins around the overlay are filled.
			updateRects(_canvasBitmap != null ? _canvasBitmap.getViewport() : _currentViewport);
			paintBackgroundColor(canvas, _overlayRect, _overlay.backgroundColor);

			if (_canvasBitmap != null && _canvasBitmap.getBitmap() != null)
			{
				canvas.drawBitmap(_canvasBitmap.getBitmap(), null, _canvasBitmapRect, null);
			}
			else
			{
				// With no bitmap yet, only the bitmap area gets the PDF background color; the clip
				// leaves the margins painted just before untouched.
				canvas.clipRect(_canvasBitmapRect, Region.Op.INTERSECT);
				canvas.drawColor(_overlay.pdfBackgroundColor);
			}
		}
	}

	private void paintBackgroundColor(Canvas canvas, Rect overlayRect, int backgroundColor)
	{

		// Full-width bands go above and below the overlay, while the side bands span only the
		// overlay's height, so no pixel is painted twice; empty bands, where the overlay touches
		// an edge, are skipped.
		_background.above.set(0, 0, canvas.getWidth(), overlayRect.top);
		_background.bottom.set(0, overlayRect.bottom, canvas.getWidth(), canvas.getHeight());
		_background.left.set(0, overlayRect.top, overlayRect.left, overlayRect.bottom);
		_background.right.set(overlayRect.right, overlayRect.top, canvas.getWidth(), overlayRect.bottom);
		_background.paint.setColor(backgroundColor);

		if (!_background.above.isEmpty())
		{
			canvas.drawRect(_background.above, _background.paint);
		}

		if (!_background.left.isEmpty())
		{
			canvas.drawRect(_background.left, _background.paint);
		}

		if (!_background.right.isEmpty())
		{
			canvas.drawRect(_background.right, _background.paint);
		}

		if (!_background.bottom.isEmpty())
		{
			canvas.drawRect(_background.bottom, _background.paint);
		}
	}

	/**
	 * Recomputes _overlayRect and _canvasBitmapRect before each draw from the screen size, crop
	 * box, scale, justification and viewport.
	 */
	private void updateRects(Rect currentViewport)
	{
		Rect cropBox = null;

		if (_canvasBitmap instanceof RefCountedPdfBitmap && _canvasBitmap.getBitmap() != null)
		{
			cropBox = ((RefCountedPdfBitmap) _canvasBitmap).getCropBox();
		}

		if (cropBox != null && !cropBox.isEmpty())
		{
			_cropBox.set(cropBox);
		}

		_overlayRect.set(PdfUtils.calculateOverlayRect(new Dimension(_screenRect.width(), _screenRect.height()),
				new Dimension(_cropBox.width(), _cropBox.height()), _overlay.scalingBehavior, _scalingFactor,
				_overlay.verticalJustification, _overlay.horizontalJustification));

		int drawRectLeft = _overlayRect.left;
		int drawRectTop = _overlayRect.top;

		// The viewport can only push the drawing origin right or down, never left of or above the
		// overlay rect.
		if (currentViewport != null && !currentViewport.isEmpty())
		{
			drawRectLeft = Math.max(drawRectLeft, currentViewport.left);
			drawRectTop = Math.max(drawRectTop, currentViewport.top);
		}

		// A PDF bitmap in the non-foreground view is placed at its own pixel size; in every other
		// case the bitmap is stretched to the overlay rect's size.
		if (_asset instanceof PdfAsset && !_isPdfForegroundView && _canvasBitmap != null &&
				_canvasBitmap.getBitmap() != null)
		{
			_canvasBitmapRect.set(drawRectLeft, drawRectTop,
					_canvasBitmap.getBitmap().getWidth() + drawRectLeft,
					_canvasBitmap.getBitmap().getHeight() + drawRectTop);
		}
		else
		{
			_canvasBitmapRect.set(drawRectLeft, drawRectTop,
					_overlayRect.width() + drawRectLeft, _overlayRect.height() + drawRectTop);
		}

		// When an isomorphic overlay matches its asset size and the crop box is within 2 pixels of
		// it, edges within 2 pixels of the screen edges snap onto them. For example, a right edge
		// at 598 on a 600-wide screen becomes 600, and the overlay rect is set to match.
		if (_overlay.scalingBehavior == ScalingBehavior.ISOMORPHIC &&
				_overlayDimensions.equals(_assetDimensions) &&
				Math.abs(_assetDimensions.width - _cropBox.width()) < 3 &&
				Math.abs(_assetDimensions.height - _cropBox.height()) < 3)
		{
			_canvasBitmapRect.left = Math.abs(_canvasBitmapRect.left - _screenRect.left) < 3 ?
					_screenRect.left : _canvasBitmapRect.left;
			_canvasBitmapRect.top = Math.abs(_canvasBitmapRect.top - _screenRect.top) < 3 ?
					_screenRect.top : _canvasBitmapRect.top;
			_canvasBitmapRect.right = Math.abs(_canvasBitmapRect.right - _screenRect.right) < 3 ?
					_screenRect.right : _canvasBitmapRect.right;
			_canvasBitmapRect.bottom = Math.abs(_canvasBitmapRect.bottom - _screenRect.bottom) < 3 ?
					_screenRect.bottom : _canvasBitmapRect.bottom;

			_overlayRect.set(_canvasBitmapRect);
		}
	}

    @Override
    public ImageOverlay getData()
    {
        return _overlay;
    }

    @Override
    public Article getArticle()
    {
        return _article;
    }

	@Override
	public void postInitialize()
	{
	}

	@Override
	public void resetToInitialState()
	{
	}

	private class Background
	{
		public final Rect above = new Rect();
		public final Rect bottom = new Rect();
		public final Rect left = new Rect();
		public final Rect right = new Rect();
		public final Paint paint = new Paint();
	}
}
