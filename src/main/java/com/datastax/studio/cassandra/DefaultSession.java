/*
 * Adapts the Cassandra driver's Cluster and Session to the application's own Session, ResultSet
 * and Row interfaces, turning driver futures into CompletableFutures and null rows or values into
 * Optionals. The nested Provider builds a Cluster from a ConnectionConfiguration on the injected
 * executor and connects. It then checks that every configured host belongs to the cluster and that
 * the hosts share one datacenter, and only then hands out a DefaultSession. Each session keeps an
 * OPEN or CLOSED state; after closeAsync flips it, register and executeAsync refuse further work
 * and the whole Cluster is shut down.
 */
package com.datastax.studio.cassandra;

import com.datastax.driver.core.Cluster;
import com.datastax.driver.core.Host;
import com.datastax.driver.core.HostDistance;
import com.datastax.driver.core.JdkSSLOptions;
import com.datastax.driver.core.PoolingOptions;
import com.datastax.driver.core.ProtocolOptions;
import com.datastax.driver.core.SSLOptions;
import com.datastax.driver.core.SocketOptions;
import com.datastax.driver.core.exceptions.NoHostAvailableException;
import com.datastax.driver.core.policies.ConstantReconnectionPolicy;
import com.datastax.studio.common.errors.ErrorCodes;
import com.datastax.studio.common.errors.StudioError;
import com.datastax.studio.connections.model.ConnectionConfiguration;
import com.datastax.studio.connections.model.SSLConfiguration;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;

import java.io.FileInputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.inject.Singleton;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.springframework.stereotype.Component;

public final class DefaultSession implements Session {

    /**
     * Only these suites are offered in the TLS handshake; getSSLOptions passes them to
     * JdkSSLOptions.
     */
    private static final String cipherSuites[] =
            new String[] {"TLS_AES_128_GCM_SHA256", "TLS_AES_256_GCM_SHA384",
                "TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256", "TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384",
                "TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256", "TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384"};

    /**
     * Static factory for callers that build the provider by hand rather than through injection.
     */
    public static SessionProvider provider(ExecutorService executor) {
        return new Provider(executor);
    }

    private enum State {
        OPEN,
        CLOSED
    }

    private final com.datastax.driver.core.Session session;

    private final Cluster cluster;

    /**
     * Starts OPEN and moves to CLOSED at most once, through the compareAndSet in closeAsync; it is
     * read and written across threads, hence the AtomicReference.
     */
    private final AtomicReference<State> state = new AtomicReference<>(State.OPEN);

    public DefaultSession(Cluster cluster, com.datastax.driver.core.Session session) {
        this.cluster = cluster;
        this.session = session;
    }

    @Override
    public void register(SessionListener listener) {
        // Listeners are attached to the Cluster rather than the driver session, so they hear host
        // events for the whole cluster.
        if (state.get() == State.CLOSED) throw new IllegalStateException("Session closed");
        cluster.register(new ListenerAdapter(listener));
    }

    @Override
    public CompletableFuture<ResultSet> executeAsync(String statement) {
        CompletableFuture<ResultSet> future = new CompletableFuture<>();
        // A closed session fails the returned future instead of throwing, so callers see the error
        // on the same path as query failures.
        if (state.get() == State.CLOSED) {
            future.completeExceptionally(new IllegalStateException("Session closed"));
            return future;
        }
        // Bridges the driver's Guava future to a CompletableFuture: a successful driver result is
        // wrapped in ResultSetAdapter, and any failure is passed through unchanged.
        Futures.addCallback(
                session.executeAsync(statement),
                new FutureCallback<com.datastax.driver.core.ResultSet>() {
                    @Override
                    public void onSuccess(com.datastax.driver.core.ResultSet result) {
                        future.complete(new ResultSetAdapter(result));
                    }

                    @Override
                    public void onFailure(Throwable t) {
                        future.completeExceptionally(t);
                    }
                });
        return future;
    }

    @Override
    public CompletableFuture<Void> closeAsync() {
        CompletableFuture<Void> future = new CompletableFuture<>();
        // compareAndSet lets exactly one caller move OPEN to CLOSED; a second or concurrent close
        // gets a failed future instead of closing the cluster twice.
        if (!state.compareAndSet(State.OPEN, State.CLOSED)) {
            future.completeExceptionally(new IllegalStateException("Session closed"));
            return future;
        }
        // Closes the whole Cluster, which also ends the driver session built from it; the returned
        // future completes only when the driver reports the shutdown done.
        Futures.addCallback(
                cluster.closeAsync(),
                new FutureCallback<Void>() {
                    @Override
                    public void onSuccess(Void none) {
                        future.complete(null);
                    }

                    @Override
                    public void onFailure(Throwable t) {
                        future.completeExceptionally(t);
                    }
                });
        return future;
    }

