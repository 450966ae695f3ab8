package com.telmevia.brochure.galapagos.library.operation;

import java.sql.SQLException;

/**
 * Looks an object up by the id that {@link PersistenceUtils} stored for it.
 */
public interface Queryable<T> {
    /**
     * The id is always passed as a String, whatever key type the stored object uses; a failed
     * database lookup surfaces as SQLException.
     */
    T queryForId(String id) throws SQLException;
}
