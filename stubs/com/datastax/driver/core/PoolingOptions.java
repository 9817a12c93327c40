// Stand-in for the DataStax Java driver, written for this project: it stands in for a
// DSE (Cassandra) cluster, which cannot be had here. Only what the project calls is present.

package com.datastax.driver.core;

/** Accepted and not used: the stand-in opens no connections. */
public final class PoolingOptions {

    public PoolingOptions setConnectionsPerHost(HostDistance distance, int core, int max) {
        return this;
    }
}
