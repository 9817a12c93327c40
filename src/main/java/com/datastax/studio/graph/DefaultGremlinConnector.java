package com.datastax.studio.graph;

import com.datastax.studio.common.errors.StudioError;
import com.datastax.studio.connections.model.ConnectionConfiguration;
import com.datastax.studio.connections.model.SSLConfiguration;

import io.netty.handler.ssl.SslContext;
import io.netty.handler.ssl.SslContextBuilder;
import io.netty.handler.ssl.SslProvider;

import java.io.FileInputStream;
import java.security.KeyStore;
import java.util.Optional;
import java.util.WeakHashMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javax.inject.Inject;
import javax.inject.Singleton;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.TrustManagerFactory;

import org.apache.tinkerpop.gremlin.driver.Client;
import org.apache.tinkerpop.gremlin.driver.Cluster;
import org.apache.tinkerpop.gremlin.driver.ResultSet;
import org.apache.tinkerpop.gremlin.driver.message.RequestMessage;
import org.apache.tinkerpop.gremlin.driver.ser.GryoMessageSerializerV1d0;
import org.apache.tinkerpop.gremlin.structure.io.gryo.GryoMapper;
import org.apache.tinkerpop.gremlin.tinkergraph.structure.TinkerIoRegistry;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Default implementation of {@link GremlinConnector}.
 *
 */
@Singleton
@Component
public class DefaultGremlinConnector implements GremlinConnector
{
    /**
     * Passed to the driver as maxContentLength for every cluster built here, so it caps the size
     * of a single response frame.
     */
    @Value("${maxResultSizeBytes}")
    private int MAX_RESULT_SIZE_BYTES;

    private final ScheduledExecutorService executor;

    @Inject public DefaultGremlinConnector(final ScheduledExecutorService executor)
    {
        this.executor = executor;
    }

    @Override
    public GremlinConnection connect(final String address, final int port, final ConnectionConfiguration config)
    {
        final Cluster.Builder builder = Cluster.build();
        // One worker thread, one NIO thread and exactly one connection per cluster; up to 128
        // requests can be in flight on it. TinkerIoRegistry lets TinkerGraph objects in results be
        // deserialized.
        builder.addContactPoint(address).port(port)
                .serializer(new GryoMessageSerializerV1d0(GryoMapper.build().addRegistry(TinkerIoRegistry.getInstance()).create()))
                .workerPoolSize(1)
                .nioPoolSize(1)
                .minConnectionPoolSize(1)
                .maxConnectionPoolSize(1)
                .maxInProcessPerConnection(128)
                .maxContentLength(MAX_RESULT_SIZE_BYTES);

        final SslContext sslContext;
        try
        {
            // Errors from loading the stores (missing file, wrong password) are rethrown
            // unchecked. No cluster exists yet, so nothing needs closing.
            sslContext = getSslContext(config.getServerSSLConfiguration(), config.getClientSSLConfiguration());
        }
        catch (Exception e)
        {
            throw new RuntimeException(e);
        }
        // Null means no server SSL configuration was given, so the connection is plain.
        if (sslContext != null)
        {
            builder.enableSsl(true).sslContext(sslContext);
        }

        // Credentials are set only when a username is present; the password is passed as is and
        // may be null.
        if (config.getUsername() != null)
        {
            builder.credentials(config.getUsername(), config.getPassword());
        }

        final Cluster cluster = builder.create();

        //connect() is only really registering with the cluster. The actual connecting is lazy.
        final Client client = cluster.connect();

        //forces to connect here, since we are in an async context and blocking is ok
        cluster.init();
        client.init();

        //if the host list is empty, means that the client couldn't connect to the server,
        //so we return with an exception
        if (cluster.availableHosts().isEmpty())
        {
            // The caller never receives this client or cluster, so both must be released here.
            client.close();
            cluster.close();

            // The format has three placeholders: address, port and then address again.
            throw StudioError.gatewayTimeout(
                    String.format(
                            String.join("\n",
                                    "Unable to connect to DSE gremlin analytics server at %s:%d.",
                                    "It is likely that the server is not listening for connections on %s.",
                                    "To mitigate this issue:",
                                    "    Make sure this server is running DSE graph (has a 'graph' workload).",
                                    "    Try setting the rpc_address to 0.0.0.0 in dse.yaml."),
                            address,
                            port,
                            address));
        }

        return new DefaultGremlinConnection(executor, cluster, client);
    }

