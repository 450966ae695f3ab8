/*
 * Turns folio overlay model objects into displayable IContent views. contentForOverlay checks the
 * overlay's runtime type through an instanceof chain, then either builds the matching view
 * directly with the injected services it needs or hands off to a private helper. Image overlays
 * become an AssetView for raster assets, or a CrossfadeView of thumbnail, full and viewport views
 * for PDF assets. Hyperlink overlays are rewritten into a ButtonOverlay with a click binding. The
 * factory passes itself to MultiStateOverlayView and StateView so nested states can build their
 * content through it, and every method assumes field injection has already finished.
 */
package com.telmevia.brochure.galapagos.content.overlays;

import android.content.Context;
import android.graphics.Rect;

import com.telmevia.brochure.galapagos.analytics.overlays.OverlayTracker;
import com.telmevia.brochure.galapagos.content.AssetView;
import com.telmevia.brochure.galapagos.content.CrossfadeView;
import com.telmevia.brochure.galapagos.content.IContent;
import com.telmevia.brochure.galapagos.content.LoadPriority;
import com.telmevia.brochure.galapagos.content.MediaPlaybackManager;
import com.telmevia.brochure.galapagos.content.RendererFactory;
import com.telmevia.brochure.galapagos.content.overlays.binding.OverlayBindingActionService;
import com.telmevia.brochure.galapagos.content.overlays.web.WebOverlayView;
import com.telmevia.brochure.galapagos.foliomodel.Asset;
import com.telmevia.brochure.galapagos.foliomodel.AudioOverlay;
import com.telmevia.brochure.galapagos.foliomodel.ButtonOverlay;
import com.telmevia.brochure.galapagos.foliomodel.Dimension;
import com.telmevia.brochure.galapagos.foliomodel.HyperlinkOverlay;
import com.telmevia.brochure.galapagos.foliomodel.ImageOverlay;
import com.telmevia.brochure.galapagos.foliomodel.ImagePanOverlay;
import com.telmevia.brochure.galapagos.foliomodel.ImageSequenceOverlay;
import com.telmevia.brochure.galapagos.foliomodel.MultiStateOverlay;
import com.telmevia.brochure.galapagos.foliomodel.OnEventOverlayBinding;
import com.telmevia.brochure.galapagos.foliomodel.OpenLinkAction;
import com.telmevia.brochure.galapagos.foliomodel.Overlay;
import com.telmevia.brochure.galapagos.foliomodel.PdfAsset;
import com.telmevia.brochure.galapagos.foliomodel.RasterAsset;
import com.telmevia.brochure.galapagos.foliomodel.ScrollableFrameOverlay;
import com.telmevia.brochure.galapagos.foliomodel.VideoOverlay;
import com.telmevia.brochure.galapagos.foliomodel.WebviewOverlay;
import com.telmevia.brochure.galapagos.folioview.controller.FolioViewUtils;
import com.telmevia.brochure.galapagos.folioview.model.FolioViewModel;
import com.telmevia.brochure.galapagos.folioview.model.VideoOverlayViewModel;
import com.telmevia.brochure.galapagos.image.BitmapFactory;
import com.telmevia.brochure.galapagos.instantviewing.InstantViewingUtils;
import com.telmevia.brochure.galapagos.model.Article;
import com.telmevia.brochure.galapagos.model.Orientation;
import com.telmevia.brochure.galapagos.pdf.PdfManager;
import com.telmevia.brochure.galapagos.signal.SignalFactory;
import com.telmevia.brochure.galapagos.utils.ActivityLifecycleService;
import com.telmevia.brochure.galapagos.utils.BitmapUtils;
import com.telmevia.brochure.galapagos.utils.MediaUtils;
import com.telmevia.brochure.galapagos.utils.concurrent.BackgroundExecutor;
import com.telmevia.brochure.galapagos.utils.concurrent.ThreadUtils;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * A single instance is shared within the injection scope, so these methods must not keep
 * per-overlay state in fields.
 */
@Singleton
public class OverlayFactory
{
  @Inject
  BackgroundExecutor _executor;

  @Inject
  ThreadUtils _threadUtils;

  @Inject
  BitmapUtils _bitmapUtils;

  @Inject
  BitmapFactory _bitmapFactory;

  @Inject
  MediaUtils _mediaUtils;

  @Inject
  FolioViewUtils _folioViewUtils;

  @Inject
  InstantViewingUtils _instantViewingUtils;

  @Inject
  RendererFactory _rendererFactory;

  @Inject
  PdfManager _pdfManager;

  @Inject
  SignalFactory _signalFactory;

  @Inject
  ActivityLifecycleService _activityLifecycleService;

  @Inject
  OverlayBindingActionService _bindingService;

  @Inject
  FolioViewModel _folioViewModel;

  @Inject
  MediaPlaybackManager _mediaManager;

