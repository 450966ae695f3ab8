package com.telmevia.brochure.galapagos.content.overlays;

import android.content.Context;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.telmevia.brochure.galapagos.MainApplication;
import com.telmevia.brochure.galapagos.content.AssetView;
import com.telmevia.brochure.galapagos.content.CrossfadeView;
import com.telmevia.brochure.galapagos.content.IContent;
import com.telmevia.brochure.galapagos.content.LoadPriority;
import com.telmevia.brochure.galapagos.content.RendererFactory;
import com.telmevia.brochure.galapagos.content.delegates.ContentLifecycleDelegate;
import com.telmevia.brochure.galapagos.content.delegates.IContentLifecycle;
import com.telmevia.brochure.galapagos.foliomodel.Asset;
import com.telmevia.brochure.galapagos.foliomodel.ImagePanOverlay;
import com.telmevia.brochure.galapagos.foliomodel.Overlay;
import com.telmevia.brochure.galapagos.foliomodel.PdfAsset;
import com.telmevia.brochure.galapagos.foliomodel.RasterAsset;
import com.telmevia.brochure.galapagos.folioview.controller.FolioViewUtils;
import com.telmevia.brochure.galapagos.folioview.view.ScrollView2D;
import com.telmevia.brochure.galapagos.model.Article;
import com.telmevia.brochure.galapagos.model.Orientation;
import com.telmevia.brochure.galapagos.utils.factories.ViewFactory;

import javax.inject.Inject;

/**
 * Pannable and zoomable image overlay. The asset sits at full size inside a ScrollView2D. It
 * starts hidden: a single tap shows it, and a double tap or losing focus hides it again.
 */
public class ImagePanOverlayView implements IOverlayView
{
	@Inject
	ViewFactory _viewFactory;

	@Inject
	FolioViewUtils _folioViewUtils;

	@Inject
	RendererFactory _rendererFactory;

	private final Article _article;
	private final ImagePanOverlay _overlay;
	private final IContent _contentView;
	private final ContentLifecycleDelegate _lifecycleDelegate;
	private final ScrollView2D _scrollView;
	private final boolean _scalingEnabled;
	private final int _initialScrollX;
	private final int _initialScrollY;

