/*
 * Counts the bytes of a folio's background download and fetches the local assets that overlays
 * refer to. handleOverlays walks an overlay and any overlays nested inside it, gathers each
 * distinct local file path, then asks InstantViewingUtils for each one and adds the byte counts it
 * returns to the running total. The total and the last reported progress block are per-instance
 * state. initBackgroundDownload seeds both before counting starts. getPreviousBlock and
 * setPreviousBlock let a caller remember which block of BLOCK_SIZE bytes it last reported.
 */
package com.telmevia.brochure.galapagos.instantviewing;

import android.net.Uri;

import com.telmevia.brochure.galapagos.foliomodel.Asset;
import com.telmevia.brochure.galapagos.foliomodel.AudioOverlay;
import com.telmevia.brochure.galapagos.foliomodel.ButtonOverlay;
import com.telmevia.brochure.galapagos.foliomodel.HyperlinkOverlay;
import com.telmevia.brochure.galapagos.foliomodel.ImageOverlay;
import com.telmevia.brochure.galapagos.foliomodel.ImagePanOverlay;
import com.telmevia.brochure.galapagos.foliomodel.ImageSequenceOverlay;
import com.telmevia.brochure.galapagos.foliomodel.MultiStateOverlay;
import com.telmevia.brochure.galapagos.foliomodel.Overlay;
import com.telmevia.brochure.galapagos.foliomodel.PanoramaOverlay;
import com.telmevia.brochure.galapagos.foliomodel.ScrollableFrameOverlay;
import com.telmevia.brochure.galapagos.foliomodel.VideoOverlay;
import com.telmevia.brochure.galapagos.foliomodel.WebviewOverlay;
import com.telmevia.brochure.galapagos.model.Folio;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import javax.inject.Inject;

/**
 * Byte counting for the background download of an instant-viewable folio, and the fetching of
 * overlay assets for it. Each folio download gets its own instance, so the counters are not
 * shared; they are used from the download's worker thread only.
 */
public class InstantDownloadUtils {

    /**
     * Progress is measured in blocks of this many bytes: a count falls in block count / BLOCK_SIZE
     * with integer division, so 65000 bytes is block 2.
     */
    private static final long BLOCK_SIZE = 30000L;

    /**
     * Used only by handleOverlays in this class, so injection must happen before handleOverlays is
     * called.
     */
    @Inject InstantViewingUtils _instantViewingUtils;

    /**
     * Running byte total: set by initBackgroundDownload or resetProgress, and raised by
     * incBytesDownloaded.
     */
    private long _bytesDownloaded = 0;
    /**
     * Block index last taken as reported; only initBackgroundDownload and setPreviousBlock change
     * it.
     */
    private long _previousBlock = 0;

    @Inject
    public InstantDownloadUtils() {
    }

    /**
     * Starts counting from the bytes already downloaded. The progress block of that count is taken
     * as already reported.
     */
    public void initBackgroundDownload(long bytesAlreadyDownloaded, long totalBytes) {
        _bytesDownloaded = bytesAlreadyDownloaded;
        // Resuming at 65000 bytes gives block 2, so the blocks up to that point are not reported
        // again.
        _previousBlock = bytesAlreadyDownloaded / BLOCK_SIZE;
    }

    public void resetProgress(long processedBytes) {
        // Only the byte count is replaced; _previousBlock keeps whatever block was last recorded.
        _bytesDownloaded = processedBytes;
    }

    public void incBytesDownloaded(long bytes) {
        _bytesDownloaded += bytes;
    }

    public long getBytesDownloaded() {
        return _bytesDownloaded;
    }

    public long getPreviousBlock() {
        return _previousBlock;
    }

    public void setPreviousBlock(long block) {
        _previousBlock = block;
    }

    /**
     * Fetches every local asset of the overlay and of the overlays inside it, and counts the bytes.
     * Returns false if any asset could not be had; the others are still fetched.
     */
    public boolean handleOverlays(Folio folio, Overlay overlay) {
        List<String> paths = new ArrayList<String>();
        // Paths are gathered first and without repeats, so an asset shared by several nested
        // overlays is fetched only once.
        collectAssetPaths(overlay, paths);

        boolean success = true;
        for (String path : paths) {
            // Returns 0 when the file is already on disk, the bytes fetched, or -1 when the file
            // is missing and has no remote location.
            long bytes = _instantViewingUtils.backgroundDownloadAsset(folio, path);
            if (bytes < 0) {
                // A failure does not stop the loop; the remaining paths are still tried, and their
                // bytes still count.
                success = false;
            } else {
                incBytesDownloaded(bytes);
            }
        }
        return success;
    }

