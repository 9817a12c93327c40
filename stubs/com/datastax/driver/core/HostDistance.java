// Stand-in for the DataStax Java driver, written for this project: it stands in for a
// DSE (Cassandra) cluster, which cannot be had here. Only what the project calls is present.

package com.datastax.driver.core;

public enum HostDistance {
    LOCAL,
    REMOTE,
    IGNORED
}
