package com.telmevia.brochure.galapagos.library.operation;

import android.util.Base64;

import com.telmevia.brochure.galapagos.debug.log.DpsLog;
import com.telmevia.brochure.galapagos.debug.log.DpsLogCategory;
import com.telmevia.brochure.galapagos.model.Content;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.sql.SQLException;
import java.util.Collection;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Stores collections of content (sections, parts) in a single database column. Only the local
 * storage id of each element is written; reading looks every id up again, so the elements come
 * back as the live, cached model objects.
 */
@Singleton
public class PersistenceUtils {

    @Inject
    public PersistenceUtils() {
    }

    /**
     * Writes one record per collection, in list order: the number of elements followed by the
     * local storage id of each. The bytes are returned as Base64 text.
     */
    public String writeObjectCollectionsForPersistence(List<? extends Collection<?>> collections) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        try {
            for (Collection<?> collection : collections) {
                // A snapshot, so a concurrent change cannot make the count and the ids disagree.
                Object[] items = collection.toArray();
                out.writeInt(items.length);
                for (Object item : items) {
                    // Every element must be Content, or a ClassCastException is thrown. writeUTF
                    // also limits each id to 65535 encoded bytes.
                    out.writeUTF(((Content<?>) item).getLocalStorageId());
                }
            }
        } finally {
            // Closing flushes the stream's buffer into bytes; reading the array before this could
            // miss the tail.
            out.close();
        }

        // Base64.DEFAULT wraps lines, so the text contains line breaks the reader must accept.
        return Base64.encodeToString(bytes.toByteArray(), Base64.DEFAULT);
    }

    /**
     * Reads the next record written by writeObjectCollectionsForPersistence and adds every element
     * that can still be found to the target. Ids that no longer resolve are skipped.
     */
    public <T> void readPersistedObjectCollection(ObjectInputStream in, Collection<T> target, Queryable<T> queryable)
            throws IOException, SQLException {
        // Records must be read in the order they were written. Reading them out of order takes an
        // id's bytes as a count.
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            String id = in.readUTF();
            T item = queryable.queryForId(id);
            if (item != null) {
                // Missing ids are skipped, so the target can end up with fewer elements than the
                // stored count.
                target.add(item);
            } else {
                DpsLog.w(DpsLogCategory.DATABASE, "Persisted object [%s] no longer exists", id);
            }
        }
    }
}
