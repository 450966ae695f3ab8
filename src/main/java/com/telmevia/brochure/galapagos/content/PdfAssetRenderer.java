package com.telmevia.brochure.galapagos.content;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.adobe.reader.IPdfDocumentAdviseSink;
import com.adobe.reader.PdfDocument;
import com.telmevia.brochure.galapagos.debug.log.DpsLog;
import com.telmevia.brochure.galapagos.debug.log.DpsLogCategory;
import com.telmevia.brochure.galapagos.foliomodel.Dimension;
import com.telmevia.brochure.galapagos.foliomodel.HorizontalJustification;
import com.telmevia.brochure.galapagos.foliomodel.PdfAsset;
import com.telmevia.brochure.galapagos.foliomodel.ScalingBehavior;
import com.telmevia.brochure.galapagos.foliomodel.VerticalJustification;
import com.telmevia.brochure.galapagos.folioview.controller.FolioViewUtils;
import com.telmevia.brochure.galapagos.image.BitmapFactory;
import com.telmevia.brochure.galapagos.image.RefCountedBitmap;
import com.telmevia.brochure.galapagos.image.RefCountedPdfBitmap;
import com.telmevia.brochure.galapagos.model.Article;
import com.telmevia.brochure.galapagos.pdf.PdfManager;
import com.telmevia.brochure.galapagos.pdf.PdfPageBitmapRequest;
import com.telmevia.brochure.galapagos.pdf.PdfPageBitmapResponse;
import com.telmevia.brochure.galapagos.utils.FileUtils;
import com.telmevia.brochure.galapagos.utils.PdfUtils;
import com.telmevia.brochure.galapagos.utils.concurrent.PrioritizedTaskScheduler;
import com.telmevia.brochure.galapagos.utils.concurrent.ThreadUtils;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

/**
 * @see AbstractRenderer
 */

public class PdfAssetRenderer extends AbstractRenderer {

	private boolean _isOverlay = false;
	private boolean _isViewportScalable = false;
	private float _scalingFactor = 1f;
	private float _anchorScalingFactor = 1f;
	private final float _maxAnchorScalingFactor;
	private Rect _prevViewportRect = new Rect();
	private Rect _viewportRect = new Rect();

	private final PdfAsset _asset;
	private Dimension _contentDeclaredSize = null;
	private Dimension _windowSize = null;
	private HorizontalJustification _horizontalJustification = HorizontalJustification.LEFT;
	private VerticalJustification _verticalJustification = VerticalJustification.TOP;
	private ScalingBehavior _scalingBehavior = null;
	private static final int WAIT_TIMEOUT = 15000;

	private PdfManager _pdfManager;
	private PdfDocumentAdviseSink _sink = null;
	private PdfDocument	_pdfDoc		= null;

	ThreadUtils _threadUtils;
	BitmapFactory _bitmapFactory;
	final FileUtils _fileUtils;

	public PdfAssetRenderer(Article article, PdfAsset asset,
							PrioritizedTaskScheduler<LoadPriority> taskScheduler, PdfManager pdfManager,
							boolean applyViewportScaling, FolioViewUtils folioViewUtils,
							ThreadUtils threadUtils, BitmapFactory bitmapFactory,
							FileUtils fileUtils) {
		super(taskScheduler);
		if (article == null || article.getFolio() == null) {
			throw new IllegalArgumentException("Article/Folio is NULL.");
		}
		_isViewportScalable = applyViewportScaling;
		_asset = asset;
		_pdfManager = pdfManager;
		_threadUtils = threadUtils;
		_bitmapFactory = bitmapFactory;
		_fileUtils = fileUtils;
		_maxAnchorScalingFactor = PdfUtils.calculateMaxAnchorScalingFactor(asset);
	}
	