    private void collectAssetPaths(Overlay overlay, List<String> paths) {
        // An overlay whose type is not tested here adds no paths.
        if (overlay instanceof ImageOverlay) {
            ImageOverlay image = (ImageOverlay) overlay;
            // Unset assets are passed as null elements, which addAssets skips.
            addAssets(paths, Arrays.asList(image.landscapeAsset, image.portraitAsset, image.landscapePdfThumbnail, image.portraitPdfThumbnail));
        } else if (overlay instanceof ImagePanOverlay) {
            ImagePanOverlay pan = (ImagePanOverlay) overlay;
            addAssets(paths, Arrays.asList(pan.landscapeAsset, pan.portraitAsset));
        } else if (overlay instanceof ImageSequenceOverlay) {
            ImageSequenceOverlay sequence = (ImageSequenceOverlay) overlay;
            addAssets(paths, sequence.landscapeAssets);
            addAssets(paths, sequence.portraitAssets);
        } else if (overlay instanceof ButtonOverlay) {
            ButtonOverlay button = (ButtonOverlay) overlay;
            addAssets(paths, Arrays.asList(button.landscapeNormalAsset, button.landscapeDownAsset, button.landscapeSelectedAsset,
                    button.landscapeDisabledAsset, button.portraitNormalAsset, button.portraitDownAsset,
                    button.portraitSelectedAsset, button.portraitDisabledAsset));
        } else if (overlay instanceof PanoramaOverlay) {
            PanoramaOverlay panorama = (PanoramaOverlay) overlay;
            // The arrays are wrapped as lists so they go through the same null checks as the other
            // asset collections.
            addAssets(paths, Arrays.asList(panorama.landscapeAssets));
            addAssets(paths, Arrays.asList(panorama.portraitAssets));
        } else if (overlay instanceof AudioOverlay) {
            AudioOverlay audio = (AudioOverlay) overlay;
            // Besides the button images, the audio file itself is gathered when its URI is local.
            addLocalUri(paths, audio.uri);
            addAssets(paths, audio.landscapePlayAssets);
            addAssets(paths, audio.landscapePauseAssets);
            addAssets(paths, audio.portraitPlayAssets);
            addAssets(paths, audio.portraitPauseAssets);
        } else if (overlay instanceof VideoOverlay) {
            addLocalUri(paths, ((VideoOverlay) overlay).uri);
        } else if (overlay instanceof WebviewOverlay) {
            addLocalUri(paths, ((WebviewOverlay) overlay).uri);
        } else if (overlay instanceof HyperlinkOverlay) {
            HyperlinkOverlay hyperlink = (HyperlinkOverlay) overlay;
            addLocalUri(paths, hyperlink.upStateAssetUri);
            addLocalUri(paths, hyperlink.downStateAssetUri);
        } else if (overlay instanceof MultiStateOverlay) {
            // Every state is walked, in both orientations, so assets of states not shown yet are
            // fetched as well.
            for (MultiStateOverlay.State state : ((MultiStateOverlay) overlay).states.values()) {
                collectChildren(state.landscapeChildren, paths);
                collectChildren(state.portraitChildren, paths);
            }
        } else if (overlay instanceof ScrollableFrameOverlay) {
            ScrollableFrameOverlay frame = (ScrollableFrameOverlay) overlay;
            collectChildren(frame.landscapeChildren, paths);
            collectChildren(frame.portraitChildren, paths);
        }
    }

    /**
     * A null child collection adds nothing.
     */
    private void collectChildren(Collection<Overlay> children, List<String> paths) {
        if (children != null) {
            for (Overlay child : children) {
                // Recursion into nested frames or states ends at overlays that have no children.
                collectAssetPaths(child, paths);
            }
        }
    }

    /**
     * A null collection, or a null element within one, is skipped.
     */
    private static void addAssets(List<String> paths, Collection<? extends Asset> assets) {
        if (assets != null) {
            for (Asset asset : assets) {
                if (asset != null) {
                    addLocalUri(paths, asset.uri);
                }
            }
        }
    }

    /**
     * Only assets inside the folio (file URIs) are fetched; web links are left alone. A path seen
     * before is not added twice.
     */
    private static void addLocalUri(List<String> paths, Uri uri) {
        if (uri != null && (uri.getScheme() == null || "file".equals(uri.getScheme()))) {
            String path = uri.getPath();
            // The contains check is a linear scan of the list gathered so far.
            if (path != null && !paths.contains(path)) {
                paths.add(path);
            }
        }
    }
}
