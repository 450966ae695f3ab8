/*
 * Builds and reads a JSON cache of an article's parsed manifest, stored as ArticleData.json inside
 * a META-INF folder. postProcessManifestFile parses the manifest with FolioXmlReader and
 * serializes the resulting ArticleDescriptor, including per-orientation tile layouts and their
 * assets, removing the file if any step fails. readCachedArticleData reverses this and rebuilds a
 * descriptor only when the stored cacheVersion equals the current model version, returning null
 * otherwise or on any error. Writer and reader share the key constants below, so a key changed on
 * one side must change on the other.
 */
package com.telmevia.brochure.galapagos.folioview.cache;

import android.graphics.Rect;
import android.net.Uri;

import com.telmevia.brochure.galapagos.debug.log.DpsLog;
import com.telmevia.brochure.galapagos.debug.log.DpsLogCategory;
import com.telmevia.brochure.galapagos.foliomodel.Asset;
import com.telmevia.brochure.galapagos.foliomodel.Dimension;
import com.telmevia.brochure.galapagos.foliomodel.HtmlAsset;
import com.telmevia.brochure.galapagos.foliomodel.LayoutType;
import com.telmevia.brochure.galapagos.foliomodel.PdfAsset;
import com.telmevia.brochure.galapagos.foliomodel.RasterAsset;
import com.telmevia.brochure.galapagos.foliomodel.TargetDimension;
import com.telmevia.brochure.galapagos.foliomodel.Tile;
import com.telmevia.brochure.galapagos.foliomodel.parser.FolioReaderException;
import com.telmevia.brochure.galapagos.foliomodel.parser.FolioXmlReader;
import com.telmevia.brochure.galapagos.model.vo.ArticleDescriptor;
import com.telmevia.brochure.galapagos.utils.FileUtils;
import com.telmevia.brochure.galapagos.utils.UriUtils;
import com.telmevia.brochure.galapagos.utils.factories.StreamFactory;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用于处理文章缓存的工具。
 */
@Singleton
public class ArticleCacheUtilities {

	/**
	 * The same charset encodes the JSON on write and decodes it on read, so the bytes round-trip.
	 */
	private static final String UTF_8_CHARSET = "UTF-8";
	private static final String CACHE_VERSION_PROP = "cacheVersion";
	/**
	 * Written into every cache file; the reader accepts only files whose stored value equals this,
	 * so raising it makes every existing cache file be ignored.
	 */
	private static final int LATEST_CACHED_MODEL_VERSION = 1;

	// 缓存 JSON 的键（大小写敏感）

	private static final String ID_PROP = "id";
	private static final String WIDE_PROP = "wide";
	private static final String NARROW_PROP = "narrow";
	private static final String ENABLE_ZOOMING_PROP = "enableZooming";
	private static final String ALWAYS_DISPLAY_OVERLAYS_PROP = "alwaysDisplayOverlays";
	private static final String SMOOTHSCROLLING_PROP = "smoothscrolling";
	private static final String LAYOUT_POLICY_PROP = "layoutPolicy";
	private static final String PORTRAIT_LAYOUT_PROP = "portraitLayout";
	private static final String LANDSCAPE_LAYOUT_PROP = "landscapeLayout";
	private static final String TILES_PROP = "tiles";
	private static final String X_PROP = "x";
	private static final String Y_PROP = "y";
	private static final String WIDTH_PROP = "width";
	private static final String HEIGHT_PROP = "height";
	private static final String CONTENT_PROP = "content";
	private static final String BROWSE_PROP = "browse";

	private static final String URI_PROP = "uri";
	private static final String FORMAT_PROP = "format";
	private static final String PAGE_PROP = "page";

	private static final String PDF_FORMAT = "pdf";
	private static final String RASTER_FORMAT = "raster";
	private static final String HTML_FORMAT = "html";

	static final String ARTICLE_DATA_CACHE_FILE = "ArticleData.json";

	@Inject
	FileUtils _fileUtils;

	@Inject
	StreamFactory _streamFactory;

	@Inject
	public ArticleCacheUtilities() { }

