/*
 * Callback that is handed a CassandraConnection whose state has changed.
 */
package com.datastax.studio.connections;

@FunctionalInterface
public interface ConnectionStateListener {
  void connectionChanged(CassandraConnection connection);
}
