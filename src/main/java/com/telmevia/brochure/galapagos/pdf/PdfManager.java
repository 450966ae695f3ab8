/*
 * Singleton that hands out one shared PdfLibrary, created lazily through a holder class the first
 * time getPdfLibrary is called.
 */
package com.telmevia.brochure.galapagos.pdf;

import com.adobe.reader.PdfLibrary;
import com.telmevia.brochure.galapagos.MainApplication;
import com.telmevia.brochure.galapagos.utils.concurrent.BackgroundExecutor;
import com.telmevia.brochure.galapagos.utils.concurrent.PrioritizedTaskScheduler;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class PdfManager {

    @Inject
    BackgroundExecutor _backgroundExecutor;

    PrioritizedTaskScheduler<Integer> _taskScheduler = new PrioritizedTaskScheduler<Integer>(_backgroundExecutor, 1);

    @Inject
    public PdfManager() {
        super();
    }

    /**
     * The JVM runs class initialization once and thread-safely, so the library is built on first
     * access. MainApplication.getAppContext() must return a usable context by then.
     */
    private static class PdfLibraryHolder {
        public static final PdfLibrary instance = new PdfLibrary(MainApplication.getAppContext());
    }

    public PdfLibrary getPdfLibrary() {
        return PdfLibraryHolder.instance;
    }
}