	/**
	 * Failures from I/O, manifest parsing or JSON building are logged as warnings, not thrown, so
	 * the caller gets no signal back; the only trace is that readCachedArticleData later returns
	 * null.
	 */
	public void postProcessManifestFile(File manifest, File contentRoot, boolean bypassOutputVersionCheck) {
		// 如果無法創建文件：記錄警告。任何目錄/文件存在問題將通過
		// 無法創建 i / o 進行報告出口流。
		File metaInfDir = _fileUtils.appendPathToFile(manifest.getParentFile(), "META-INF");
		File metaDataFile = _fileUtils.appendPathToFile(metaInfDir, ARTICLE_DATA_CACHE_FILE);
		// Set only after cacheArticleData returns normally and read in finally to decide whether
		// the partial file is removed.
		boolean succeeded = false;

		try {
			/** 我們期望在大多數情況下，在重新處理之前這些必須被刪除，但是為了安全起見我們還是需要的 **/
			metaInfDir.mkdirs();
			// Removing an older file first means a stale cache cannot survive if the new write
			// fails before the output stream is opened.
			if (metaDataFile.exists()) {
				metaDataFile.delete();
			}

			cacheArticleData(manifest, metaDataFile, _streamFactory, contentRoot, bypassOutputVersionCheck);
			succeeded = true;
		} catch (IOException e) {
			DpsLog.w(DpsLogCategory.FOLIO_PROCESSING, e);
		} catch (FolioReaderException e) {
			DpsLog.w(DpsLogCategory.FOLIO_PROCESSING, e);
		} catch (JSONException e) {
			DpsLog.w(DpsLogCategory.FOLIO_PROCESSING, e);
		} finally {
			/** 刪除文章數據文件，如果存儲后處理失敗，那麼我們無法保證其一致性數據 **/
			if (!succeeded && metaDataFile.exists()) {
				metaDataFile.delete();
			}
		}
	}

	/**
	 * Returns null when the file is absent, too large for an array, of another cache version,
	 * short-read or malformed; every exception is caught and logged here.
	 */
	public ArticleDescriptor readCachedArticleData(File contentRoot) {
		File metaInfDir = _fileUtils.appendPathToFile(contentRoot, "META-INF");
		File metaDataFile = _fileUtils.appendPathToFile(metaInfDir, ARTICLE_DATA_CACHE_FILE);
		InputStream metaDataIn = null;

		if (metaDataFile.exists()) {
			try {
				long fileLength = metaDataFile.length();
				// 確保文件的大小適合字節數組
				if (fileLength < Integer.MAX_VALUE) {
					metaDataIn = _streamFactory.createFileInputStream(metaDataFile);
					byte[] fileContents = new byte[(int)fileLength];
					// 讀取文件中的內容
					if (metaDataIn.read(fileContents) != fileLength) {
						throw new IOException("Failed to read entire file");
					}
					// 讀取到一個字符串，解析
					String cachedData = new String(fileContents, UTF_8_CHARSET);
					JSONObject metaDataObj = new JSONObject(cachedData);

					// optInt yields 0 when the key is missing or not numeric, so a file without
					// cacheVersion never matches version 1.
					int cacheVersion = metaDataObj.optInt(CACHE_VERSION_PROP);
					// 如果不在預期格式，就丟棄；較舊的快取版本將被忽略
					if (cacheVersion == LATEST_CACHED_MODEL_VERSION) {
						ArticleDescriptor descriptor = new ArticleDescriptor();
						// getString and getInt throw JSONException when id, wide or narrow is
						// missing, which discards the whole cache.
						descriptor.id = metaDataObj.getString(ID_PROP);
						descriptor.targetDimensions = new TargetDimension(metaDataObj.getInt(WIDE_PROP),
							metaDataObj.getInt(NARROW_PROP));

						descriptor.enableZooming = metaDataObj.optBoolean(ENABLE_ZOOMING_PROP);
						// This flag defaults to true when the key is absent, whereas enableZooming
						// and smoothscrolling default to false.
						descriptor.alwaysDisplayOverlays = metaDataObj.optBoolean(ALWAYS_DISPLAY_OVERLAYS_PROP, true);

						// The writer omits a layout whose tile list is null or empty, so an absent
						// key leaves that orientation's fields unset here.
						JSONObject portraitLayoutObj = metaDataObj.optJSONObject(PORTRAIT_LAYOUT_PROP);
						if (portraitLayoutObj != null) {
							descriptor.isPortraitSmoothscrolling = portraitLayoutObj.optBoolean(SMOOTHSCROLLING_PROP);
							String layoutPolicy = portraitLayoutObj.optString(LAYOUT_POLICY_PROP);
							if (layoutPolicy != null) {
								descriptor.portraitLayoutPolicy = LayoutType.fromString(layoutPolicy);
							}
							// getJSONArray throws if a present layout object lacks tiles, again
							// discarding the whole cache.
							descriptor.portraitTiles = parseJsonTiles(portraitLayoutObj.getJSONArray(TILES_PROP));
						}
						JSONObject landscapeLayoutObj = metaDataObj.optJSONObject(LANDSCAPE_LAYOUT_PROP);
						if (landscapeLayoutObj != null) {
							descriptor.isLandscapeSmoothscrolling = landscapeLayoutObj.optBoolean(SMOOTHSCROLLING_PROP);
							String layoutPolicy = landscapeLayoutObj.optString(LAYOUT_POLICY_PROP);
							if (layoutPolicy != null) {
								descriptor.landscapeLayoutPolicy = LayoutType.fromString(layoutPolicy);
							}
							descriptor.landscapeTiles = parseJsonTiles(landscapeLayoutObj.getJSONArray(TILES_PROP));
						}

						return descriptor;
					}
				}
			} catch (Exception e) {
				DpsLog.w(DpsLogCategory.FOLIO_PROCESSING, e);
			} finally {
				// This close also runs after the early return of the descriptor, not just on
				// failure.
				if (metaDataIn != null) {
					try { metaDataIn.close(); }
					catch (Exception ignored) { }
				}
			}
		}

		return null;
	}

