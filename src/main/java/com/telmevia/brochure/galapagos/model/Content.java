package com.telmevia.brochure.galapagos.model;

import com.telmevia.brochure.galapagos.library.operation.OperationOwner;
import com.telmevia.brochure.galapagos.persistence.Persistable;
import com.telmevia.brochure.galapagos.signal.Signal;
import com.telmevia.brochure.galapagos.utils.ModificationKey;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * Downloadable library content: versions, install state and the operations working on it. Changes
 * are reported as lists of PropertyChange on the changed signal; the setters need the current
 * modification key.
 */
public interface Content<T> extends OperationOwner, Persistable {
    /**
     * Folio.updateParts treats a server version of -1 as a part that a full article list must not
     * mark for deletion.
     */
    public int getCurrentServerVersion();
    public void markForDeletion(ModificationKey key);
    /**
     * Folio.reset sets this to -1 together with isInstalled false.
     */
    public int getInstalledVersion();
    public boolean isInstalled();
    public boolean canDownload();
    public boolean canArchive();
    public boolean canUpdate();
    public void setInstalledVersion(ModificationKey key, int version);
    public void setInstalled(ModificationKey key, boolean installed);
    public File getTempFile(ModificationKey key) throws IOException;
    public String getLocalStorageId();
    /**
     * Each dispatch carries every property changed by one update, including calculated ones.
     */
    public Signal<List<PropertyChange<T>>> getChangedSignal();
    public long getDownloadSize();
}
