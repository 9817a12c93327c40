/*
 * Unit tests of the static helpers in AnalyticsMasterDiscoveringGremlinClient.Util and of the
 * client's reaction to topology events. Lambda fakes stand in for ResultSet, GremlinConnector and
 * Session, so no cluster is needed. getMasterAddress reads a host out of a result row, and
 * connectToAny tries addresses in turn and reports each failure. The last test drives the
 * SessionListener that the client registers and counts the master lookups.
 */
package com.datastax.studio.graph;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.datastax.studio.cassandra.ResultSet;
import com.datastax.studio.cassandra.Session;
import com.datastax.studio.cassandra.SessionListener;
import com.datastax.studio.common.errors.StudioError;
import com.datastax.studio.connections.model.ConnectionConfiguration;
import com.datastax.studio.graph.AnalyticsMasterDiscoveringGremlinClient.ConnectionResult;
import com.datastax.studio.graph.AnalyticsMasterDiscoveringGremlinClient.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.tinkerpop.gremlin.driver.message.RequestMessage;
import org.junit.jupiter.api.Test;

class AnalyticsMasterDiscoveringGremlinClientUtilTest {

    /**
     * Passed through to connectors unchanged; one test checks it by identity.
     */
    private static final ConnectionConfiguration CONFIG = new ConnectionConfiguration("name");

    /**
     * Fakes a result set whose single row answers the given string for the column result and empty
     * for any other column.
     */
    private static ResultSet resultRow(String result) {
        return () -> Optional.of(column -> "result".equals(column) ? Optional.of(result) : Optional.empty());
    }

    @Test
    void getMasterAddressTakesTheHostOfTheSparkUri() {
        assertEquals(Optional.of("10.1.2.3"), Util.getMasterAddress(resultRow("spark://10.1.2.3:7077")));
        // An empty result string and a result set with no row both give no address.
        assertEquals(Optional.empty(), Util.getMasterAddress(resultRow("")));
        assertEquals(Optional.empty(), Util.getMasterAddress(Optional::empty));
    }

    @Test
    void connectToAnyFailsWithGatewayTimeoutNamingEachFailedAddress() {
        // An empty address list fails at once with a 504.
        StudioError noHosts = assertThrows(StudioError.class,
                () -> Util.connectToAny((address, port, config) -> null, new ArrayList<>(), 8182, CONFIG));
        assertEquals(504, noHosts.status);
        assertTrue(noHosts.getMessage().contains("All DSE gremlin server hosts are currently down"));

        GremlinConnector connector = (address, port, config) -> {
            throw address.equals("10.0.0.1")
                    ? new IllegalStateException("refused") : StudioError.gatewayTimeout("slow");
        };
        StudioError allFailed = assertThrows(StudioError.class,
                () -> Util.connectToAny(connector, addresses("10.0.0.1", "10.0.0.2"), 8182, CONFIG));
        assertEquals(504, allFailed.status);
        assertTrue(allFailed.getMessage().contains("(10.0.0.1:8182) - refused\n"));
        assertTrue(allFailed.getMessage().contains("(10.0.0.2:8182) - Connection timeout\n"));
    }

    @Test
    void connectToAnyReturnsTheAddressThatConnects() {
        GremlinConnection connection = new NoOpConnection();
        GremlinConnector connector = (address, port, config) -> {
            if (address.equals("10.0.0.2") && port == 8182 && config == CONFIG) {
                return connection;
            }
            throw new IllegalStateException("refused");
        };

        ConnectionResult result = Util.connectToAny(connector, addresses("10.0.0.1", "10.0.0.2"), 8182, CONFIG);

        assertEquals("10.0.0.2", result.address);
        assertSame(connection, result.connection);
    }

    @Test
    void aLookupThatCannotConnectAnywhereLetsTheNextTopologyChangeLookUpAgain() throws Exception {
        AtomicInteger lookups = new AtomicInteger();
        AtomicReference<SessionListener> listener = new AtomicReference<>();
        // Every lookup through this session answers an empty master address, and its only host
        // reads as down, so no lookup can find anything to connect to. register keeps the listener
        // that the client installs.
        Session session = new Session() {
            @Override
            public void register(SessionListener sessionListener) {
                listener.set(sessionListener);
            }

            @Override
            public CompletableFuture<ResultSet> executeAsync(String statement) {
                lookups.incrementAndGet();
                return CompletableFuture.completedFuture(resultRow(""));
            }

            @Override
            public CompletableFuture<Void> closeAsync() {
                return CompletableFuture.completedFuture(null);
            }

            @Override
            public List<String> hosts() {
                return addresses("10.0.0.1");
            }

            @Override
            public boolean isHostUp(String address) {
                return false;
            }
        };
        // Every connection attempt fails, so a lookup never ends with a working connection.
        GremlinConnector refusing = (address, port, config) -> {
            throw new IllegalStateException("refused");
        };
        ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
        try {
            // Constructing the client registers its listener on the fake session, which makes
            // listener.get() usable below.
            new AnalyticsMasterDiscoveringGremlinClient(new NoOpConnection(), session, executor, refusing, "10.0.0.9", CONFIG, 1000);
            // Each topology event hands a lookup to the executor. Submitting an empty task and
            // waiting for it drains the single-thread queue before the next event, so lookups
            // cannot overlap or be still pending.
            listener.get().hostFound(null);
            executor.submit(() -> { }).get();
            listener.get().hostLost(null);
            executor.submit(() -> { }).get();
            // Two events give two lookups, so a lookup that found nowhere to connect does not
            // block the next one.
            assertEquals(2, lookups.get());
        } finally {
            executor.shutdownNow();
        }
    }

    private static List<String> addresses(String... addresses) {
        return new ArrayList<>(Arrays.asList(addresses));
    }

    /**
     * Does nothing, for places where any non-null GremlinConnection will do.
     */
    private static final class NoOpConnection implements GremlinConnection {
        @Override
        public void register(TerminationListener listener) {
        }

        @Override
        public CompletableFuture<org.apache.tinkerpop.gremlin.driver.ResultSet> submitAsync(RequestMessage message) {
            return null;
        }

        @Override
        public CompletableFuture<Void> closeAsync() {
            return null;
        }
    }
}
