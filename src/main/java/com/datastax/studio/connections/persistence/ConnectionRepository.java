/*
 * Storage contract for connection configurations: list all, create, edit, fetch one by id, and
 * delete by id.
 */
package com.datastax.studio.connections.persistence;

import com.datastax.studio.connections.model.ConnectionConfiguration;

import java.util.List;

public interface ConnectionRepository {
  List<ConnectionConfiguration> getConnections();

  void createConnection(ConnectionConfiguration connectionConfig);

  void editConnection(ConnectionConfiguration connectionConfig);

  ConnectionConfiguration get(String id);

  void delete(String id);
}