	/**
	 * 加载文章数据并将其存储在文件中，为缓存机制使用。
	 * @param manifest 要缓存的文章的清单文件
	 * @param outData 输出文件
	 * @param streamFactory 工厂类的输入和输出
	 * @param contentRoot 所需的内容根目录的本地文章替换
	 * @param bypassOutputVersionCheck 传给 folio.xml 读取器的版本检查标志
	 * @throws FolioReaderException 解析 folio.xml 时遇到的错误
	 * @throws JSONException 构造输出数据时遇到错误
	 * @throws IOException I / o 读取输入文件或创建输出数据文件时的错误
	 */
	private static void cacheArticleData(File manifest, File outData, StreamFactory streamFactory,
		File contentRoot, boolean bypassOutputVersionCheck) throws FolioReaderException, JSONException, IOException {

		// 解析文章数据
		OutputStream cachedDataOut = null;
		InputStream in = null;
		try {
			in = streamFactory.createFileInputStream(manifest);
			FolioXmlReader reader = new FolioXmlReader();
			ArticleDescriptor descriptor = reader.readArticleFolioXml(in, contentRoot, bypassOutputVersionCheck);

			JSONObject metaDataObj = new JSONObject();
			metaDataObj.put(CACHE_VERSION_PROP, LATEST_CACHED_MODEL_VERSION);
			metaDataObj.put(ID_PROP, descriptor.id);
			metaDataObj.put(WIDE_PROP, descriptor.targetDimensions.wideDimension);
			metaDataObj.put(NARROW_PROP, descriptor.targetDimensions.narrowDimension);
			metaDataObj.putOpt(ENABLE_ZOOMING_PROP, descriptor.enableZooming);
			metaDataObj.putOpt(ALWAYS_DISPLAY_OVERLAYS_PROP, descriptor.alwaysDisplayOverlays);

			// Empty tile lists are skipped, so on read that orientation simply has no layout
			// object.
			if (descriptor.portraitTiles != null && !descriptor.portraitTiles.isEmpty()) {
				metaDataObj.put(PORTRAIT_LAYOUT_PROP, buildJsonForLayout(descriptor.portraitTiles, descriptor.portraitLayoutPolicy,
					descriptor.isPortraitSmoothscrolling));
			}
			if (descriptor.landscapeTiles != null && !descriptor.landscapeTiles.isEmpty()) {
				metaDataObj.put(LANDSCAPE_LAYOUT_PROP, buildJsonForLayout(descriptor.landscapeTiles, descriptor.landscapeLayoutPolicy,
					descriptor.isLandscapeSmoothscrolling));
			}

			byte[] rawJson = metaDataObj.toString().getBytes(UTF_8_CHARSET);

			// Passing false replaces any existing file content instead of appending to it.
			cachedDataOut = streamFactory.createFileOutputStream(outData, false);
			cachedDataOut.write(rawJson);
		} finally {
			// A failed close of the input is ignored, but a failed close of the output propagates
			// as IOException, so an incomplete write counts as a failure and the caller deletes
			// the file.
			if (in != null) {
				try { in.close(); } catch (IOException ignored) { }
			}
			if (cachedDataOut != null) {
				cachedDataOut.close();
			}
		}
	}

