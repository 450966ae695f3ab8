/*
 * Creates renderers for folio assets: PDF assets get a PdfAssetRenderer on a shared PDF scheduler,
 * raster assets get a RasterAssetRenderer on a shared raster scheduler, and any other asset type
 * is rejected. Both schedulers run on the same BackgroundExecutor. releaseResources cancels
 * pending work on both schedulers, then queues release of the PDF library on the PDF scheduler, so
 * the release runs as a scheduled task and not on the caller's thread.
 */
package com.telmevia.brochure.galapagos.content;

import com.adobe.reader.PdfLibrary;
import com.telmevia.brochure.galapagos.foliomodel.Asset;
import com.telmevia.brochure.galapagos.foliomodel.PdfAsset;
import com.telmevia.brochure.galapagos.foliomodel.RasterAsset;
import com.telmevia.brochure.galapagos.folioview.controller.FolioViewUtils;
import com.telmevia.brochure.galapagos.image.BitmapFactory;
import com.telmevia.brochure.galapagos.model.Article;
import com.telmevia.brochure.galapagos.pdf.PdfManager;
import com.telmevia.brochure.galapagos.utils.FileUtils;
import com.telmevia.brochure.galapagos.utils.concurrent.BackgroundExecutor;
import com.telmevia.brochure.galapagos.utils.concurrent.PrioritizedTaskScheduler;
import com.telmevia.brochure.galapagos.utils.concurrent.ThreadUtils;
import com.google.common.util.concurrent.ListenableFutureTask;

import java.util.concurrent.Callable;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Factory to help create renderers for any given asset
 * @see AbstractRenderer
 */
@Singleton
public class RendererFactory {
	private final PrioritizedTaskScheduler<LoadPriority> _pdfScheduler;
	private final PrioritizedTaskScheduler<LoadPriority> _rasterScheduler;
	private final BackgroundExecutor _executor;
	@Inject PdfManager _pdfManager;
	@Inject FolioViewUtils _folioViewUtils;
	@Inject BitmapFactory _bitmapFactory;
	@Inject ThreadUtils _threadUtils;
	@Inject FileUtils _fileUtils;

	@Inject
 	public RendererFactory(BackgroundExecutor executor) {
		_executor = executor;
		// Every PdfAssetRenderer built here shares this scheduler, and every RasterAssetRenderer
		// shares the one below.
		_pdfScheduler = new PrioritizedTaskScheduler<LoadPriority>(_executor, 1);
		_rasterScheduler = new PrioritizedTaskScheduler<LoadPriority>(_executor, 1);
	}
	
	/**
	 * Build a renderer of the appropriate type for the given asset.
	 * 
	 * @param asset Asset for which a  renderer is desired.
	 * @return Renderer of the given asset type.
	 */
	public AbstractRenderer rendererForAsset(Article article, Asset asset) {
		AbstractRenderer renderer;
		if (asset instanceof PdfAsset) {
			// This path always passes false for viewport scaling, so these renderers throw on
			// setViewport and clamp the anchor zoom to the asset's maximum, using it as the normal
			// zoom too.
			renderer = new PdfAssetRenderer(article, (PdfAsset) asset, _pdfScheduler, _pdfManager, false, _folioViewUtils, _threadUtils, _bitmapFactory, _fileUtils);
			// The declared size starts as the asset's own size; only PDF renderers receive it
			// here.
			renderer.setContentDeclaredSize(asset.size);
		} else if (asset instanceof RasterAsset) {
			renderer = new RasterAssetRenderer((RasterAsset) asset, _rasterScheduler, _bitmapFactory);
		} else {
			// A null asset fails both instanceof checks and then throws NullPointerException from
			// getClass instead of this exception.
			throw new IllegalArgumentException("Invalid asset type: " + asset.getClass().getName());
		}
		
		return renderer;
	}
	
	public AbstractRenderer rendererForPdfAsset(Article article, PdfAsset pdfAsset, boolean scaleForStab, boolean applyViewportScaling) {
		AbstractRenderer renderer = new PdfAssetRenderer(article, pdfAsset, _pdfScheduler, _pdfManager, applyViewportScaling, _folioViewUtils, _threadUtils, _bitmapFactory, _fileUtils);
		// applyViewportScaling decides whether the renderer accepts viewports and keeps a separate
		// normal zoom.
		renderer.setContentDeclaredSize(pdfAsset.size);
		return renderer;
	}
	
	public void releaseResources() {
		_pdfScheduler.cancelAll();
		_rasterScheduler.cancelAll();

		final ListenableFutureTask<Boolean> task = ListenableFutureTask.create(newPDFLibraryReleaseResourceCallable(_pdfManager.getPdfLibrary()));
		// The release task is scheduled after cancelAll, so it is not among the cancelled tasks;
		// it is queued with a null priority.
		_pdfScheduler.schedule(task, null);
	}

	private static Callable<Boolean> newPDFLibraryReleaseResourceCallable(final PdfLibrary pdfLib) {
		return new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				pdfLib.releaseResources();
				return true;
			}
		};
	}
}
