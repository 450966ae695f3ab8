package com.telmevia.brochure.galapagos.library.operation;

import com.telmevia.brochure.galapagos.model.Folio;

/**
 * Tracks folio download operations and archive events.
 */
public interface DownloadManager {
    /**
     * Asks the manager to monitor a download operation.
     *
     * @param operation the download operation.
     */
    public void monitor(BaseFolioDownload<?> operation);

    /**
     * Informs the manager that a folio is being archived.
     *
     * @param folio the folio to archive.
     */
    public void informOfArchive(Folio folio);
}