	/**
	 * type must be non-null, and its toString form must be one that LayoutType.fromString accepts
	 * when the cache is read back.
	 */
	private static JSONObject buildJsonForLayout(List<Tile> tiles, LayoutType type, boolean isSmoothscrolling) throws JSONException {
		JSONObject json = new JSONObject();
		json.put(LAYOUT_POLICY_PROP, type.toString());
		json.put(SMOOTHSCROLLING_PROP, isSmoothscrolling);
		JSONArray jsonTiles = new JSONArray();
		for (Tile tile : tiles) {
			JSONObject jsonTile = new JSONObject();
			// Bounds are stored as origin plus size: left 10, top 20, right 110, bottom 70 becomes
			// x 10, y 20, width 100, height 50, which parseJsonBounds turns back into right
			// 10+100=110 and bottom 20+50=70.
			jsonTile.put(X_PROP, tile.bounds.left);
			jsonTile.put(Y_PROP, tile.bounds.top);
			jsonTile.put(WIDTH_PROP, tile.bounds.width());
			jsonTile.put(HEIGHT_PROP, tile.bounds.height());
			// putOpt drops the key when the asset is null, and the reader's optJSONObject then
			// yields null, so a missing content or thumbnail round-trips as null.
			jsonTile.putOpt(CONTENT_PROP, buildJsonForAsset(tile.content));
			jsonTile.putOpt(BROWSE_PROP, buildJsonForAsset(tile.browseThumbnail));
			jsonTiles.put(jsonTile);
		}
		json.put(TILES_PROP, jsonTiles);

		return json;
	}

	/**
	 * Returns null for a null asset; any subclass other than the three handled formats throws
	 * IllegalArgumentException, which stops the whole cache write.
	 */
	private static JSONObject buildJsonForAsset(Asset asset) throws JSONException {
		JSONObject json = null;
		if (asset != null) {
			json = new JSONObject();
			json.put(URI_PROP, asset.uri.toString());
			if (asset instanceof PdfAsset) {
				json.put(FORMAT_PROP, PDF_FORMAT);
				PdfAsset pdfAsset = (PdfAsset)asset;
				json.put(PAGE_PROP, pdfAsset.pageIndex);
			} else if (asset instanceof RasterAsset) {
				json.put(FORMAT_PROP, RASTER_FORMAT);
			} else if (asset instanceof HtmlAsset) {
				json.put(FORMAT_PROP, HTML_FORMAT);
			} else {
				throw new IllegalArgumentException("Unsupported format for cached article data");
			}
			// When size is absent no width or height is written, and parseJsonAsset's optInt then
			// gives 0, so the asset comes back with a 0 by 0 Dimension rather than a null size.
			if (asset.size != null) {
				json.put(WIDTH_PROP, asset.size.width);
				json.put(HEIGHT_PROP, asset.size.height);
			}
		}
		return json;
	}

	/**
	 * uri and format are required and throw JSONException if missing, while width, height and page
	 * fall back to 0.
	 */
	private static Asset parseJsonAsset(JSONObject json) throws JSONException {
		Asset asset = null;
		if (json != null) {
			Uri uri = UriUtils.stringToAndroidUri(json.getString(URI_PROP));
			String format = json.getString(FORMAT_PROP);
			Dimension size = new Dimension(json.optInt(WIDTH_PROP), json.optInt(HEIGHT_PROP));
			if (format.equals(PDF_FORMAT)) {
				asset = new PdfAsset(uri, json.optInt(PAGE_PROP), size);
			} else if (format.equals(RASTER_FORMAT)) {
				asset = new RasterAsset(uri, size);
			} else if (format.equals(HTML_FORMAT)) {
				asset = new HtmlAsset(uri, size);
			} else {
				throw new IllegalArgumentException("Unsupported format in cached article data");
			}
		}

		return asset;
	}

	/**
	 * Each tile receives its position in the array as its first constructor argument, so JSON
	 * order determines that value; a null array gives null, an empty one an empty list.
	 */
	private static List<Tile> parseJsonTiles(JSONArray json) throws JSONException {
		List<Tile> tiles = null;
		if (json != null) {
			tiles = new ArrayList<>();
			int len = json.length();
			for (int i = 0; i < len; i++) {
				JSONObject jsonTile = json.getJSONObject(i);
				Rect bounds = parseJsonBounds(jsonTile);
				Asset content = parseJsonAsset(jsonTile.optJSONObject(CONTENT_PROP));
				Asset browseThumbnail = parseJsonAsset(jsonTile.optJSONObject(BROWSE_PROP));
				Tile tile = new Tile(i, content, bounds, browseThumbnail, null);
				tiles.add(tile);
			}
		}

		return tiles;
	}

	/**
	 * Missing keys fall back to the zeros of the fresh Rect: {"x":5,"width":30} gives left 5, top
	 * 0, right 35, bottom 0.
	 */
	private static Rect parseJsonBounds(JSONObject json) {
		Rect bounds = new Rect();
		bounds.left = json.optInt(X_PROP, bounds.left);
		bounds.top = json.optInt(Y_PROP, bounds.top);
		bounds.right = bounds.left + json.optInt(WIDTH_PROP, bounds.width());
		bounds.bottom = bounds.top + json.optInt(HEIGHT_PROP, bounds.height());

		return bounds;
	}
}
