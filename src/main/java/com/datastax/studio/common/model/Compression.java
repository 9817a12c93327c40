/*
 * Pairs each compression option with a driver `VersionNumber`; LZ4 carries 2.0.0, while NONE and
 * SNAPPY carry 1.2.0.
 */
package com.datastax.studio.common.model;

import com.datastax.driver.core.VersionNumber;

public enum Compression {
    NONE(VersionNumber.parse("1.2.0")),
    SNAPPY(VersionNumber.parse("1.2.0")),
    LZ4(VersionNumber.parse("2.0.0"));

    private final VersionNumber minCassandraVersion;

    private Compression(VersionNumber minCassandraVersion) {
        this.minCassandraVersion = minCassandraVersion;
    }
    public VersionNumber getMinCassandraVersion() {
        return minCassandraVersion;
    }
}
