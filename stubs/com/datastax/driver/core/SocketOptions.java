// Stand-in for the DataStax Java driver, written for this project: it stands in for a
// DSE (Cassandra) cluster, which cannot be had here. Only what the project calls is present.

package com.datastax.driver.core;

/** Accepted and not used: the stand-in opens no sockets. */
public final class SocketOptions {

    public SocketOptions setConnectTimeoutMillis(int connectTimeoutMillis) {
        return this;
    }

    public SocketOptions setReadTimeoutMillis(int readTimeoutMillis) {
        return this;
    }
}
