package com.telmevia.brochure.galapagos.instantviewing;

import android.net.Uri;

import com.telmevia.brochure.galapagos.debug.log.DpsLog;
import com.telmevia.brochure.galapagos.debug.log.DpsLogCategory;
import com.telmevia.brochure.galapagos.model.Folio;
import com.telmevia.brochure.galapagos.utils.FileUtils;
import com.telmevia.brochure.galapagos.utils.HttpUtils;
import com.telmevia.brochure.galapagos.utils.factories.StreamFactory;
import com.google.common.io.ByteStreams;
import com.google.common.io.Closeables;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Instant viewing: reading an article's assets from the cloud before its folio is fully
 * downloaded. The feature is off in this viewer (SettingsService.isInstantViewingTurnedOn()), and
 * the location service that would say where an article's single assets live is not part of it.
 * So no article is reported as instant viewable, and callers take their normal paths: the full
 * download of each part, and local files for images and media. Single assets are fetched only
 * where the caller already has their base URL.
 */
@Singleton
public class InstantViewingUtils {

    @Inject FileUtils _fileUtils;
    @Inject HttpUtils _httpUtils;
    @Inject StreamFactory _streamFactory;

    @Inject
    public InstantViewingUtils() {
    }

    /**
     * Asks where the given article version can be read from and, when a destination is given,
     * saves its manifest there. No location service is available, so the answer is always "not
     * instant viewable" and nothing is saved; callers then fall back to the full download.
     */
    public ContentProviderLocationReponse downloadManifest(String serverId, String version, String destinationPath) throws IOException {
        DpsLog.d(DpsLogCategory.INSTANTVIEWING, "No content location service; article %s (version %s) is not instant viewable", serverId, version);
        // Always false with a null location, whatever the arguments.
        return new ContentProviderLocationReponse(false, null);
    }

    /**
     * Makes sure the asset at the given local path is on disk. Returns the number of bytes
     * fetched, 0 if the file is already there, or -1 if it is missing and has no known remote
     * location.
     */
    public long backgroundDownloadAsset(Folio folio, String assetPath) {
        // A null path counts as missing and gives -1 rather than throwing.
        if (assetPath != null && _fileUtils.pathExists(assetPath)) {
            return 0;
        }

        // folio may be null; null is logged in place of its id.
        DpsLog.w(DpsLogCategory.INSTANTVIEWING, "Asset %s of folio %s is missing and has no remote location", assetPath, folio != null ? folio.getId() : null);
        return -1;
    }

    /**
     * Fetches assetName from under assetBaseUrl and saves it at localAssetPath, creating the
     * folders it needs.
     */
    public void partDownloadAsset(String localAssetPath, String assetBaseUrl, String assetName) throws IOException {
        String url = assetBaseUrl.endsWith("/") ? assetBaseUrl + assetName : assetBaseUrl + "/" + assetName;
        HttpURLConnection connection = _httpUtils.createConnection(url, null);
        // createConnection may return null; it is turned into an IOException so callers handle one
        // kind of failure.
        if (connection == null) {
            throw new IOException("Unable to open a connection to " + url);
        }

        InputStream in = null;
        OutputStream out = null;
        try {
            connection.connect();
            int status = connection.getResponseCode();
            // The status is checked before any file or folder is touched, so a failed request
            // leaves nothing at localAssetPath.
            if (!HttpUtils.isHttpSuccessful(status)) {
                throw new IOException("Asset request " + url + " failed with status " + status);
            }

            File file = new File(localAssetPath);
            File parent = file.getParentFile();
            // A null parent means a bare file name, written relative to the working directory with
            // no folder to create.
            if (parent != null && !parent.exists() && !parent.mkdirs()) {
                throw new IOException("Unable to create folder " + parent);
            }

            in = connection.getInputStream();
            // false means an existing file is overwritten rather than appended to.
            out = _streamFactory.createFileOutputStream(file, false);
            try {
                ByteStreams.copy(in, out);
                // Closed inside this try so a failure while flushing on close also counts as a
                // failed copy and removes the file.
                out.close();
            } catch (IOException e) {
                // A failed copy deletes the partial file, so a later pathExists check does not
                // take a truncated asset for a complete one.
                Closeables.close(out, true);
                file.delete();
                throw e;
            }
        } finally {
            // Covers exits before the copy, when out is null or still open. Close errors are
            // swallowed so the first exception is the one thrown.
            Closeables.close(out, true);
            Closeables.closeQuietly(in);
            // Runs on every path, including each throw above.
            connection.disconnect();
        }
    }

    /**
     * The URI to play a media asset from. A local file that is missing would be played from its
     * remote location, but none is known, so the given URI is returned in every case.
     */
    public Uri getRemoteUriIfNecessary(Uri uri) {
        // Only file URIs and scheme-less paths are checked; other schemes pass through without a
        // log.
        if (uri != null && (uri.getScheme() == null || "file".equals(uri.getScheme()))
                && uri.getPath() != null && !_fileUtils.pathExists(uri.getPath())) {
            DpsLog.w(DpsLogCategory.INSTANTVIEWING, "Media %s is missing and has no remote location", uri);
        }
        return uri;
    }

    /**
     * The bytes of an image asset that is not (yet) on disk, or null if they cannot be had. A file
     * that has appeared in the meantime is read; otherwise there is no remote location to fetch
     * it from.
     */
    public byte[] onDemandDownloadRasterAsset(String localPath) {
        // null is returned both for a missing file and for one that fails to read.
        if (localPath != null && _fileUtils.pathExists(localPath)) {
            InputStream in = null;
            try {
                in = _streamFactory.createFileInputStream(new File(localPath));
                return ByteStreams.toByteArray(in);
            } catch (IOException e) {
                DpsLog.e(DpsLogCategory.INSTANTVIEWING, e, "Unable to read raster asset %s", localPath);
            } finally {
                Closeables.closeQuietly(in);
            }
        } else {
            DpsLog.w(DpsLogCategory.INSTANTVIEWING, "Raster asset %s is missing and has no remote location", localPath);
        }
        return null;
    }
}
