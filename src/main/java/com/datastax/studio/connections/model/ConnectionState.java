/*
 * States reported for a connection id: open while held in memory, otherwise closed.
 */
package com.datastax.studio.connections.model;

public enum ConnectionState {
  OPEN,
  CLOSED
}
