/*
 * Builds the displayable content for one tile, choosing the kind by the runtime type of the tile's
 * content. Raster and PDF content become CrossfadeView layer stacks: an optional thumbnail layer,
 * then the asset itself, and for PDF also a viewport layer. HTML content becomes an HtmlAssetView.
 * Renderers come from _rendererFactory, which the generated adapter injects after construction, so
 * contentForTile must not be called before injection.
 */
package com.telmevia.brochure.galapagos.content;

import android.content.Context;

import com.telmevia.brochure.galapagos.debug.log.DpsLog;
import com.telmevia.brochure.galapagos.debug.log.DpsLogCategory;
import com.telmevia.brochure.galapagos.foliomodel.HtmlAsset;
import com.telmevia.brochure.galapagos.foliomodel.PdfAsset;
import com.telmevia.brochure.galapagos.foliomodel.RasterAsset;
import com.telmevia.brochure.galapagos.foliomodel.Tile;
import com.telmevia.brochure.galapagos.folioview.controller.FolioViewUtils;
import com.telmevia.brochure.galapagos.folioview.model.FolioViewModel;
import com.telmevia.brochure.galapagos.image.BitmapFactory;
import com.telmevia.brochure.galapagos.model.Article;
import com.telmevia.brochure.galapagos.pdf.PdfManager;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Create a content wrapper based on a specified tile's content and browse thumbnail.
 * 
 */
@Singleton
public class ContentFactory
{
	@Inject
	RendererFactory _rendererFactory;

	@Inject
	FolioViewUtils _folioViewUtils;

	@Inject
	BitmapFactory _bitmapFactory;

	@Inject
	PdfManager _pdfManager;

	@Inject
	FolioViewModel _folioViewModel;


	@Inject
	public ContentFactory() {
	}

	/**
	 * Returns null when the tile is null or its content is not raster, PDF or HTML. Raster is
	 * tested first, so a class matching more than one check is treated as raster.
	 */
	public IContent contentForTile(final Article article, final Tile tile, final Context context)
	{
		IContent content = null;

		if (tile != null)
		{
			RasterAsset thumbnailAsset = null;

			// A thumbnail that is not a RasterAsset, or is null, leaves thumbnailAsset null, so no
			// background layer is built.
			if (RasterAsset.class.isInstance(tile.browseThumbnail))
			{
				thumbnailAsset = (RasterAsset) tile.browseThumbnail;
			}

			if (RasterAsset.class.isInstance(tile.content)) // raster
			{
				content = contentForRasterAsset(article, (RasterAsset) tile.content, thumbnailAsset, context);
			}
			else if (PdfAsset.class.isInstance(tile.content)) // pdf
			{
				content = contentForPdfAsset(article, (PdfAsset) tile.content, thumbnailAsset, context);
			}
			else if (HtmlAsset.class.isInstance(tile.content)) { // html
				content = contentForHtmlAsset(article, (HtmlAsset) tile.content, thumbnailAsset, context);
			}
		}

		return content;
	}

	private CrossfadeView contentForRasterAsset(final Article article, final RasterAsset asset, final RasterAsset thumbnailAsset,
			final Context context)
	{
		AssetView backgroundView = null;

		if (thumbnailAsset != null)
		{
			backgroundView = new AssetView(context, _rendererFactory.rendererForAsset(article, thumbnailAsset), thumbnailAsset,
					LoadPriority.ContentType.TILE_BACKGROUND);
		}

		final AssetView assetView = new AssetView(context, _rendererFactory.rendererForAsset(article, asset), asset,
				LoadPriority.ContentType.TILE_FOREGROUND);
		// backgroundView may still be null here; it is passed as-is when the tile has no raster
		// thumbnail.
		final CrossfadeView view = new CrossfadeView(context, LoadPriority.ContentType.TILE_BACKGROUND, backgroundView, assetView);

		return view;
	}

	private CrossfadeView contentForPdfAsset(final Article article, final PdfAsset asset, final RasterAsset thumbnailAsset,
			final Context context)
	{
		// Both URIs are turned into strings before the call; a missing thumbnail logs as null.
		DpsLog.d(DpsLogCategory.FOLIO_VIEW, "%s -- %s", asset.uri.toString(),
				thumbnailAsset == null ? null : thumbnailAsset.uri.toString());

		AssetView backgroundView = null;

		if (thumbnailAsset != null)
		{
			final RasterAsset bgAsset = thumbnailAsset;
			backgroundView = new AssetView(context, _rendererFactory.rendererForAsset(article, bgAsset), bgAsset,
					LoadPriority.ContentType.TILE_BACKGROUND);
		}

		// The last renderer flag is false for this full-page layer and true for the viewport layer
		// below. Both layers draw the same PDF asset.
		final AssetView pdfPageView = new AssetView(context, _rendererFactory.rendererForPdfAsset(article, asset, false, false), asset,
				LoadPriority.ContentType.TILE_FOREGROUND);

		// Setup and add viewport renderer
		final AssetView viewportView = new AssetView(context, _rendererFactory.rendererForPdfAsset(article, asset, false, true), asset,
				LoadPriority.ContentType.TILE_VIEWPORT);

		// Layers are passed as background, full page, then viewport.
		final CrossfadeView view = new CrossfadeView(context, LoadPriority.ContentType.TILE_BACKGROUND, backgroundView, pdfPageView, viewportView);
		return view;
	}

	private IContent contentForHtmlAsset(Article article, HtmlAsset asset, RasterAsset thumbnailAsset,
										 Context context) {
		DpsLog.v(DpsLogCategory.HTML, "contentForHtmlAsset");
		// The thumbnail is ignored for HTML, and the article's trusted-content flag is passed to
		// the view.
		return new HtmlAssetView(context, asset, LoadPriority.ContentType.TILE_FOREGROUND, article.isTrustedContent());
	}
}