	@SuppressWarnings("resource")
	@Override
	public RefCountedBitmap render() throws InterruptedException, ExecutionException {

		// Rendering waits up to 15 seconds for the library, so calling it on the main thread is
		// refused.
		if (_threadUtils.isMainThread()) {
			throw new IllegalStateException("Should never render a PDF on the main thread!");
		}

		// sanity check: a non-scalable renderer must keep the same viewport between renders
		if (!_prevViewportRect.isEmpty() && !_prevViewportRect.equals(_viewportRect) && !_isViewportScalable) {
			throw new IllegalStateException("Should not render with a diff viewport on a non-Scalable render.");
		}
		_prevViewportRect.set(_viewportRect);

		final String filePath = _fileUtils.normalizeUnicodeInFilePath(_asset.uri.getPath());
		// The asset's page index is 1-based and the library's is 0-based; a value of 0 or below is
		// clamped to page 0, so pageIndex 3 requests page 2.
		int pageIndex  = Math.max(_asset.pageIndex - 1, 0);
		PdfPageBitmapRequest req  = new PdfPageBitmapRequest();
		req.filePath = filePath;
		req.pageNum = pageIndex;
		req.zoomLevel = _scalingFactor;
		req.anchorZoomLevel = _anchorScalingFactor;
		req.scalingBehavior = _scalingBehavior;
		req.srcRect = calculateSrcRect();
		req.declaredSize = _contentDeclaredSize;
		req.viewportRect = _viewportRect;
		req.windowSize = _windowSize;
		req.horizontalJustification = _horizontalJustification;
		req.verticalJustification = _verticalJustification;
		req.isOverlay = _isOverlay;

		RefCountedPdfBitmap refPdfBitmap = null;
		PdfPageBitmapResponse rsp = getPageBitmap(req);
		if (rsp != null) {
			// status 7: out of memory, 5/6: timed out or cancelled, 0: bitmap ready
			if (rsp.status == 7) {
				throw new OutOfMemoryError("getPageBitmap failed due to out of memory");
			} else if (rsp.status == 6 ||
					rsp.status == 5) {
				throw new CancellationException("getPageBitmap is canceled.");
			} else if (rsp.status != 0 || rsp.refPdfBitmap == null) {
				throw new IllegalStateException("getPageBitmap failed");
			}

			if (rsp.refPdfBitmap != null) {
				rsp.refPdfBitmap.setViewport(req.srcRect);
				rsp.refPdfBitmap.setScalingFactor(_scalingFactor);
				rsp.refPdfBitmap.setCropBox(rsp.cropBox);
				refPdfBitmap = rsp.refPdfBitmap;
            }
		}
		// This is null only when getPageBitmap returns null, which its shown code never does.
		return refPdfBitmap;
	}
	
	// synchronous API to rendering a pdf page
	private PdfPageBitmapResponse getPageBitmap(PdfPageBitmapRequest req) {
		if (_pdfDoc == null) {
			_pdfDoc = _pdfManager.getPdfLibrary().newPdfDocument(req.filePath);
			if (_pdfDoc == null) {
				throw new IllegalArgumentException("Failed to create PdfDocument.");
			}
		}

		final Object responseReadySignal = new Object();
		_sink	= new PdfDocumentAdviseSink(responseReadySignal);
		_pdfDoc.attachSink(_sink);

		if(!_pdfDoc.isOpened()) {
			if (!_pdfDoc.open()) {
				DpsLog.e(DpsLogCategory.PDF, "Failed to open: %s, page %d", req.filePath, req.pageNum);
				throw new IllegalStateException("Failed to open PDF file.");
			}
		}

		long start  = System.currentTimeMillis();
		_pdfDoc.getPageBitmap(req);
		synchronized(responseReadySignal) {
			// -1 means no response has arrived yet
			while(_sink._status == -1) {
				try {
					// The wait can return early through a spurious wakeup or a notify, so the loop
					// checks the status again and measures elapsed time itself instead of trusting
					// the timeout.
					responseReadySignal.wait(WAIT_TIMEOUT);
				} catch (InterruptedException e) {
					long elapse  = System.currentTimeMillis() - start;
					DpsLog.d(DpsLogCategory.PDF, "getPageBitmap is interrupted: %s, page %d, time %d", req.filePath, req.pageNum, elapse);
					// On interrupt the pending request is cancelled and status 6 is recorded,
					// which render() turns into a CancellationException.
					_pdfDoc.cancelGetPageBitmap();
					_sink._status = 6;
					break;
				} 

				long elapse  = System.currentTimeMillis() - start;
				// The 15000 ms budget is counted from when the request was issued, so spurious
				// wakeups do not extend the total wait.
				if (elapse >= WAIT_TIMEOUT) {
					DpsLog.w(DpsLogCategory.PDF, "getPageBitmap is timed out: %s, page %d, time %d", req.filePath, req.pageNum, elapse);
					_sink._status = 5;
				} 

				if (_sink._status == 5 || _sink._status == 7) {
					// After a timeout or out-of-memory status the document is closed and released,
					// so the next render opens a new document from the file.
					_pdfDoc.close();
					unload();
					break;
				}
			}
		}

		// unload() may have cleared the document inside the loop, so it is checked for null before
		// the sink is detached.
		if (_pdfDoc != null) {
			_pdfDoc.detachSink(_sink);
		}

		PdfPageBitmapResponse rsp = new PdfPageBitmapResponse();
		rsp.status =  _sink._status;

		if (rsp.status == 0) {
			// A response for a different page is treated as a failure with status 1, not as a
			// usable bitmap.
			if (req.pageNum == _sink._pageNum) {
				rsp.pageNum = _sink._pageNum;
				if (_sink._bitmap != null) {
					try {
						// The library's bitmap is copied into a ref-counted bitmap, and an
						// out-of-memory error during that copy becomes status 7 and does not
						// propagate.
						rsp.refPdfBitmap = _bitmapFactory.copyAndCreateRefCountedPdfBitmap(_sink._bitmap);
						rsp.cropBox	= _sink._cropBox;
					} catch(OutOfMemoryError oome) {
						rsp.refPdfBitmap = null;
						rsp.status = 7;
						DpsLog.w(DpsLogCategory.PDF, "getPageBitmap is out of memory");
					}
				}
			} 
			else {
				long elapse  = System.currentTimeMillis() - start;
				DpsLog.e(DpsLogCategory.PDF, "getPageBitmap returns invalid pageNum: %s, page %d, time %d", req.filePath, req.pageNum, elapse);
				rsp.status = 1;
			}
		}

		// The sink is cleared after each request, so getPdfDocumentAdviseSink() returns null
		// between renders.
		_sink = null;
		return rsp;
	}

