// Stand-in for the DataStax Java driver, written for this project: it stands in for a
// DSE (Cassandra) cluster, which cannot be had here. Only what the project calls is present.

package com.datastax.driver.core;

import com.google.common.util.concurrent.AbstractFuture;

/** An already completed future of a ResultSet. */
public final class ResultSetFuture extends AbstractFuture<ResultSet> {

    private ResultSetFuture() {}

    static ResultSetFuture succeeded(ResultSet result) {
        ResultSetFuture future = new ResultSetFuture();
        future.set(result);
        return future;
    }

    static ResultSetFuture failed(Throwable failure) {
        ResultSetFuture future = new ResultSetFuture();
        future.setException(failure);
        return future;
    }
}