    /**
     * Returns null when there is no server configuration. The client configuration only adds a key
     * manager for client authentication, so it is ignored without a server configuration.
     */
    private SslContext getSslContext(final Optional<SSLConfiguration> maybeServerConfig,
                                     final Optional<SSLConfiguration> maybeClientConfig)
            throws Exception
    {
        if (!maybeServerConfig.isPresent())
        {
            return null;
        }
        final SSLConfiguration serverConfig = maybeServerConfig.get();

        final KeyStore ts = KeyStore.getInstance("JKS");
        // Both stores must be JKS. With a null password, KeyStore.load skips the integrity check.
        ts.load(new FileInputStream(serverConfig.getStorePath()),
                serverConfig.getStorePassword() == null ? null : serverConfig.getStorePassword().toCharArray());
        final TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(ts);

        final SslContextBuilder builder = SslContextBuilder
                .forClient()
                .sslProvider(SslProvider.JDK)
                .trustManager(tmf);

        if (maybeClientConfig.isPresent())
        {
            final SSLConfiguration clientConfig = maybeClientConfig.get();
            final KeyStore ks = KeyStore.getInstance("JKS");
            ks.load(new FileInputStream(clientConfig.getStorePath()),
                    clientConfig.getStorePassword() == null ? null : clientConfig.getStorePassword().toCharArray());

            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            // The store password is also used as the password of the keys inside it.
            kmf.init(ks, clientConfig.getStorePassword() == null ? null : clientConfig.getStorePassword().toCharArray());
            builder.keyManager(kmf);
        }

        return builder.build();
    }

    /**
     * Wrapper around a {@link Client} which sends heartbeats in order to
     * keep the connection alive, notifies listeners when the connection goes idle
     * or loses all its hosts, and tracks the state of this instance.
     */
    private static class DefaultGremlinConnection implements GremlinConnection
    {
        private enum State
        {
            OPEN,   //when the instance was just created
            CLOSED  //when a call to {@link GremlinConnection#closeAsync()} has been done
        }

        /**
         * Marker dummy object stored as the value for each key in the {@link #listeners} map.
         */
        private final static Object ISSET = new Object();

        /* fixed settings for the heartbeat mechanism */
        private final static long HEARTBEAT_INTERVAL = 30_000;
        /**
         * 90,000 ms, which is three heartbeat intervals without a successful response before the
         * listeners are told the connection terminated.
         */
        private final static long IDLE_TIMEOUT = 3 * HEARTBEAT_INTERVAL;
        /**
         * A trivial script eval whose only purpose is to exercise the connection.
         */
        private final static RequestMessage HEARTBEAT_REQUEST =
                RequestMessage.build("eval").addArg("gremlin", "true").create();

        private final ScheduledExecutorService executor;
        private final Cluster cluster;
        private final Client client;
        /**
         * These always hold the most recently scheduled tasks. They are swapped atomically by the
         * reschedule methods.
         */
        private final AtomicReference<ScheduledFuture> pendingHeartbeat = new AtomicReference<>();
        private final AtomicReference<ScheduledFuture> pendingTermination = new AtomicReference<>();
        /**
         * Weak keys let listeners that nobody else references be dropped without unregistering.
         * WeakHashMap is not thread-safe, so every access synchronizes on it.
         */
        private final WeakHashMap<TerminationListener, Object> listeners = new WeakHashMap<>();
        private final AtomicReference<State> state = new AtomicReference<>(State.OPEN);

        /**
         * Constructs a new instance. It starts to send heartbeats and schedules the idle termination.
         *
         * @param executor          The executor to use to run the heartbeat and control check routines.
         * @param cluster           The {@link Cluster} instance that the {@link Client} uses.
         * @param client            The client to wrap.
         */
        public DefaultGremlinConnection(final ScheduledExecutorService executor,
                                        final Cluster cluster,
                                        final Client client)
        {
            this.executor = executor;
            this.cluster = cluster;
            this.client = client;
            // The first heartbeat fires after 30 s and the idle termination after 90 s, unless
            // activity reschedules them.
            this.pendingHeartbeat.set(scheduleHeartbeat());
            this.pendingTermination.set(scheduleTermination());
        }

