/*
 * Contract for objects that save or remove themselves; either step may throw SQLException.
 */
package com.telmevia.brochure.galapagos.persistence;

import java.sql.SQLException;

public interface Persistable {
    public void persist() throws SQLException;
    public void unpersist() throws SQLException;
}