  /**
   * The first matching instanceof branch wins, so a model type that extends another listed type
   * must be checked before it. A null overlay, or any type not listed, matches nothing and makes
   * this return null.
   */
  public IContent contentForOverlay(Context context, Article article, Overlay overlay, IOverlayDataStore dataStore,
                                    Orientation orientation)
  {
    IContent content = null;

    if(overlay instanceof ImageOverlay)
    {
      content = contentForImageOverlay(context, article, (ImageOverlay)overlay, orientation);
    }
    else if(overlay instanceof HyperlinkOverlay)
    {
      content = contentForHyperlinkOverlay(context, article, (HyperlinkOverlay)overlay, dataStore, orientation);
    }
    else if(overlay instanceof MultiStateOverlay)
    {
      content = contentForContainerOverlay(context, article, (MultiStateOverlay)overlay, dataStore, orientation);
    }
    else if(overlay instanceof ButtonOverlay)
    {
      content = contentForButtonOverlay(context, article, (ButtonOverlay)overlay, dataStore, orientation);
    }
    else if(overlay instanceof WebviewOverlay)
    {
      content = new WebOverlayView(context, article, (WebviewOverlay)overlay, dataStore, _activityLifecycleService);
    }
    else if(overlay instanceof VideoOverlay)
    {
      // Video content is built from the folio view model's object for this overlay and article
      // rather than from the raw overlay. The cast throws ClassCastException if getOverlay returns
      // any other type.
      VideoOverlayViewModel videoOverlay = (VideoOverlayViewModel)_folioViewModel.getOverlay(overlay, article);
      content = new VideoOverlayView(context, article, videoOverlay, orientation, _bindingService, _activityLifecycleService);
    }
    else if(overlay instanceof ScrollableFrameOverlay)
    {
      content = new ScrollableFrameOverlayView(context, article, (ScrollableFrameOverlay)overlay, orientation);
    }
    else if(overlay instanceof ImageSequenceOverlay)
    {
      content = new ImageSequenceOverlayView(article, (ImageSequenceOverlay)overlay, context, orientation,
                                             _bitmapUtils, _activityLifecycleService);
    }
    else if(overlay instanceof ImagePanOverlay)
    {
      content = new ImagePanOverlayView(context, article, (ImagePanOverlay)overlay, orientation);
    }
    else if(overlay instanceof AudioOverlay)
    {
      content = new AudioOverlayView(context, article, (AudioOverlay)overlay, orientation, _bindingService, _executor,
                                     _activityLifecycleService, _threadUtils, _mediaUtils,_mediaManager,
                                     _instantViewingUtils, _bitmapFactory, _bitmapUtils);
    }

    return content;
  }

  /**
   * Any orientation other than PORTRAIT takes the landscape asset and thumbnail. Returns null when
   * the chosen asset is neither a RasterAsset nor a PdfAsset, including when it is null.
   */
  private IContent contentForImageOverlay(Context context, Article article, ImageOverlay overlay, Orientation orientation)
  {
    AssetView assetView = null;
    CrossfadeView crossfadeView = null;
    // Despite the name, this holds the landscape asset when the orientation is not PORTRAIT.
    Asset portraitAsset = null;
    Asset portraitPdfThumb = null;
    if(orientation == Orientation.PORTRAIT)
    {
      portraitAsset = overlay.portraitAsset;
      portraitPdfThumb = overlay.portraitPdfThumbnail;
    }
    else
    {
      portraitAsset = overlay.landscapeAsset;
      portraitPdfThumb = overlay.landscapePdfThumbnail;
    }

    if(portraitAsset instanceof RasterAsset)
    {
      assetView = new AssetView(context, _rendererFactory.rendererForAsset(article, portraitAsset), portraitAsset,
                                LoadPriority.ContentType.OVERLAY);
      
      if (overlay.contentDescriptionForAutomation != null)
      {
        assetView.setContentDescription(overlay.contentDescriptionForAutomation);
      }
    }
    else if(portraitAsset instanceof PdfAsset)
    {
      ImageOverlayView thumb = null;
      // The thumbnail is optional, so when no PDF thumbnail exists the CrossfadeView receives null
      // in its thumbnail slot.
      if(portraitPdfThumb != null)
      {
        thumb = new ImageOverlayView(context, article, overlay, portraitPdfThumb, orientation,
                                     _rendererFactory.rendererForAsset(article, portraitPdfThumb),
                                     LoadPriority.ContentType.OVERLAY_BACKGROUND);
      }

      // The full and viewport views wrap the same PDF asset. Their renderers differ only in the
      // last flag (false here, true for the viewport), and the two views load with different
      // priorities: OVERLAY versus OVERLAY_VIEWPORT.
      ImageOverlayView full = new ImageOverlayView(context, article, overlay, portraitAsset, orientation,
                                            _rendererFactory.rendererForPdfAsset(article, (PdfAsset)portraitAsset, true,
                                                                                 false),
                                            LoadPriority.ContentType.OVERLAY);

      ImageOverlayView viewport = new ImageOverlayView(context, article, overlay, portraitAsset, orientation,
                                                _rendererFactory.rendererForPdfAsset(article, (PdfAsset)portraitAsset,
                                                                                     true, true),
                                                LoadPriority.ContentType.OVERLAY_VIEWPORT);

      crossfadeView = new CrossfadeView(context, LoadPriority.ContentType.OVERLAY, thumb, full, viewport);
      
      if (overlay.contentDescriptionForAutomation != null)
      {
        crossfadeView.setContentDescription(overlay.contentDescriptionForAutomation);
      }
    }

    // At most one of the two views is ever set, since the raster and PDF branches are exclusive.
    if(crossfadeView != null)
    {
      return crossfadeView;
    }
    else if(assetView != null)
    {
      return assetView;
    }

    return null;
  }

