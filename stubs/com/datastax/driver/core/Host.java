// Stand-in for the DataStax Java driver, written for this project: it stands in for a
// DSE (Cassandra) cluster, which cannot be had here. Only what the project calls is present.

package com.datastax.driver.core;

import java.net.InetAddress;

/** A resolved contact point. It is up while its cluster is open, and runs the graph workload. */
public final class Host {

    static final String DATACENTER = "dc1";

    private final InetAddress address;
    private final Cluster cluster;

    Host(InetAddress address, Cluster cluster) {
        this.address = address;
        this.cluster = cluster;
    }

    public InetAddress getAddress() {
        return address;
    }

    public boolean isUp() {
        // Down only once the cluster closes; the real driver tracks the node.
        return !cluster.isClosed();
    }

    public String getDatacenter() {
        return DATACENTER;
    }

    public boolean isDseGraphEnabled() {
        return true;
    }

    public interface StateListener {

        void onAdd(Host host);

        void onUp(Host host);

        void onDown(Host host);

        void onRemove(Host host);

        void onRegister(Cluster cluster);

        void onUnregister(Cluster cluster);
    }
}
