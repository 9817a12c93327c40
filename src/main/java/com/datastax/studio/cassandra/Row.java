/*
 * Single result row whose string columns are read by name, with null values returned as empty.
 */
package com.datastax.studio.cassandra;

import java.util.Optional;

public interface Row {

    Optional<String> getString(String column);
}