  private ButtonOverlayView contentForHyperlinkOverlay(Context context, Article article, HyperlinkOverlay overlay,
                                                       IOverlayDataStore dataStore, Orientation orientation)
  {
    // The synthetic button keeps the hyperlink's id, bounds and automation description. Its only
    // behaviour is the click binding, which opens overlay.uri with the hyperlink's
    // navigation-confirmation setting.
    ButtonOverlay buttonOverlay = new ButtonOverlay(overlay.id);
    buttonOverlay.portraitBounds = overlay.portraitBounds;
    buttonOverlay.landscapeBounds = overlay.landscapeBounds;
    buttonOverlay.contentDescriptionForAutomation = overlay.contentDescriptionForAutomation;

    OnEventOverlayBinding binding = new OnEventOverlayBinding(OnEventOverlayBinding.Type.CLICK);
    binding.action = new OpenLinkAction(overlay.uri, overlay.requestNavigationConfirmation);
    buttonOverlay.bindings.add(binding);

    Rect bounds = null;
    if(orientation == Orientation.PORTRAIT)
    {
      bounds = overlay.portraitBounds;
    }
    else
    {
      bounds = overlay.landscapeBounds;
    }

    // Both state images are sized from the bounds for the current orientation, and the same asset
    // is reused for portrait and landscape. For example, 200x50 landscape bounds produce
    // Dimension(200, 50) for each state.
    if(overlay.upStateAssetUri != null)
    {
      buttonOverlay.portraitNormalAsset = buttonOverlay.landscapeNormalAsset =
          new RasterAsset(overlay.upStateAssetUri, new Dimension(bounds.width(), bounds.height()));
    }

    if(overlay.downStateAssetUri != null)
    {
      buttonOverlay.portraitDownAsset = buttonOverlay.landscapeDownAsset =
          new RasterAsset(overlay.downStateAssetUri, new Dimension(bounds.width(), bounds.height()));
    }

    // The hyperlink is then rendered exactly like an authored button, through the same path
    // contentForOverlay uses for ButtonOverlay.
    ButtonOverlayView view = contentForButtonOverlay(context, article, buttonOverlay, dataStore, orientation);

    // Hyperlinks don't keep tracking metrics of their own
    OverlayTracker tracker = view.getTracker();
    tracker.setOwnTrackingEnabled(false);

    return view;
  }

  private ButtonOverlayView contentForButtonOverlay(Context context, Article article, ButtonOverlay overlay,
                                                    IOverlayDataStore dataStore, Orientation orientation)
  {
    // Each button view receives its own references to the shared injected services.
    return new ButtonOverlayView(article, overlay, dataStore, context, orientation, _bindingService, _rendererFactory,
                                 _signalFactory, _threadUtils, _bitmapUtils);
  }

  private MultiStateOverlayView contentForContainerOverlay(Context context, Article article, MultiStateOverlay overlay,
                                                           IOverlayDataStore dataStore, Orientation orientation)
  {
    // Passing this lets the multi-state view build each state through createStateView. A new
    // PlaySlideshowTaskFactory is created for every view rather than shared.
    return new MultiStateOverlayView(article, overlay, dataStore, context, orientation, this, _activityLifecycleService,
                                     new MultiStateOverlayView.PlaySlideshowTaskFactory(), _signalFactory, _threadUtils,
                                     _bindingService);
  }

  StateView createStateView(Context context, Article article, MultiStateOverlay.State overlay,
                            IOverlayDataStore dataStore, Orientation orientation, OverlayTracker tracker)
  {
    // Package-private so code in this package can create state views. The tracker is supplied by
    // the caller rather than created here.
    return new StateView(context, article, overlay, dataStore, orientation, this, _folioViewUtils, _threadUtils,
                         tracker);
  }
}