	/**
	 * Returns if this renderer scales the viewport based on the current scaling factor.
	 * @return true. If it scale the viewport otherwise false.
	 */
	@Override
	public boolean isViewportScalable() {
		return _isViewportScalable;
	}

	/**
	 * Sets the scaling factor for this renderer. An anchor zoom and a normal zoom can be specified separately.
	 *
	 *  Note: If isViewportScalable is false, the normal scaling factor is ignored; the anchor zoom factor is
	 *  clamped to the maximum anchor scaling factor and used for both the anchor and the normal zoom.
	 *
	 * @param anchorScalingFactor The anchor scaling factor.
	 * @param normalScalingFactor The normal scaling factor.
	 */
	@Override
	public void setScalingFactor(final float anchorScalingFactor, final float normalScalingFactor) {
		if (!_isViewportScalable) {
			// A non-scalable renderer uses only the anchor factor, capped at the asset's maximum,
			// for both zooms; anchor 4 with a maximum of 2 gives 2 for both.
			_anchorScalingFactor = Math.min(_maxAnchorScalingFactor, anchorScalingFactor);
			_scalingFactor = _anchorScalingFactor;
		} else {
			_anchorScalingFactor = anchorScalingFactor;
			_scalingFactor = normalScalingFactor;
		}
	}
	
	/**
	 * Only viewport scalable renderers can be set for a viewport. If the renderer is not set to respect viewports,
	 *  it will always render the full pdf without offsets.
	 *
	 * @param viewport The viewport to set. null or empty rects will be ignored.
	 */
	@Override
	public void setViewport(final Rect viewport) {
		if (!_isViewportScalable) {
			throw new IllegalStateException("Only viewport scalable renderers take viewports. Non-viewport scalable renderers will render the entire pdf");
		}
		if (viewport != null && !viewport.isEmpty()) {
			_viewportRect.set(viewport);
		}
	}
	
	/**
	 * Returns the viewport offset that was last set in setViewport(). Returns empty Rect if one is not set, guaranteeing non-null return.
	 *
	 * @return rect containing the viewport or an empty Rect.
	 */
	@Override
	public Rect getViewport() {
		return _viewportRect;
	}

	/**
	 * Sets the declared size of this asset.
	 *
	 * @param declaredSize The defined size of this asset.
	 */
	@Override
	public void setContentDeclaredSize(final Dimension declaredSize) {
		_contentDeclaredSize = declaredSize;
	}

	/**
	 * Sets the scaling behavior of this asset.
	 *
	 * @param scalingBehavior The scaling behavior to set.
	 */
	@Override
	public void setScalingBehavior(final ScalingBehavior scalingBehavior) {
		// Setting any scaling behavior, including null, switches this renderer to overlay
		// source-rect clipping for good.
		_isOverlay = true;
		_scalingBehavior = scalingBehavior;
	}
	
