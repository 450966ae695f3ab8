/*
 * Downloads one folio part as a zip, checks it and unpacks it under the part's root, while
 * reporting byte progress through the Operation base. doWork records the server version as
 * installed, then either tries instant viewing, which fetches only the Folio.xml manifest and its
 * thumbnail assets, or runs the progressive path. The progressive path downloads into a temp file,
 * checks its MD5, extracts it, marks the part installed and deletes the temp file.
 * _bytesDownloaded, _contentLength and _serverSupportsRange carry state across reconnects, so a
 * paused run resumes from the temp file's length with a range request. Injected services are
 * filled by the inject adapter after construction.
 */
package com.telmevia.brochure.galapagos.library.operation;

import android.net.Uri;

import com.telmevia.brochure.galapagos.ViewerExceptionCode;
import com.telmevia.brochure.galapagos.debug.log.DpsLog;
import com.telmevia.brochure.galapagos.debug.log.DpsLogCategory;
import com.telmevia.brochure.galapagos.distribution.DistributionService;
import com.telmevia.brochure.galapagos.foliomodel.Tile;
import com.telmevia.brochure.galapagos.foliomodel.parser.FolioXmlReader;
import com.telmevia.brochure.galapagos.folioview.cache.ArticleCacheUtilities;
import com.telmevia.brochure.galapagos.folioview.controller.NavigationController;
import com.telmevia.brochure.galapagos.instantviewing.ContentProviderLocationReponse;
import com.telmevia.brochure.galapagos.instantviewing.InstantViewingUtils;
import com.telmevia.brochure.galapagos.library.operation.exceptions.DistributionException;
import com.telmevia.brochure.galapagos.library.operation.exceptions.PartDownloadException;
import com.telmevia.brochure.galapagos.model.Content;
import com.telmevia.brochure.galapagos.model.FolioPart;
import com.telmevia.brochure.galapagos.model.vo.ArticleDescriptor;
import com.telmevia.brochure.galapagos.persistence.PostConstruct;
import com.telmevia.brochure.galapagos.utils.FileUtils;
import com.telmevia.brochure.galapagos.utils.HttpUtils;
import com.telmevia.brochure.galapagos.utils.concurrent.BackgroundExecutor;
import com.telmevia.brochure.galapagos.utils.factories.StreamFactory;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.SQLException;
import java.util.Formatter;
import java.util.concurrent.CancellationException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipInputStream;

import javax.inject.Inject;

