/*
 * Plain field holders for the version 1 stored form of a connection. Protostuff's @Tag numbers fix
 * each field's tag; the connection's fields start at 10, after the id that SerializedEntity tags
 * as 1.
 */
package com.datastax.studio.connections.serialization.model;

import com.datastax.studio.common.serialization.SerializedEntity;

import io.protostuff.Tag;

import java.util.LinkedList;
import java.util.List;

// store POJOs for serialization
public final class V1ConnectionConfigurationModel {
  public static final class ConnectionConfiguration extends SerializedEntity {
    @Tag(10)
    public String name;
    @Tag(11)
    public int port;
    /**
     * Starts as an empty list, so a configuration with a null host list is still stored with an
     * empty one.
     */
    @Tag(12)
    public List<String> connectionHosts = new LinkedList<>();
    @Tag(13)
    public String username;
    @Tag(14)
    public String password;
    @Tag(15)
    public String compression;
    @Tag(16)
    public String graphName;
    @Tag(17)
    public SSLConfiguration serverSSLConfiguration;
    @Tag(18)
    public SSLConfiguration clientSSLConfiguration;
  }

  /**
   * The nested SSL block; its own tags also start at 10.
   */
  public static final class SSLConfiguration {
    @Tag(10)
    public String storePath;
    @Tag(11)
    public String storePassword;
  }
}