	/**
	 * Sets the windowSize for this renderer. This window size is used to apply clipping to the image
	 *  in the form of the srcRect parameter passed into the pdf lib.
	 *
	 * @param windowSize The defined window size of this asset.
	 */
	@Override
	public void setWindowSize(final Dimension windowSize) {
		_windowSize = windowSize;
	}

	/**
	 * Sets the horizontal justification for this renderer.
	 *
	 * @param horizontalJustification The new value for horizontalJustification
	 */
	@Override
	public void setHorizontalJustification(HorizontalJustification horizontalJustification) {
		_horizontalJustification = horizontalJustification;
	}

	/**
	 * Sets the vertical Justification for this renderer.
	 *
	 * @param verticalJustification The new value for verticalJustification
	 */
	@Override
	public void setVerticalJustification(VerticalJustification verticalJustification) {
		_verticalJustification = verticalJustification;
	}

	/**
	 * Unloads resources specific to this object. For PdfAssetRenderer, this is only the pdfDocument object.
	 */
	@Override
	public void unload() {
		// Safe to call repeatedly; after release the document is recreated lazily on the next
		// render.
		if (_pdfDoc != null) {
			_pdfDoc.detachSink(_sink);
			_pdfManager.getPdfLibrary().releasePdfDocument(_pdfDoc);
			_pdfDoc		= null;
		}
	}

	private Rect calculateSrcRect() {

		// declaring some intermediate variables; also used as parameters to other utility calls
		final int normalScaledWidth = Math.round(_asset.size.width * _scalingFactor);
		final int normalScaledHeight = Math.round(_asset.size.height * _scalingFactor);

		// the default srcRect is the full size of the pdf page given the scaled properties
		Rect srcRect = new Rect(0, 0, normalScaledWidth, normalScaledHeight);

		if (_isOverlay) {
			srcRect = PdfUtils.calculateOverlaySrcRectClippedToViewport(_windowSize, _asset.size, _viewportRect, _scalingBehavior, _scalingFactor, _verticalJustification, _horizontalJustification);
		} else {
			if (_viewportRect != null && !_viewportRect.isEmpty()) {
				// Outside overlay mode the scaled page rect is clipped to the viewport; if the two
				// don't overlap, intersect leaves srcRect unchanged.
				srcRect.intersect(_viewportRect);
			}
		}

		DpsLog.v(DpsLogCategory.PDF,
				"PdfAssetRenderer.calculateSrcRect srcRect(%d, %d, %d, %d) _windowSize(%d, %d), viewportRect(%d, %d, %d, %d)",
				srcRect.left, srcRect.top, srcRect.right, srcRect.bottom,
				(_windowSize != null) ? _windowSize.width : 0, (_windowSize != null) ? _windowSize.height : 0,
				(_viewportRect != null) ? _viewportRect.left : 0, (_viewportRect != null) ? _viewportRect.top : 0, (_viewportRect != null) ? _viewportRect.right : 0, (_viewportRect != null) ? _viewportRect.bottom : 0);
		return srcRect;
	}
	
	PdfDocumentAdviseSink getPdfDocumentAdviseSink() {
		return _sink;
	}
	
	@Override
	public String toString() {
		return this.getClass().getSimpleName() + ", uri:" + _asset.uri;
	}
	
	/**
	 * Receives the library's asynchronous page result and wakes the waiting render thread through
	 * the shared signal object.
	 */
	class PdfDocumentAdviseSink implements IPdfDocumentAdviseSink {
		public int _status		= -1;
		public int _pageNum     = -1;
		public Bitmap _bitmap	= null;
		public Rect _cropBox	= null;

		private final Object _responseReadySignal;

		public PdfDocumentAdviseSink(Object responseReadySignal) {
			_responseReadySignal = responseReadySignal;
		}

		@Override
		public void onPageBitmapReady(int status, int pageNum, Bitmap bitmap, Rect cropBox) {
			// The fields are written under the waiter's lock, so it never sees the status without
			// the page, bitmap and crop box that come with it.
			synchronized(_responseReadySignal) {
				_status			= status;
				_pageNum		= pageNum;
				_cropBox		= cropBox;
				_bitmap			= bitmap;
				_responseReadySignal.notify();
			}
		}
	}
}
