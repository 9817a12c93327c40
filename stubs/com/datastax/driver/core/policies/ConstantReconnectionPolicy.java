// Stand-in for the DataStax Java driver, written for this project: it stands in for a
// DSE (Cassandra) cluster, which cannot be had here. Only what the project calls is present.

package com.datastax.driver.core.policies;

/** Accepted and not used: the stand-in never loses a connection. */
public final class ConstantReconnectionPolicy {

    /**
     * A negative delay is accepted here, whereas the driver throws IllegalArgumentException.
     */
    public ConstantReconnectionPolicy(long constantDelayMs) {}
}