    @Override
    public List<String> hosts() {
        // Returns the textual IPs of hosts that are up, that the load-balancing policy ranks LOCAL
        // and that have DSE Graph enabled. With the pooling set in Provider, LOCAL hosts are also
        // the only ones given connections.
        return cluster
                .getMetadata()
                .getAllHosts()
                .stream()
                .filter(Host::isUp)
                .filter(
                        h ->
                                cluster.getConfiguration()
                                                .getPolicies()
                                                .getLoadBalancingPolicy()
                                                .distance(h)
                                        == HostDistance.LOCAL)
                .filter(Host::isDseGraphEnabled)
                .map(host -> host.getAddress().getHostAddress())
                .collect(Collectors.toList());
    }

    @Override
    public boolean isHostUp(String address) {
        // Matches on the exact textual IP from getHostAddress, so a hostname passed in finds no
        // host; an unknown address and a known but down host both give false.
        Host host =
                cluster.getMetadata()
                        .getAllHosts()
                        .stream()
                        .filter(h -> h.getAddress().getHostAddress().equals(address))
                        .findFirst()
                        .orElse(null);
        return host != null && host.isUp();
    }

    /**
     * Translates driver Host events into SessionListener calls: onAdd becomes hostFound and
     * onRemove becomes hostLost, while register and unregister notices are dropped.
     */
    private class ListenerAdapter implements Host.StateListener {

        private final SessionListener listener;

        public ListenerAdapter(SessionListener listener) {
            this.listener = listener;
        }

        @Override
        public void onAdd(Host host) {
            listener.hostFound(host);
        }

        @Override
        public void onDown(Host host) {
            listener.hostDown(host);
        }

        @Override
        public void onRemove(Host host) {
            listener.hostLost(host);
        }

        @Override
        public void onUp(Host host) {
            listener.hostUp(host);
        }

        @Override
        public void onRegister(Cluster cluster) {}

        @Override
        public void onUnregister(Cluster cluster) {}
    }

    private class ResultSetAdapter implements ResultSet {

        private final com.datastax.driver.core.ResultSet results;

        public ResultSetAdapter(com.datastax.driver.core.ResultSet results) {
            this.results = results;
        }

        @Override
        public Optional<Row> one() {
            // The driver returns null once the rows are used up, which becomes an empty Optional;
            // each call advances the underlying result set.
            com.datastax.driver.core.Row row = results.one();
            if (row == null) {
                return Optional.empty();
            } else {
                return Optional.of(new RowAdapter(row));
            }
        }
    }

    private class RowAdapter implements Row {

        private final com.datastax.driver.core.Row row;

        public RowAdapter(com.datastax.driver.core.Row row) {
            this.row = row;
        }

        @Override
        public Optional<String> getString(String column) {
            // A null column value maps to an empty Optional rather than to null.
            return Optional.ofNullable(row.getString(column));
        }
    }

    /**
     * Single shared instance, registered as a Spring component and created with the injected
     * executor.
     */
    @Singleton
    @Component
    public static class Provider implements SessionProvider {

        private final ExecutorService executor;

        @Inject
        public Provider(ExecutorService executor) {
            this.executor = executor;
        }

