/*
 * Query result read one row at a time; an empty Optional means no rows remain.
 */
package com.datastax.studio.cassandra;

import java.util.Optional;

public interface ResultSet {

    Optional<Row> one();
}