public class PartDownload extends Operation<PartDownload.Progress>
    implements PostConstruct
{

    /**
     * Source of the id, temp file, root, MD5 and versions for every phase; doWork throws if it is
     * null.
     */
    protected FolioPart<?> _part = null;
    /**
     * Starts true so the first request asks for a range from _bytesDownloaded; establishConnection
     * updates it from each response code, and once it is false every reconnect starts from byte 0.
     */
    private boolean _serverSupportsRange = true;

    /**
     * Content-Length of the last response, 0 before any connection; doProgressiveDownload skips
     * the download when the temp file already reaches it.
     */
    private long _contentLength = 0;
    /**
     * Bytes present in the temp file; it is seeded from the file's length, advanced after each
     * write and used as the range offset for each request.
     */
    private long _bytesDownloaded = 0;

    /**
     * Byte counts for the download, validation and extraction phases of one content item;
     * download() reports new objects made by cloneForUpdate, while this class sets the fields
     * directly when it builds a fresh one.
     */
    public static class Progress
    {

        protected long _totalBytes;
        protected long _bytesDownloaded = 0L;
        protected long _bytesValidated = 0L;
        protected long _bytesExtracted = 0L;
        protected Content<?> _content;

        /**
         * Provided so that we have some visibility into which content this
         * Progress corresponds to.
         */
        public Content<?> getContent()
        {
            return _content;
        }

        /**
         * We increment bytesDownloaded as we actually download content, but
         * update bytesValidated and bytesExtracted at the end of phases two and
         * three.
         */
        public long getTotalBytes()
        {
            // The total is read from the content once, at construction, and is carried unchanged
            // into every clone.
            return _totalBytes;
        }

        public long getBytesDownloaded()
        {
            return _bytesDownloaded;
        }

        public long getBytesValidated()
        {
            return _bytesValidated;
        }

        public long getBytesExtracted()
        {
            return _bytesExtracted;
        }

        public Progress(Content<?> content)
        {
            // doProgressiveDownload treats a download size of -1 as unknown, and that value is
            // copied here as the total.
            this._totalBytes = content.getDownloadSize();
            this._content = content;
        }

        protected Progress(long totalBytes, Content<?> content)
        {
            this._totalBytes = totalBytes;
            this._content = content;
        }

        /**
         * A null argument keeps the current value, so callers can change one phase at a time. For
         * example, cloneForUpdate(4096L, null, null) on a progress with validated 0 and extracted
         * 0 gives downloaded 4096, validated 0 and extracted 0, with the same total and content.
         */
        public Progress cloneForUpdate(Long bytesDownloaded, Long bytesValidated, Long bytesExtracted)
        {
            Progress clone = new Progress(_totalBytes, _content);
            clone._bytesDownloaded = (null == bytesDownloaded ? _bytesDownloaded : bytesDownloaded);
            clone._bytesValidated = (null == bytesValidated ? _bytesValidated : bytesValidated);
            clone._bytesExtracted = (null == bytesExtracted ? _bytesExtracted : bytesExtracted);
            return clone;
        }

        @Override
        public Progress clone()
        {
            // Unlike cloneForUpdate, this reads the total again from the content through the
            // public constructor instead of copying _totalBytes.
            Progress clone = new Progress(_content);
            clone._bytesDownloaded = _bytesDownloaded;
            clone._bytesValidated = _bytesValidated;
            clone._bytesExtracted = _bytesExtracted;
            return clone;
        }
    }

    // Force efficiently-sized buffered reads on FileInputStreams
    protected final static int BUFFER_SIZE = 100 * 1024;

    /**
     * Set by the inject adapter after construction; all of these injected fields are null until
     * injection runs.
     */
    @Inject
    NavigationController _navigationController;
    @Inject
    BackgroundExecutor _executor;
    @Inject
    DistributionService _distributionService;
    @Inject
    InstantViewingUtils _instantViewingUtils;
    @Inject
    StreamFactory _streamFactory;
    @Inject
    FileUtils _fileUtils;
    @Inject
    ArticleCacheUtilities _articleCacheUtilities;
    @Inject
    FolioXmlReader _folioXmlReader;

    public PartDownload(FolioPart<?> part)
    {
        super(true);
        _part = part;

        // These flags are read by the Operation base; download() and the checkForInterruption
        // calls are where a cancel or pause takes effect.
        _isCancelable = true;
        _isPausable = true;
        _isDeterminate = true;
        _isFailureTerminal = true;
    }

    @Override
    public void postConstruct()
    {
        super.postConstruct();
        // The base setup runs first, then the part is registered as this operation's owner.
        this.setOwner(_part);
    }

    public FolioPart<?> getPart()
    {
        return _part;
    }

    @Override
    public void doWork() throws Throwable
    {
        // Fails before any state is changed if the part is null.
        if (_part == null)
        { throw new IllegalStateException("setPart was never called for PartDownload"); }
        DpsLog.v(DpsLogCategory.DOWNLOAD, "%s Size: %s bytes", _part.getId(), _part.getDownloadSize());

        // The version is recorded before any bytes arrive; cleanUp and the instant-viewing error
        // path reset it to -1.
        _part.setInstalledVersion(_key, _part.getCurrentServerVersion());

        try
        {
            // A persist failure is only logged, and the download continues.
            _part.persist();
        }
        catch (SQLException e)
        {
            DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to persist part.");
        }

        // Instant viewing is chosen per folio, and the part with the id HTMLResources is excluded
        // from it.
        boolean doInstantViewing = getPart().getFolio().isInstantViewable();
        // HTMLResources always takes the progressive download path
        if (doInstantViewing && _part.getId().contentEquals("HTMLResources"))
        {
            DpsLog.d(DpsLogCategory.INSTANTVIEWING, "HTMLResources. Progressive download HTMLResources");
            doInstantViewing = false;
        }
        if (doInstantViewing == true)
        {
            // A false result means the manifest response said the article is not instant viewable;
            // an exception thrown inside doInstantViewing is rethrown and does not lead to this
            // fallback.
            if (doInstantViewing() == false)
            {
                DpsLog.e(DpsLogCategory.INSTANTVIEWING,
                    "Article cannot instant view, falling back to progressive. Article = %s", _part.getServerId());
                doProgressiveDownload();
            }
        }
        else
        {
            doProgressiveDownload();
        }
    }

    /**
     * Runs download, validate and extract in order, timing and logging each one; validate and
     * extract read the temp file, so the download must finish or be skipped first.
     */
    private void doProgressiveDownload() throws Throwable
    {
        long start = System.currentTimeMillis();

        // get temp file download size to resume download operation
        if (_part.getTempFile(_key).exists())
        {
            // A temp file left by an earlier run or pause sets the resume point; for example, a
            // 300 KB temp file makes the next request start at byte 307200.
            _bytesDownloaded = (int) _part.getTempFile(_key).length();
        }

        // The network is skipped when the temp file already covers the last known Content-Length
        // or the part's download size; a size of -1 turns off the second test.
        if ((_contentLength != 0 && _bytesDownloaded >= _contentLength)
            || (_part.getDownloadSize() != -1 && _bytesDownloaded >= _part.getDownloadSize()))
        {
            // don't download the file again
        }
        else
        {
            try
            {
                download();
            }
            catch (DistributionException e)
            {
                // A 416 response means the requested offset is at or past the end of the file,
                // which is treated here as a complete download; any other distribution error
                // propagates.
                if (e.getResponseCode() == 416)
                {
                    // we must already have the max bytes for this part, download unnecessary
                }
                else
                {
                    throw e;
                }
            }
        }
        DpsLog.v(DpsLogCategory.DOWNLOAD, "%s Down: %sms", _part.getId(), (System.currentTimeMillis() - start));

        start = System.currentTimeMillis();
        try
        {
            // A missing MD5 algorithm only logs a warning, and extraction then goes ahead without
            // the check.
            validate();
        }
        catch (NoSuchAlgorithmException e)
        {
            DpsLog.w(DpsLogCategory.DOWNLOAD, e);
        }
        DpsLog.v(DpsLogCategory.DOWNLOAD, "%s Val: %sms", _part.getId(), (System.currentTimeMillis() - start));

        start = System.currentTimeMillis();
        extract();
        DpsLog.v(DpsLogCategory.DOWNLOAD, "%s Extr: %sms", _part.getId(), (System.currentTimeMillis() - start));

        start = System.currentTimeMillis();
        long part_size = _part.getDownloadSize();

        // After extraction all three counters are set to the part's download size, so the final
        // report shows every phase complete.
        Progress progress = new Progress(_part);
        progress._bytesDownloaded = part_size;
        progress._bytesValidated = part_size;
        progress._bytesExtracted = part_size;
        updateProgress(progress);

        // The part is marked installed before the temp file is deleted, and a deletion problem is
        // only logged.
        _part.setInstalled(_key, true);

        deleteTempFiles();
    }

    /**
     * Under _progressLock, the first call builds the progress from the temp file's length, so a
     * part with a partial download reports the bytes already on disk.
     */
    @Override
    public Progress getProgress()
    {
        synchronized (_progressLock)
        {
            if (super.getProgress() == null)
            {
                resetProgress();
                super.getProgress()._content = _part;
            }
            return super.getProgress();
        }
    }

    @Override
    protected void cleanUp()
    {
        // On any end state other than FAILED, the installed version is reset and the temp file
        // removed; a failed run keeps its temp file, which doProgressiveDownload would resume
        // from.
        if (!getState().equals(OperationState.FAILED))
        {
            _part.setInstalledVersion(_key, -1);
            deleteTempFiles();
        }
    }

    /**
     * Opens the download connection for the part, resuming from
     * _bytesDownloaded when the server supports ranges.
     */
    private HttpURLConnection establishConnection() throws DistributionException, IOException
    {
        // Once a server has answered without range support, each later connection asks from byte
        // 0.
        if (!_serverSupportsRange)
        {
            _bytesDownloaded = 0;
        }
        final HttpURLConnection connection = _distributionService.getConnectionForPartDownload(_part, _bytesDownloaded);
        connection.connect(); // may throw ioex
        final int responseCode = connection.getResponseCode();
        // Any non-success status becomes a DistributionException that carries the code, which
        // doProgressiveDownload checks for 416.
        if (!HttpUtils.isHttpSuccessful(responseCode))
        { throw new DistributionException(ViewerExceptionCode.BAD_RESPONSE, "Failed to download " + _part, null,
            connection.getURL(), responseCode); }
        String contentType = connection.getContentType();
        // Only the two zip content types are accepted, and anything else fails before the body is
        // read.
        if (!contentType.contains("application/vnd.adobe.article+zip") && !contentType.contains("application/vnd.adobe.folio+zip"))
        { throw new DistributionException(ViewerExceptionCode.UNEXPECTED_CONTENT_TYPE, "Failed to download " + _part
            + " because contentType was: " + connection.getContentType(), null, connection.getURL(), responseCode); }

        // HttpURLConnection.getContentLength returns -1 when the header is absent.
        _contentLength = connection.getContentLength();
        // Learn from the response code whether the server supports range
        // requests.
        _serverSupportsRange = HttpUtils.canSupportRange(responseCode);
        // For example, if a request for a range from byte 307200 gets a success code that does not
        // allow ranges, the count drops to 0; download() then opens the temp file in overwrite
        // mode because it sees a zero count.
        if (!_serverSupportsRange && (_bytesDownloaded != 0))
        {
            // the download restarts without range, so restart the counter at
            // zero.
            _bytesDownloaded = 0;
        }
        return connection;
    }

    /**
     * Streams the response body into the temp file in BUFFER_SIZE chunks, reporting progress after
     * each write and checking for pause or cancel; the finally block closes the streams and
     * disconnects.
     */
    private void download() throws DistributionException, PartDownloadException
    {
        InputStream input = null;
        OutputStream output = null;
        HttpURLConnection connection = null;

        try
        {

            try
            {
                connection = establishConnection(); // may throw ioex
                input = connection.getInputStream();
            }
            catch (IOException e)
            {
                throw new PartDownloadException(ViewerExceptionCode.NETWORK_UNAVAILABLE,
                    "There was a problem establishing a connection to the server for download of " + _part, e);
            }

            try
            {
                // Appends when resuming so the earlier bytes stay, and overwrites otherwise so
                // data left from an unranged restart is dropped.
                if (_bytesDownloaded > 0)
                {
                    output = _streamFactory.createFileOutputStream(_part.getTempFile(_key), true);
                }
                else
                {
                    output = _streamFactory.createFileOutputStream(_part.getTempFile(_key), false);
                }
            }
            catch (IOException e)
            {
                throw new PartDownloadException(ViewerExceptionCode.INTERNAL_FILESYSTEM_EXCEPTION,
                    "There was a problem opening the temp file for download of " + _part, e);
            }

            byte[] dataBuffer = new byte[BUFFER_SIZE];
            int numberOfBytesRead;
            while (true)
            {
                try
                {
                    numberOfBytesRead = input.read(dataBuffer);
                }
                catch (IOException e)
                {
                    throw new PartDownloadException(ViewerExceptionCode.NETWORK_UNAVAILABLE, "Failed during download of "
                        + _part, e);
                }
                if (numberOfBytesRead == -1)
                {
                    // then we're done reading
                    break;
                }

                try
                {
                    output.write(dataBuffer, 0, numberOfBytesRead);
                }
                catch (IOException e)
                {
                    throw new PartDownloadException(ViewerExceptionCode.INTERNAL_FILESYSTEM_EXCEPTION,
                        "Failed during writing of downloaded content from " + _part, e);
                }

                // The count covers the whole part, including bytes from earlier runs; only the
                // downloaded figure changes, while validated and extracted carry over.
                _bytesDownloaded = _bytesDownloaded + numberOfBytesRead;
                if (getProgress() != null)
                {
                    updateProgress(getProgress().cloneForUpdate(_bytesDownloaded, null, null));
                }
                else
                {
                    updateProgress(new Progress(_part).cloneForUpdate(_bytesDownloaded, null, null));
                }

                // The check runs after each chunk under this object's monitor, so a pause or
                // cancel takes effect within one buffer of data.
                synchronized (this)
                {
                    // Check for interrupt (cancel or pause) from outside.
                    if (wasInterrupted())
                    {
                        try
                        {
                            // The connection is dropped before waiting, so no stream is held open
                            // during a pause; errors while closing are ignored.
                            input.close();
                            connection.disconnect();
                        }
                        catch (IOException e)
                        {
                        }

                        // If the operation is not paused, a cancel cleans up and throws
                        // CancellationException, and any other interruption throws
                        // SuspensionException to end this run.
                        boolean paused = isPaused();
                        if (!paused)
                        {
                            // cancel...
                            if (isCancelled())
                            {
                                cleanUp();
                                throw new CancellationException();
                            }
                            throw new SuspensionException();
                        }

                        try
                        {
                            // A pause blocks here; if the wait is interrupted, the same
                            // cancel-or-suspend choice is made.
                            waitForResume();
                        }
                        catch (InterruptedException e)
                        {
                            if (isCancelled())
                            {
                                cleanUp();
                                throw new CancellationException();
                            }
                            throw new SuspensionException();
                        }

                        try
                        {
                            // On resume, a new connection asks from the current count; if the
                            // server no longer allows ranges, the count is now 0 and the temp file
                            // is reopened for overwrite.
                            connection = establishConnection();
                            input = connection.getInputStream();
                            if (_bytesDownloaded == 0)
                            {
                                output.close();
                                output = _streamFactory.createFileOutputStream(_part.getTempFile(_key), false);
                            }
                        }
                        catch (IOException e)
                        {
                            throw new PartDownloadException(ViewerExceptionCode.NETWORK_UNAVAILABLE,
                                "There was a problem establishing a connection to the server for download of " + _part,
                                e);
                        }
                    }
                }
            }

            // On a normal finish that ends short of the expected total, the downloaded count is
            // raised to the total so the progress display completes.
            if (getProgress() != null && getProgress()._bytesDownloaded < getProgress()._totalBytes && !isCancelled()
                && !isSuspended())
            {
                updateProgress(getProgress().cloneForUpdate(getProgress()._totalBytes, null, null));
            }

        }
        finally
        {
            if (output != null)
            {
                try
                {
                    output.close();
                }
                catch (IOException e)
                {
                }
            }
            if (input != null)
            {
                try
                {
                    input.close();
                }
                catch (IOException e)
                {
                }
            }
            if (connection != null)
            {
                connection.disconnect();
            }
        }
    }

    /**
     * Computes the MD5 of the whole temp file and compares it, as lowercase hex, with the part's
     * stored MD5; staging folios skip the comparison.
     */
    private void validate() throws NoSuchAlgorithmException, PartDownloadException, InterruptedException
    {
        MessageDigest md5Digest = _streamFactory.getMD5Digest();

        InputStream input = null;
        try
        {
            File partFile = _part.getTempFile(_key);
            input = _streamFactory.createFileInputStream(partFile);

            byte[] dataBuffer = new byte[BUFFER_SIZE];
            int numberOfBytesRead;
            while (true)
            {
                numberOfBytesRead = input.read(dataBuffer);
                if (numberOfBytesRead > 0)
                {
                    // update digest with contents of downloaded file
                    md5Digest.update(dataBuffer, 0, numberOfBytesRead);
                    // Interruption is checked once per chunk, so a long hash can be stopped.
                    checkForInterruption();
                }
                if (numberOfBytesRead == -1)
                {
                    // then we're done reading / digesting
                    break;
                }
            }
        }
        catch (IOException e)
        {
            throw new PartDownloadException(ViewerExceptionCode.INTERNAL_FILESYSTEM_EXCEPTION,
                "There was a problem accessing the local temp file for " + _part, e);
        }
        finally
        {
            // always be sure to update progress when we're really done
            // validating
            if (getProgress()._bytesValidated < getProgress()._totalBytes)
            {
                // This runs even when reading fails, so the validated count reaches the total
                // whether or not the hash finished.
                updateProgress(getProgress().cloneForUpdate(null, getProgress()._totalBytes, null));
            }
            if (input != null)
            {
                try
                {
                    input.close();
                }
                catch (IOException e)
                {
                }
            }
        }

        // compare the computed md5 value with the stored one
        byte[] normalizedDigest = md5Digest.digest();

        md5Digest.reset();

        StringBuilder hexString = new StringBuilder(normalizedDigest.length * 2);
        Formatter formatter = new Formatter(hexString);

        for (byte digestByte : normalizedDigest)
        {
            // %02x prints each signed byte as two lowercase hex digits, for example -1 as "ff" and
            // 10 as "0a", so a 16-byte digest gives a 32-character string.
            formatter.format("%02x", digestByte);
        }
        String digest = hexString.toString();
        formatter.close();

        // On a mismatch, the temp file is deleted so the next run starts from zero, the navigation
        // controller goes to the library, and INVALID_MD5 is thrown.
        if (_part.getFolio().isStage() == false && !digest.equals(_part.getMd5()))
        {
            try
            {
                _part.getTempFile(_key).delete();
            }
            catch (IOException e)
            {
            }
            _navigationController.gotoLibrary();
            String message = "MD5 check failed for " + _part.getId();
            throw new PartDownloadException(ViewerExceptionCode.INVALID_MD5, message);
        }
    }

    /**
     * Fetches only the article's Folio.xml manifest and the thumbnail assets it names, not the
     * whole zip. It returns false without error when the response says the article is not instant
     * viewable. Any exception is logged, the part is marked not ready to parse and its version
     * reset, the manifest file is removed, and the exception is rethrown.
     */
    private boolean doInstantViewing() throws Throwable
    {
        boolean ret = false;
        Throwable throwable = null;
        File file = null;
        File root = getPart().getRoot();
        String fileName = root.getAbsolutePath() + File.separator + "Folio.xml";
        String serverId = getPart().getServerId();
        String version = String.valueOf(getPart().getCurrentServerVersion());

        DpsLog.d(DpsLogCategory.INSTANTVIEWING, "**Low Res download article = %s", serverId);
        try
        {
            // Get the Folio.xml manifest for the article...
            ContentProviderLocationReponse cploRsp = _instantViewingUtils.downloadManifest(serverId, version, fileName);
            if (cploRsp.getInstantViewable())
            {
                file = new File(fileName);
                InputStream manifestFileStream = _streamFactory.createFileInputStream(file);
                boolean rightBinding = getPart().getFolio().isRightBinding();
                _articleCacheUtilities.postProcessManifestFile(file, root, rightBinding);
                ArticleDescriptor articleDescriptor = _folioXmlReader.readArticleFolioXml(
                    manifestFileStream, root, rightBinding);

                if (articleDescriptor.tocThumbnail != null)
                {
                    Uri uri = Uri.parse(articleDescriptor.tocThumbnail);

                    // parse the toc thumbnail path for the assetName
                    String[] split = articleDescriptor.tocThumbnail
                        .split(getPart().getRoot().getAbsolutePath() + "/");
                    // Splitting on the root path plus "/" leaves the path relative to the root in
                    // the second element; for example, "/data/p1/img/t.png" under the root
                    // "/data/p1" gives "img/t.png". A path outside the root gives one element and
                    // no asset.
                    String assetName = split.length > 1 ? split[1] : null;

                    // if there is a cache URL and asset name, get asset
                    if (cploRsp.getAssetBase() != null && assetName != null)
                    {
                        // An asset is fetched only when the response gave an asset base.
                        _instantViewingUtils.partDownloadAsset(uri.getPath(), cploRsp.getAssetBase(), assetName);
                    }
                }
                // download portraitTiles asset resources
                if (articleDescriptor.portraitTiles != null)
                {
                    for (Tile tile : articleDescriptor.portraitTiles)
                    {
                        // Checked for each tile, so a pause or cancel stops the run between asset
                        // fetches.
                        checkForInterruption();
                        if (tile.browseThumbnail != null && tile.browseThumbnail.uri != null)
                        {
                            String assetPortraitPath = tile.browseThumbnail.uri.getPath();

                            // parse the portrait path for the assetName
                            String[] split = assetPortraitPath.split(getPart().getRoot().getAbsolutePath()
                                + "/");
                            String assetName = split.length > 1 ? split[1] : null;

                            // if there is a cache URL asset name, get the asset
                            if (cploRsp.getAssetBase() != null && assetName != null)
                            {
                                _instantViewingUtils.partDownloadAsset(assetPortraitPath, cploRsp.getAssetBase(),
                                    assetName);
                            }
                        }
                    }
                }

                // download landscapeTiles asset resources
                if (articleDescriptor.landscapeTiles != null)
                {
                    for (Tile tile : articleDescriptor.landscapeTiles)
                    {
                        checkForInterruption();
                        if (tile.browseThumbnail != null && tile.browseThumbnail.uri != null)
                        {
                            String assetLandscapePath = tile.browseThumbnail.uri.getPath();

                            // parse the landscape path for the assetName
                            String[] split = assetLandscapePath.split(getPart().getRoot().getAbsolutePath()
                                + "/");
                            String assetName = split.length > 1 ? split[1] : null;

                            // if there is a cache URL asset name, get the asset
                            if (cploRsp.getAssetBase() != null && assetName != null)
                            {
                                _instantViewingUtils.partDownloadAsset(assetLandscapePath, cploRsp.getAssetBase(),
                                    assetName);
                            }
                        }
                    }
                }

                // Tell the Part that it is ready to be parsed.
                getPart().setReadyToBeParsed(true);

                // True is returned only after every listed asset has been requested and the part
                // is marked ready to parse.
                ret = true;
            }
        }
        catch (Throwable t)
        {
            // The throwable is kept so the finally block can undo state before it is rethrown.
            throwable = t;
        }
        finally
        {
            if (throwable != null)
            {
                // Mark the Part as being non-instant-viewable...
                DpsLog.e(DpsLogCategory.INSTANTVIEWING, throwable, "Instant viewing part download failure. Article = %s", _part.getServerId());
                getPart().setReadyToBeParsed(false);
                _part.setInstalledVersion(_key, -1);
                // file is still null when the failure came before the manifest was found instant
                // viewable, so the path is rebuilt to remove any manifest there.
                if (file == null)
                {
                    file = new File(fileName);
                }
                if (file.exists())
                {
                    file.delete();
                }
            }
        }

        if (throwable != null)
        {
            throw throwable;
        }

        return ret;
    }

    /**
     * Unzips the temp file into the part's root one entry at a time, rejects any entry that
     * resolves outside the root, runs postProcessManifestFile on each Folio.xml after writing it,
     * and checks for interruption after each chunk. Zip format errors become EXTRACTION_EXCEPTION
     * and other I/O errors become SD_FILESYSTEM_ERROR.
     */
    private void extract() throws PartDownloadException, InterruptedException
    {
        StreamFactory.MonitoredInputStream inputStream = null;
        ZipInputStream zipInputStream = null;
        OutputStream output = null;
        try
        {
            inputStream = _streamFactory.createMonitoredFileInputStream(_part.getTempFile(_key), BUFFER_SIZE);
            zipInputStream = _streamFactory.createZipInputStream(inputStream);
            byte[] dataBuffer = new byte[BUFFER_SIZE];
            ZipEntry item;
            int numberOfBytesRead;
            // The canonical root is computed once; the check below adds a separator so that a
            // sibling such as "<root>2/x" fails the prefix test.
            String rootPath = _part.getRoot().getCanonicalPath();
            while ((item = zipInputStream.getNextEntry()) != null)
            {
                String name = item.getName();
                boolean isHtmlManifest = name.equalsIgnoreCase("Folio.xml");
                // For example, an entry named "../x" resolves to the root's parent directory and
                // is rejected below.
                File archivedFile = _fileUtils.createFile(_part.getRoot().getAbsolutePath() + File.separator + name);
                // reject entries that would land outside the part's root
                if (!archivedFile.getCanonicalPath().startsWith(rootPath + File.separator))
                {
                    throw new PartDownloadException(ViewerExceptionCode.EXTRACTION_EXCEPTION,
                        "There was a problem extracting " + _part);
                }
                if (!item.isDirectory())
                {
                    // Parent directories are created and any old file is removed before writing.
                    archivedFile.getParentFile().mkdirs();
                    archivedFile.delete();
                    try
                    {
                        output = _streamFactory.createFileOutputStream(archivedFile, false, BUFFER_SIZE);
                    }
                    catch (IOException e)
                    {
                        throw new PartDownloadException(ViewerExceptionCode.SD_FILESYSTEM_ERROR,
                            "Problem writing " + _part + " to SD storage location.", e);
                    }
                    while ((numberOfBytesRead = zipInputStream.read(dataBuffer)) != -1)
                    {
                        try
                        {
                            output.write(dataBuffer, 0, numberOfBytesRead);
                        }
                        catch (IOException e)
                        {
                            throw new PartDownloadException(ViewerExceptionCode.SD_FILESYSTEM_ERROR,
                                "There was a problem writing " + _part + " to SD storage.", e);
                        }
                        checkForInterruption();
                    }

                    // The manifest is closed first so postProcessManifestFile sees the complete
                    // file, and output is set to null so it is not closed twice.
                    if (isHtmlManifest)
                    {
                        try
                        {
                            output.close();
                            output = null;
                        }
                        catch (IOException e)
                        {
                        }
                        _articleCacheUtilities.postProcessManifestFile(archivedFile, _part.getRoot(), _part.getFolio().isRightBinding());
                    }

                    if (output != null)
                    {
                        output.close();
                    }

                }
                else
                {
                    if (!archivedFile.exists())
                    {
                        archivedFile.mkdirs();
                    }
                }
                zipInputStream.closeEntry();
            }
            // These streams are closed here on success; the finally block closes them again and
            // ignores errors.
            zipInputStream.close();
            inputStream.close();
        }
        catch (ZipException e)
        {
            throw new PartDownloadException(ViewerExceptionCode.EXTRACTION_EXCEPTION, "There was a problem extracting "
                + _part, e);
        }
        catch (IOException e)
        {
            throw new PartDownloadException(ViewerExceptionCode.SD_FILESYSTEM_ERROR, "There was a problem extracting "
                + _part, e);
        }
        finally
        {
            if (zipInputStream != null)
            {
                try
                {
                    zipInputStream.close();
                }
                catch (IOException e)
                {
                }
            }
            if (output != null)
            {
                try
                {
                    output.close();
                }
                catch (IOException e)
                {
                }
            }
            if (inputStream != null)
            {
                try
                {
                    inputStream.close();
                }
                catch (IOException e)
                {
                }
            }
            // As in validate, the extracted count is set to the total even when extraction failed.
            if (getProgress()._bytesExtracted < getProgress()._totalBytes)
            {
                updateProgress(getProgress().cloneForUpdate(null, null, getProgress()._totalBytes));
            }
        }
    }

    /**
     * An IOException from getTempFile is only logged.
     */
    private void deleteTempFiles()
    {
        try
        {
            _part.getTempFile(_key).delete();
        }
        catch (IOException e)
        {
            DpsLog.e(DpsLogCategory.DOWNLOAD, e);
        }
    }

    /**
     * Seeds progress from the temp file's current length, which File.length gives as 0 for a
     * missing file, so a reopened part shows its partial download; the validated and extracted
     * counts start at 0.
     */
    private void resetProgress()
    {
        File temp = null;
        try
        {
            temp = _part.getTempFile(_key);
        }
        catch (IOException e)
        {
            DpsLog.e(DpsLogCategory.DOWNLOAD,
                "There was a problem reading the temp progress file for this foliodownload: [%s]", this, e);
        }

        if (temp != null)
        {
            Progress progress = new Progress(_part);
            progress._bytesDownloaded = temp.length();
            progress._bytesValidated = 0L;
            progress._bytesExtracted = 0L;
            setProgress(progress);
        }
    }
}