        @Override
        public CompletableFuture<Session> createAsync(ConnectionConfiguration config) {
            CompletableFuture<Session> future = new CompletableFuture<>();
            // Building and connecting run on the executor so the caller gets the future at once;
            // blocking work in buildCluster, such as loading key stores, stays off the calling
            // thread.
            executor.submit(
                    () -> {
                        try {
                            Cluster cluster = buildCluster(config);
                            Futures.addCallback(
                                    cluster.connectAsync(),
                                    new FutureCallback<com.datastax.driver.core.Session>() {
                                        @Override
                                        public void onSuccess(
                                                com.datastax.driver.core.Session session) {
                                            // Validation must run first. If it fails the future,
                                            // the complete call below has no effect, because a
                                            // CompletableFuture completes only once, and
                                            // validation has already closed the cluster.
                                            validateConfigHosts(config, cluster, future);
                                            future.complete(new DefaultSession(cluster, session));
                                        }

                                        @Override
                                        public void onFailure(Throwable t) {
                                            future.completeExceptionally(t);
                                            // The cluster is closed so that a failed connect does
                                            // not leave its resources open.
                                            cluster.closeAsync();
                                        }
                                    });
                        } catch (Throwable t) {
                            // Only failures thrown synchronously land here. A
                            // NoHostAvailableException becomes a StudioError with status 502 and
                            // the InvalidConnection code. Everything else, including the
                            // RuntimeException wrapping SSL setup errors, is passed on as is.
                            // Failures reported through onFailure are not mapped.
                            if (t instanceof NoHostAvailableException) {
                                future.completeExceptionally(
                                        new StudioError(
                                                502,
                                                ErrorCodes.InvalidConnection(),
                                                t.getMessage()));

                            } else {
                                future.completeExceptionally(t);
                            }
                        }
                    });
            return future;
        }

        /**
         * Fails the future and closes the cluster when any configured host is absent from the
         * cluster metadata, or when the hosts found span more than one datacenter; otherwise it
         * leaves the future untouched.
         */
        private void validateConfigHosts(
                final ConnectionConfiguration config,
                final Cluster cluster,
                CompletableFuture<Session> future) {

            final List<String> hostsNotInCluster = new ArrayList<>();
            final Map<String, List<String>> datacenterHostMap = new HashMap<>();

            // Cluster hosts keyed by textual IP, so configured names must be resolved to the same
            // form before lookup.
            final Map<String, Host> clusterHosts =
                    cluster.getMetadata()
                            .getAllHosts()
                            .stream()
                            .collect(
                                    Collectors.toMap(
                                            host -> host.getAddress().getHostAddress(),
                                            Function.identity()));

            // - verify if every host is in the cluster
            config.getConnectionHosts()
                    .forEach(
                            configHost -> {
                                // Resolves a hostname to its textual IP; when resolution fails the
                                // raw string is used as the key, so only an IP literal can still
                                // match.
                                String configHostInetAddress = configHost;
                                try {
                                    configHostInetAddress =
                                            InetAddress.getByName(configHost).getHostAddress();
                                } catch (UnknownHostException ignored) {
                                    // will assume configHost is already an InetAddress
                                }

                                final Host clusterHost = clusterHosts.get(configHostInetAddress);
                                if (clusterHost != null) {
                                    // if it is in the cluster, let's check the DC
                                    final String hostDC = clusterHost.getDatacenter();
                                    // Hosts with no datacenter are not grouped and so never
                                    // trigger the datacenter check.
                                    if (hostDC != null) {
                                        List<String> datacenterHosts =
                                                datacenterHostMap.get(hostDC);
                                        if (datacenterHosts == null) {
                                            datacenterHosts = new ArrayList<>();
                                            datacenterHostMap.put(hostDC, datacenterHosts);
                                        }
                                        // The lists keep the configured spelling, not the resolved
                                        // IP, so error messages show what the user entered.
                                        datacenterHosts.add(configHost);
                                    }
                                } else {
                                    hostsNotInCluster.add(configHost);
                                }
                            });

            // Missing hosts are reported first; the datacenter check is reached only when every
            // configured host was found.
            if (!hostsNotInCluster.isEmpty()) {
                String message =
                        String.format(
                                "Some hosts don't exist in cluster \"%s\": %s",
                                cluster.getMetadata().getClusterName(),
                                String.join(",", hostsNotInCluster));
                future.completeExceptionally(StudioError.serverError(message));
                cluster.closeAsync();
            } else if (datacenterHostMap.keySet().size() > 1) {
                // For example, hosts a and b in dc1 and host c in dc2 give the lines "dc1: a,b"
                // and "dc2: c"; the line order follows HashMap iteration and is not fixed.
                StringBuilder sb = new StringBuilder("All hosts must belong to the same Datacenter:");
                datacenterHostMap.entrySet().stream()
                        .forEach(
                                e ->
                                        sb.append("\n")
                                                .append(e.getKey())
                                                .append(": ")
                                                .append(String.join(",", e.getValue())));
                future.completeExceptionally(StudioError.serverError(sb.toString()));
                cluster.closeAsync();
            }
        }