        @Override
        public void register(final TerminationListener listener)
        {
            if (state.get() == State.CLOSED)
            {
                throw new IllegalStateException("Client is closed");
            }

            synchronized (listeners)
            {
                listeners.put(listener, ISSET);
            }
        }

        @Override
        public CompletableFuture<ResultSet> submitAsync(RequestMessage requestMessage)
        {
            if (state.get() == State.CLOSED)
            {
                throw new IllegalStateException("Client is closed");
            }

            //reschedule the next heartbeat
            rescheduleHeartbeat();

            final CompletableFuture<ResultSet> future = client.submitAsync(requestMessage);

            //reschedule the termination only when the call succeeds
            future.thenAcceptAsync(r -> rescheduleTermination());
            // The future returned by exceptionally is discarded, so the caller still sees the
            // original failure.
            future.exceptionally(t ->
            {
                // Cluster loses all contact points when netty loses all connections to the host,
                // for instance when host does a rolling restart.
                if (cluster.availableHosts().isEmpty())
                    terminated();

                return null;
            });

            return future;
        }

        @Override
        public CompletableFuture<Void> closeAsync()
        {
            // compareAndSet lets only the first close proceed; any later call throws.
            if (!state.compareAndSet(State.OPEN, State.CLOSED))
            {
                throw new IllegalStateException("Client is closed");
            }

            // Cancelling both tasks stops further heartbeats and termination callbacks. Listeners
            // are not notified on an explicit close.
            pendingHeartbeat.get().cancel(true);
            pendingTermination.get().cancel(true);
            client.close();
            cluster.close();

            return CompletableFuture.completedFuture(null);
        }

        /**
         * Registers a new heartbeat task in the executor, and returns the ScheduledFuture.
         *
         * @return The scheduled future.
         */
        private ScheduledFuture scheduleHeartbeat()
        {
            // This is a one-shot task; the chain continues only when the heartbeat succeeds. After
            // a failed heartbeat, nothing is sent until the next submitAsync, and termination
            // fires once IDLE_TIMEOUT elapses.
            return executor.schedule(() ->
            {
                //this will cause the heartbeat to be scheduled again
                client
                        .submitAsync(HEARTBEAT_REQUEST)
                        .thenAcceptAsync(r ->
                        {
                            rescheduleHeartbeat();
                            //the termination is only rescheduled if the future is fulfilled
                            rescheduleTermination();
                        });
            }, HEARTBEAT_INTERVAL, TimeUnit.MILLISECONDS);
        }

        /**
         * Reschedules the heartbeat task in the executor by canceling the
         * previously registered heartbeat (if any) and scheduling a new one.
         * The previously canceled heartbeat doesn't get rescheduled again, so
         * the frequency of this method calls does influence the frequency that heartbeat
         * is actually executed.
         */
        private void rescheduleHeartbeat()
        {
            // The new task is scheduled before the old one is cancelled. cancel(false) does not
            // interrupt a heartbeat that is already running, such as the one calling this.
            pendingHeartbeat.getAndSet(scheduleHeartbeat()).cancel(false);
        }

        /**
         * Registers a new termination task in the executor, and returns the ScheduledFuture.
         *
         * @return The scheduled future.
         */
        private ScheduledFuture scheduleTermination()
        {
            return executor.schedule(this::terminated, IDLE_TIMEOUT, TimeUnit.MILLISECONDS);
        }

        /**
         * Cancels the pending termination and schedules a new one.
         */
        private void rescheduleTermination()
        {
            pendingTermination.getAndSet(scheduleTermination()).cancel(true);
        }

        /**
         * Clears the listeners and notifies them that the connection is terminated.
         */
        private void terminated()
        {
            // Each registered listener is notified once and then dropped. The state stays OPEN, so
            // closeAsync is still needed to release the client and cluster.
            synchronized (listeners)
            {
                listeners.keySet().forEach(TerminationListener::terminated);
                listeners.clear();
            }
        }
    }
}