	public ImagePanOverlayView(Context context, Article article, ImagePanOverlay overlay, Orientation pageOrientation)
	{
		if (context == null || article == null || overlay == null || pageOrientation == null)
		{
			throw new IllegalArgumentException("Context, article, overlay, and orientation must not be null");
		}

		// Injection must run before _rendererFactory, _viewFactory and _folioViewUtils are used
		// below.
		MainApplication.getApplication().getApplicationGraph().inject(this);

		_article = article;
		_overlay = overlay;

		final Asset asset;
		final Rect initialViewport;

        // LANDSCAPE
		if (pageOrientation == Orientation.LANDSCAPE)
		{
			asset = _overlay.landscapeAsset;
			// With no initial viewport given, the whole asset is used.
			initialViewport = _overlay.landscapeInitialViewport == null ?
					new Rect(0, 0, asset.size.width, asset.size.height) : _overlay.landscapeInitialViewport;
		}
        // PORTRAIT
		else if (pageOrientation == Orientation.PORTRAIT)
		{
			asset = _overlay.portraitAsset;
			initialViewport = _overlay.portraitInitialViewport == null ?
					new Rect(0, 0, asset.size.width, asset.size.height) : _overlay.portraitInitialViewport;
		}
		else
		{
			throw new IllegalArgumentException("Unexpected orientation: " + pageOrientation);
		}

		// Content view is an AssetView
		if (asset instanceof RasterAsset)
		{
			_contentView = new AssetView(context, _rendererFactory.rendererForAsset(article, asset), asset,
					LoadPriority.ContentType.OVERLAY);
		}
        // Content view is a CrossfadeView
		else if (asset instanceof PdfAsset)
		{
			// PDF content crossfades between a base render and a viewport render made by the
			// second renderer.
			AssetView baseView = new AssetView(context, _rendererFactory.rendererForAsset(article, asset), asset, LoadPriority.ContentType.OVERLAY);
			AssetView overlayViewportView = new AssetView(context,
					_rendererFactory.rendererForPdfAsset(article, (PdfAsset) asset, true, true), asset,
					LoadPriority.ContentType.OVERLAY_VIEWPORT);

			_contentView = new CrossfadeView(context, LoadPriority.ContentType.OVERLAY, null, baseView, overlayViewportView);
		}
        // Cannot handle other asset types
		else
		{
			throw new IllegalArgumentException("Unhandled asset type " + asset);
		}

        // Create lifecycle delegate
		_lifecycleDelegate = new OverlayLifecycleDelegate(this, null)
		{
			@Override
			public void onInView()
			{
				super.onInView();
				_contentView.getLifecycleDelegate().onInView();
			}

			@Override
			public void onNear(int fromIndex)
			{
				super.onNear(fromIndex);
				_contentView.getLifecycleDelegate().onNear(fromIndex);
			}

			@Override
			public void onFar(int fromIndex)
			{
				super.onFar(fromIndex);
				_contentView.getLifecycleDelegate().onFar(fromIndex);
			}

			@Override
			public void onOutside()
			{
				super.onOutside();
				_contentView.getLifecycleDelegate().onOutside();
			}

			@Override
			public void onExitFar()
			{
				super.onExitFar();
				_contentView.getLifecycleDelegate().onExitFar();
			}

			@Override
			public void onFocus()
			{
				super.onFocus();
			}

			@Override
			public void onUnfocus()
			{
				super.onUnfocus();
				setOverlayEnabled(false);
			}

			@Override
			public boolean isReadyToDisplay()
			{
				return true;
			}
		};

		// Create the ScrollView2D which will be used to display the content
		_scrollView = _viewFactory.createScrollView(context);
		_scrollView.setContentDescription(_overlay.contentDescriptionForAutomation);

        // Scroll scale calculations
		Rect overlayBounds = _folioViewUtils.getCurrentOverlayBounds(_overlay, pageOrientation);
		float overlayWidth = overlayBounds.width();
		float overlayHeight = overlayBounds.height();

		// Asset-to-overlay size ratio per axis. Example: a 2000px-wide asset in a 500px overlay
		// gives xZoom 4.
		float xZoom = (float) asset.size.width / overlayWidth;
		float yZoom = (float) asset.size.height / overlayHeight;

		_scrollView.setDimensionsOfScrollableContent(ScrollView2D.SnappingType.NONE,
				overlayBounds.width(), xZoom, overlayBounds.height(), yZoom);

		// First calculate the minimum scale for the nesting ScrollView2D - we want the scale factor
		// to be either the one which would make the ScrollView2D's content as small as possible
		// (the same size of the screen), or the one which would make the content shown with a scale of 1.0
		float minScaleAtRest = Math.min(Math.max(
				overlayWidth / asset.size.width, overlayHeight / asset.size.height), 1.0f);

		// Now calculate the max scale - either the scale factor from the section of the wrapped
		// content that needs to be expanded to fill the frame, or the scale that will make that
		// section full size
		float maxScale = Math.min(Math.max(Math.max(
				overlayWidth / initialViewport.width(), overlayHeight / initialViewport.height()), minScaleAtRest), 1.0f);

		_scrollView.addView(_contentView.getView(), 0, new RelativeLayout.LayoutParams(
				asset.size.width, asset.size.height));

		// Scaling is only enabled when the minimum scale differs from 1.0
		_scalingEnabled = minScaleAtRest != 1.0f;
		_scrollView.setScalingEnabled(_scalingEnabled);
		_scrollView.setScalingLimits(minScaleAtRest, 1.0f, maxScale, true);
		_scrollView.setDoubletapEnabled(false);

		// The anchor point shifts the start position by its fraction of the overlay size times
		// (maxScale - 1). That shift is zero or negative, since maxScale never exceeds 1.
		_initialScrollX = (int) ((float) initialViewport.left + _overlay.anchorPoint.x * overlayWidth * (maxScale - 1.0f));
		_initialScrollY = (int) ((float) initialViewport.top + _overlay.anchorPoint.y * overlayHeight * (maxScale - 1.0f));

		// Disable the scroll bars
		_scrollView.setVerticalScrollBarEnabled(false);
		_scrollView.setHorizontalScrollBarEnabled(false);

		// Set a gesture listener to dismiss/show the view on single or double taps
		_scrollView.setGestureListener(new ScrollView2D.ScrollView2DGestureListener()
		{
			@Override
			public boolean onSingleTapConfirmed(MotionEvent e)
			{
				boolean ret = false;

				// Is the view currently hidden?
				if (_scrollView.getContentView().getVisibility() == View.INVISIBLE)
				{
					setOverlayEnabled(true);

					ret = true;
				}

				return ret;
			}

			@Override
			public boolean onDoubleTap(MotionEvent e)
			{
				boolean ret = false;

				// Is the view currently showing?
				if (_scrollView.getContentView().getVisibility() == View.VISIBLE)
				{
					setOverlayEnabled(false);

					ret = true;
				}

				return ret;
			}
		});

		// Initialize the overlay to be hidden
		setOverlayEnabled(false);
	}

	/**
	 * Toggle the state of the overlay - show or hide it depending on
	 * the given argument
	 *
	 * @param enabled Whether or not the overlay should be on or off
	 */
	private void setOverlayEnabled(boolean enabled)
	{
		if (enabled)
		{
			// Make the content view visible
			_scrollView.getContentView().setVisibility(View.VISIBLE);

			// Enable scrolling and scaling
			_scrollView.setScrollingEnabled(true);
			_scrollView.setScalingEnabled(_scalingEnabled);
		}
		else
		{
			// Hide the content view
			_scrollView.getContentView().setVisibility(View.INVISIBLE);

			// Disable scrolling and scaling
			_scrollView.setScrollingEnabled(false);
			_scrollView.setScalingEnabled(false);

			// Set the view to be drawn at its initial viewport
			_scrollView.setScaleToDefault();
			_scrollView.finishAnimation();
			_scrollView.scrollToScaledPosition(_initialScrollX, _initialScrollY);
		}
	}

	@Override
	public void postInitialize()
	{
	}

	@Override
	public void resetToInitialState()
	{
	}

	@Override
	public View getView()
	{
		return _scrollView;
	}

	@Override
	public IContentLifecycle getLifecycleDelegate()
	{
		return _lifecycleDelegate;
	}

	@Override
	public boolean setLayerType(int layerType)
	{
		return _contentView.setLayerType(layerType);
	}

	@Override
	public int getMemoryEstimate(IContentLifecycle.LifecycleState assetState)
	{

		return _contentView.getMemoryEstimate(assetState);
	}

	@Override
	public Overlay getData()
	{
		return _overlay;
	}

	@Override
	public Article getArticle()
	{
		return _article;
	}
}