        private Cluster buildCluster(ConnectionConfiguration config) {

            Cluster.Builder builder = Cluster.builder();

            // A lost host is retried at a fixed delay of 10000 ms; the contact points are the
            // configured hosts as given.
            builder.withPort(config.getPort())
                    .withReconnectionPolicy(new ConstantReconnectionPolicy(10000))
                    .withPoolingOptions(createPoolingOptions())
                    .withSocketOptions(createSocketOptions())
                    .addContactPoints(config.getConnectionHosts().toArray(new String[0]));

            // Credentials are set only when a username exists; the password is passed as is, even
            // if null.
            if (config.getUsername() != null) {
                builder.withCredentials(config.getUsername(), config.getPassword());
            }

            SSLOptions sslOptions = null;
            // Checked SSL errors are wrapped so they escape as a RuntimeException, which the catch
            // in createAsync routes to the returned future.
            try {
                sslOptions =
                        getSSLOptions(
                                config.getServerSSLConfiguration(),
                                config.getClientSSLConfiguration());
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            if (sslOptions != null) {
                builder.withSSL(sslOptions);
            }

            // Maps the configured compression choice one to one onto the driver's enum; a null
            // value makes this switch throw NullPointerException, which the catch in createAsync
            // also routes to the future.
            switch (config.getCompression()) {
                case NONE:
                    builder.withCompression(ProtocolOptions.Compression.NONE);
                    break;
                case SNAPPY:
                    builder.withCompression(ProtocolOptions.Compression.SNAPPY);
                    break;
                case LZ4:
                    builder.withCompression(ProtocolOptions.Compression.LZ4);
                    break;
            }

            return builder.build();
        }

        private SocketOptions createSocketOptions() {

            SocketOptions options = new SocketOptions();
            // A connect attempt gives up after 5000 ms, and a read with no reply after 3000 ms.
            options.setConnectTimeoutMillis(5000);
            options.setReadTimeoutMillis(3000);

            return options;
        }

        private PoolingOptions createPoolingOptions() {

            PoolingOptions options = new PoolingOptions();
            // Zero core and zero max connections for REMOTE hosts means other datacenters get no
            // connections; each LOCAL host gets exactly one.
            options.setConnectionsPerHost(HostDistance.REMOTE, 0, 0);
            options.setConnectionsPerHost(HostDistance.LOCAL, 1, 1);

            return options;
        }

        private SSLOptions getSSLOptions(
                Optional<SSLConfiguration> maybeServerConfig,
                Optional<SSLConfiguration> maybeClientConfig)
                throws Exception {

            // Without a server trust store, SSL is off entirely, even if a client key store is
            // configured.
            if (!maybeServerConfig.isPresent()) {
                return null;
            }

            SSLContext context = SSLContext.getInstance("SSL");

            // ------------------------------------------------------------------------------
            // SSL Truststore
            // ------------------------------------------------------------------------------
            SSLConfiguration serverConfig = maybeServerConfig.get();
            // The trust store decides which server certificates are accepted; a null password
            // loads it without an integrity check.
            KeyStore ts = KeyStore.getInstance("JKS");
            ts.load(
                    new FileInputStream(serverConfig.getStorePath()),
                    serverConfig.getStorePassword() == null
                            ? null
                            : serverConfig.getStorePassword().toCharArray());
            TrustManagerFactory tmf =
                    TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(ts);

            // ------------------------------------------------------------------------------
            // SSL KeyStore (Client Config)
            // ------------------------------------------------------------------------------
            KeyManager[] keyManagers = null;
            // A client key store is optional; with it, the client can present its own certificate
            // for mutual TLS. The same password opens both the store and its keys.
            if (maybeClientConfig.isPresent()) {
                SSLConfiguration clientConfig = maybeClientConfig.get();
                KeyStore ks = KeyStore.getInstance("JKS");
                ks.load(
                        new FileInputStream(clientConfig.getStorePath()),
                        clientConfig.getStorePassword() == null
                                ? null
                                : clientConfig.getStorePassword().toCharArray());
                KeyManagerFactory kmf =
                        KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                kmf.init(
                        ks,
                        clientConfig.getStorePassword() == null
                                ? null
                                : clientConfig.getStorePassword().toCharArray());
                keyManagers = kmf.getKeyManagers();
            }

            // Null key managers mean no client certificate is offered; the trust managers always
            // come from the server store.
            context.init(keyManagers, tmf.getTrustManagers(), new SecureRandom());

            return JdkSSLOptions.builder()
                    .withSSLContext(context)
                    .withCipherSuites(cipherSuites)
                    .build();
        }
    }
}
