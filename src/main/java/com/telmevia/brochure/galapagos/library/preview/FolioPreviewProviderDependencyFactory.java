/*
 * Builds the collaborators FolioPreviewProvider needs: a memory cache, a disk cache, a remote
 * preview source and prefetchers. It builds them from shared services handed to its constructor
 * plus the field-injected database helper. Each create method returns a new object on every call.
 * The provider calls the cache and source methods once, in its own constructor, and calls
 * createPreviewPrefetcher each time it starts a new prefetcher.
 */
package com.telmevia.brochure.galapagos.library.preview;

import android.content.Context;

import com.telmevia.brochure.galapagos.MainApplication;
import com.telmevia.brochure.galapagos.distribution.DistributionService;
import com.telmevia.brochure.galapagos.image.BitmapFactory;
import com.telmevia.brochure.galapagos.model.Folio;
import com.telmevia.brochure.galapagos.model.Orientation;
import com.telmevia.brochure.galapagos.persistence.ApplicationOpenHelper;
import com.telmevia.brochure.galapagos.signal.SignalFactory;
import com.telmevia.brochure.galapagos.utils.FileUtils;
import com.telmevia.brochure.galapagos.utils.concurrent.BackgroundExecutor;
import com.telmevia.brochure.galapagos.utils.factories.StreamFactory;

import java.io.File;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class FolioPreviewProviderDependencyFactory {
	/**
	 * Name of the app-private directory handed to the disk cache.
	 */
	private static final String DISK_CACHE_DIRECTORY_NAME = "FolioPreviewProviderCache";

	/**
	 * Set by field injection after the constructor returns. It is null inside the constructor and
	 * usable only in later calls such as createDiskCache.
	 */
	@Inject ApplicationOpenHelper _helper;

	private final SignalFactory _signalFactory;
	private final BackgroundExecutor _executor;

	private final FileUtils _fileUtils;
	private final BitmapFactory _bitmapFactory;
	private final StreamFactory _streamFactory;
	private final DistributionService _distributionService;

	@Inject
	public FolioPreviewProviderDependencyFactory(SignalFactory signalFactory, BackgroundExecutor executor,
	                                             FileUtils fileUtils, BitmapFactory bitmapFactory,
	                                             StreamFactory streamFactory,
	                                             DistributionService distributionService) {
		super();
		_signalFactory = signalFactory;
		_executor = executor;
		_fileUtils = fileUtils;
		_bitmapFactory = bitmapFactory;
		_streamFactory = streamFactory;
		_distributionService = distributionService;
	}

	private static File getCacheDirectory() {
		// Context.getDir creates the directory if it does not exist, and MODE_PRIVATE keeps it
		// private to this app.
		return MainApplication.getAppContext().getDir(DISK_CACHE_DIRECTORY_NAME, Context.MODE_PRIVATE);
	}

	public PreviewCache createDiskCache() {
		// Each call makes a new RecordManager over the injected helper, so each disk cache gets
		// its own record manager.
		return new DiskPreviewCache(getCacheDirectory(), new DiskPreviewCache.RecordManager(_helper), _fileUtils,
		                            _streamFactory, _bitmapFactory, _executor);
	}

	public PreviewCache createMemoryCache() {
		return new MemoryPreviewCache();
	}

	public PreviewProvider createRemotePreviewProvider() {
		return new RemotePreviewProvider(_distributionService, _bitmapFactory);
	}

	public PreviewPrefetcher createPreviewPrefetcher(PreviewCache cache,
	                                                 FolioPreviewProvider provider,
	                                                 PreviewLoadPriority.PreviewLoadPriorityGenerator priorityGenerator,
	                                                 int portraitWidth,
	                                                 int landscapeWidth,
	                                                 List<Folio> folios,
	                                                 Orientation overridingOrientation) {
		// The caller's widths, folio list and orientation are passed through as given, and the
		// shared signal factory and executor are added here.
		return new PreviewPrefetcher(cache, provider,
		                             priorityGenerator, portraitWidth, landscapeWidth, folios,
		                             overridingOrientation, _signalFactory, _executor);
	}
}
