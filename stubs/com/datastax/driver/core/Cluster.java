// Stand-in for the DataStax Java driver, written for this project: it stands in for a
// DSE (Cassandra) cluster, which cannot be had here. Only what the project calls is present.

package com.datastax.driver.core;

import com.datastax.driver.core.exceptions.NoHostAvailableException;
import com.datastax.driver.core.policies.ConstantReconnectionPolicy;
import com.datastax.driver.core.policies.LoadBalancingPolicy;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A cluster made of the contact points that resolve. No network connection is made: the
 * port, credentials, SSL, compression, reconnection, pooling and socket settings are
 * accepted and have no effect.
 */
public final class Cluster {

    /**
     * The real driver reports the name the cluster itself gives, while this stub always returns
     * this fixed name.
     */
    static final String CLUSTER_NAME = "Stand-in Cluster";

    private final List<String> contactPoints;
    private final LoadBalancingPolicy loadBalancingPolicy;
    private final Map<InetAddress, Host> hosts = new LinkedHashMap<>();
    private final Metadata metadata = new Metadata();
    private final Configuration configuration = new Configuration();
    private volatile boolean closed;

    private Cluster(Builder builder) {
        this.contactPoints = new ArrayList<>(builder.contactPoints);
        this.loadBalancingPolicy = builder.loadBalancingPolicy;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Session connect() {
        init();
        return new Session(this);
    }

    /** The keyspace is not used: the stand-in runs no CQL. */
    public Session connect(String keyspace) {
        return connect();
    }

    /** Throws NoHostAvailableException right away when no contact point resolves. */
    public ListenableFuture<Session> connectAsync() {
        return Futures.immediateFuture(connect());
    }

    public void register(Host.StateListener listener) {
        listener.onRegister(this);
    }

    public void unregister(Host.StateListener listener) {
        listener.onUnregister(this);
    }

    public Metadata getMetadata() {
        return metadata;
    }

    public Configuration getConfiguration() {
        return configuration;
    }

    public void close() {
        closed = true;
    }

    public ListenableFuture<Void> closeAsync() {
        close();
        return Futures.immediateFuture(null);
    }

    boolean isClosed() {
        return closed;
    }

    private synchronized void init() {
        if (closed) {
            throw new IllegalStateException("Cluster was closed");
        }
        if (!hosts.isEmpty()) {
            return;
        }
        List<String> unresolved = new ArrayList<>();
        // Names are resolved here at the first connect, and unresolvable ones are skipped. In the
        // real driver, addContactPoints resolves them when it is called and throws
        // IllegalArgumentException for one that does not resolve.
        for (String contactPoint : contactPoints) {
            try {
                InetAddress address = InetAddress.getByName(contactPoint);
                hosts.putIfAbsent(address, new Host(address, this));
            } catch (UnknownHostException e) {
                unresolved.add(contactPoint);
            }
        }
        if (hosts.isEmpty()) {
            throw new NoHostAvailableException(
                    "No contact point could be resolved (tried: " + String.join(", ", unresolved) + ")");
        }
    }

    public static final class Builder {

        private final List<String> contactPoints = new ArrayList<>();
        private LoadBalancingPolicy loadBalancingPolicy = host -> HostDistance.LOCAL;

        private Builder() {}

        public Builder addContactPoints(String... addresses) {
            contactPoints.addAll(Arrays.asList(addresses));
            return this;
        }

        public Builder withPort(int port) {
            return this;
        }

        public Builder withCredentials(String username, String password) {
            return this;
        }

        public Builder withSSL(SSLOptions sslOptions) {
            return this;
        }

        public Builder withCompression(ProtocolOptions.Compression compression) {
            return this;
        }

        public Builder withLoadBalancingPolicy(LoadBalancingPolicy policy) {
            this.loadBalancingPolicy = policy;
            return this;
        }

        public Builder withReconnectionPolicy(ConstantReconnectionPolicy policy) {
            return this;
        }

        public Builder withPoolingOptions(PoolingOptions options) {
            return this;
        }

        public Builder withSocketOptions(SocketOptions options) {
            return this;
        }

        public Cluster build() {
            return new Cluster(this);
        }
    }

    public final class Metadata {

        private Metadata() {}

        /** The resolved contact points; empty until the first connect. */
        public Set<Host> getAllHosts() {
            // The real driver also lists nodes it discovers from the cluster, while this stub
            // holds only the resolved contact points.
            synchronized (Cluster.this) {
                return Collections.unmodifiableSet(new LinkedHashSet<>(hosts.values()));
            }
        }

        public String getClusterName() {
            return CLUSTER_NAME;
        }
    }

    public final class Configuration {

        private final Policies policies = new Policies();

        private Configuration() {}

        public Policies getPolicies() {
            return policies;
        }
    }

    public final class Policies {

        private Policies() {}

        /** The policy given to the builder, or one that answers LOCAL for every host. */
        public LoadBalancingPolicy getLoadBalancingPolicy() {
            return loadBalancingPolicy;
        }
    }
}
