/*
 * Keeps at most one open CassandraConnection per connection id, opening it lazily from the stored
 * configuration the first time a statement runs or an open is requested. The shared
 * activeConnections map is the record of open connections: openConnectionInternal adds to it, and
 * cleanConnections removes from it, both in the periodic sweep and after a failed execution. init
 * starts the sweep and destroy stops it.
 */
package com.datastax.studio.connections;

import com.datastax.driver.core.ResultSet;
import com.datastax.studio.common.errors.StudioError;
import com.datastax.studio.connections.model.ConnectionConfiguration;
import com.datastax.studio.connections.model.ConnectionState;
import com.datastax.studio.connections.persistence.ConnectionRepository;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class ClusterAccessManager {

  private static final Logger logger = LogManager.getLogger(ClusterAccessManager.class);

  /**
   * Spring injects the configured value before init schedules the sweep, so the sweep period comes
   * from the injected value, not from 3600.
   */
  @Value("${connectionManagement.idleTimeoutInSeconds}")
  private int idleTimeoutInSeconds = 3600;

  @Inject
  private ConnectionRepository connectionRepository;

  private ScheduledExecutorService idleConnectionCleaner = Executors.newScheduledThreadPool(1);

  private final Map<String, CassandraConnection> activeConnections = new ConcurrentHashMap<>();

  @PostConstruct
  public void init() {
    startIdleConnectionCleaner();
  }

  @PreDestroy
  public void destroy() {
    idleConnectionCleaner.shutdownNow();
  }

  private void startIdleConnectionCleaner() {
    // The first sweep runs after one timeout and then once per timeout. With 3600, a connection
    // last used at 3601 s shows only 3599 s of idleness at the 7200 s sweep, so it is closed at
    // 10800 s.
    idleConnectionCleaner
        .scheduleAtFixedRate(
            () -> {
              // An exception escaping a scheduleAtFixedRate task cancels every later run, so
              // catching it here keeps the sweep going.
              try {
                cleanConnections();
              } catch (Exception ex) {
                logger.error("Caught Unexpected Exception monitoring idle connections: ", ex);
              }
            },
            idleTimeoutInSeconds,
            idleTimeoutInSeconds,
            TimeUnit.SECONDS);
  }

  public void cleanConnections() {
    activeConnections
        .values()
        .forEach(
            connection -> {
              boolean isIdle = isIdle(connection);
              if (isIdle || !connection.isAlive()) {
                try {
                  connection.close();
                } finally {
                  // Removing in finally drops the entry even when close throws. That exception
                  // then leaves forEach and skips the remaining connections for this sweep.
                  // ConcurrentHashMap allows removal during this iteration.
                  activeConnections.remove(connection.getConfiguration().getId());
                }
              }
            });
  }

  void setIdleTimeoutInSeconds(int idleTimeoutInSeconds) {
    this.idleTimeoutInSeconds = idleTimeoutInSeconds;
  }

  /**
   * OPEN only means an entry exists; the connection is not checked for being alive.
   */
  public ConnectionState getConnectionState(String connectionId) {
    if (activeConnections.get(connectionId) == null) {
      return ConnectionState.CLOSED;
    }

    return ConnectionState.OPEN;
  }

  public ResultSet executeStatement(
      String statement, String connectionId, String keyspace, boolean traceEnabled) {
    return executeStatements(
        Lists.newArrayList(statement), connectionId, keyspace, traceEnabled);
  }

  public ResultSet executeStatements(
      List<String> statements, String connectionId, String keyspace, boolean traceEnabled) {

    CassandraConnection connection = openConnectionInternal(connectionId);

    if (connection != null) {
      try {
        return connection.execute(statements, keyspace, traceEnabled);
      } catch (Exception ex) {
        // A failed execution sweeps every connection so that one no longer alive is dropped and
        // reopened by the next call. The original exception is then rethrown.
        cleanConnections();
        throw ex;
      }
    } else {
      throw new IllegalStateException(
          "Null connection.  Either we should have gotten a connection"
              + " doesn't exist error or a connection");
    }
  }

  public void openConnection(String connectionId) {
    openConnectionInternal(connectionId);
  }

  private CassandraConnection openConnectionInternal(String connectionId) {
    CassandraConnection connection = activeConnections.get(connectionId);

    if (connection == null) {
      // The recheck under the lock means two threads asking for the same new id create just one
      // connection. The first, lock-free get keeps the common cached path unsynchronized.
      synchronized (activeConnections) {
        connection = activeConnections.get(connectionId);
        if (connection == null) {
          connection = activateConnection(connectionId);
        }
      }
    }

    return connection;
  }

  private void openExistingConnection(CassandraConnection connection) {
    try {
      connection.open();
      // The connection is stored only after open succeeds, so a failed open never leaves an entry
      // in the map.
      activeConnections.put(connection.getConfiguration().getId(), connection);
    } catch (Exception e) {
      // Close failures are logged at trace and dropped, so the open failure is the one rethrown.
      try {
        connection.close();
      } catch (Exception ignore) {
        logger.trace("Ignorable exception closing connection", ignore);
      }

      throw new RuntimeException(e); // NOSONAR
    }
  }

  private CassandraConnection activateConnection(String connectionId) {
    ConnectionConfiguration configuration = connectionRepository.get(connectionId);
    if (configuration != null) {
      CassandraConnection connection = new CassandraConnection(configuration);
      openExistingConnection(connection);
      return connection;
    } else {
      throw StudioError.notFound(connectionId);
    }
  }

  private boolean isIdle(CassandraConnection connection) {
    // Idle means not active and last activity more than the timeout ago. With 3600 the limit is
    // 3,600,000 ms, so 3,600,001 ms since last activity counts as idle.
    return !connection.isActive()
        && System.currentTimeMillis() - connection.lastTimeActive()
            > idleTimeoutInSeconds * 1000;
  }
}
