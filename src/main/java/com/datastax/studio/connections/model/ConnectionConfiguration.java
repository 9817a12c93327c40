/*
 * Holds the settings for one stored connection and normalises them as they are set. String values
 * are trimmed, host entries are trimmed one by one, and an SSL configuration with neither a path
 * nor a password is kept as an empty Optional. Defaults are port 9042, no compression and no SSL
 * on either side. equals and hashCode combine these settings with the inherited id and name.
 */
package com.datastax.studio.connections.model;

import com.datastax.studio.common.model.Compression;
import com.datastax.studio.common.model.Entity;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;

/**
 * Settings needed to open a connection: hosts, port, credentials, compression, graph name and
 * optional SSL stores.
 */
public final class ConnectionConfiguration extends Entity {
  /**
   * Jackson builds instances through this constructor with the name and fills the other fields
   * through the setters, so deserialised data gets the same trimming.
   */
  @JsonCreator
  public ConnectionConfiguration(@JsonProperty("name") String name) {
    if (name != null) {
      name = name.trim();
    }
    this.name = name;
  }

  private int                        port                  = 9042;
  private List<String>               connectionHosts;
  private String                     username;
  private String                     password;
  private Compression                compression           = Compression.NONE;
  private String                     graphName;
  /**
   * These stay non-null because both SSL setters store Optional.empty() rather than null.
   */
  private Optional<SSLConfiguration> serverSSLConfiguration = Optional.empty();
  private Optional<SSLConfiguration> clientSSLConfiguration = Optional.empty();

  public void setId(String id) {
    this.id = id;
  }

  public void setName(String name) {
    if (name != null) {
      name = name.trim();
    }
    this.name = name;
  }

  public List<String> getConnectionHosts() {
    return connectionHosts;
  }

  public int getPort() {
    return port;
  }

  public void setPort(int port) {
    this.port = port;
  }

  public void setConnectionHosts(List<String> connectionHosts) {
    if (connectionHosts != null) {
      this.connectionHosts =
          connectionHosts.stream().map(host -> host == null ? null : host.trim()).collect(Collectors.toList());
    }
  }

  public String getUsername() {
    return username;
  }

  public void setUsername(String username) {
    if (username != null) {
      username = username.trim();
    }
    this.username = username;
  }

  public String getPassword() {
    return password;
  }

  /**
   * Passwords are trimmed as well, so " pw " and "pw" are stored alike.
   */
  public void setPassword(String password) {
    if (password != null) {
      password = password.trim();
    }
    this.password = password;
  }

  public Compression getCompression() {
    return compression;
  }

  public void setCompression(Compression compression) {
    this.compression = compression;
  }

  public String getGraphName() {
    return graphName;
  }

  public void setGraphName(String graphName) {
    if (graphName != null) {
      graphName = graphName.trim();
    }
    this.graphName = graphName;
  }

  public Optional<SSLConfiguration> getServerSSLConfiguration() {
    return serverSSLConfiguration;
  }

  /**
   * Set the server SSL configuration.
   *
   * <p>A null or empty serverSSLConfiguration is the same as saying we don't have an SSL
   * configuration.
   *
   * @param serverSSLConfiguration To specify an SSLConfiguration to start it up.
   */
  public void setServerSSLConfiguration(SSLConfiguration serverSSLConfiguration) {
    // A config with path "" and password null becomes empty. A config with only a path such as
    // "/ks.jks" is kept as present.
    if (serverSSLConfiguration != null
        && (!StringUtils.isEmpty(serverSSLConfiguration.getStorePath())
            || !StringUtils.isEmpty(serverSSLConfiguration.getStorePassword()))) {
      this.serverSSLConfiguration = Optional.of(serverSSLConfiguration);
    } else {
      this.serverSSLConfiguration = Optional.empty();
    }
  }

  public Optional<SSLConfiguration> getClientSSLConfiguration() {
    return clientSSLConfiguration;
  }

  /**
   * Set the client SSL configuration.
   *
   * <p>A null or empty clientSSLConfiguration is the same as saying we don't have an SSL
   * configuration.
   *
   * @param clientSSLConfiguration To specify an SSLConfiguration to start it up.
   */
  public void setClientSSLConfiguration(SSLConfiguration clientSSLConfiguration) {
    // Uses the same emptiness rule as the server setter.
    if (clientSSLConfiguration != null
        && (!StringUtils.isEmpty(clientSSLConfiguration.getStorePath())
            || !StringUtils.isEmpty(clientSSLConfiguration.getStorePassword()))) {
      this.clientSSLConfiguration = Optional.of(clientSSLConfiguration);
    } else {
      this.clientSSLConfiguration = Optional.empty();
    }
  }

  @Override
  public int hashCode() {
    // Uses the usual 31-multiplier combination, starting from the inherited hash. A null field
    // adds 0.
    int result = super.hashCode();
    result = 31 * result + port;
    result = 31 * result + (connectionHosts != null ? connectionHosts.hashCode() : 0);
    result = 31 * result + (username != null ? username.hashCode() : 0);
    result = 31 * result + (password != null ? password.hashCode() : 0);
    result = 31 * result + (compression != null ? compression.hashCode() : 0);
    result = 31 * result + (graphName != null ? graphName.hashCode() : 0);
    result = 31 * result + (serverSSLConfiguration != null ? serverSSLConfiguration.hashCode() : 0);
    result = 31 * result + (clientSSLConfiguration != null ? clientSSLConfiguration.hashCode() : 0);
    return result;
  }

  @Override
  public boolean equals(Object o) {
    // Also returns false for null, since instanceof is false for null.
    if (!(o instanceof ConnectionConfiguration)) {
      return false;
    } else {
      ConnectionConfiguration c = (ConnectionConfiguration) o;
      // Strings are compared null-safely, so two null usernames match, and compression uses
      // reference equality. The SSL Optionals compare their contents with SSLConfiguration.equals,
      // which that class does not override, so two present SSL settings match only when they hold
      // the same instance.
      return StringUtils.equals(this.id, c.id)
          && StringUtils.equals(this.name, c.name)
          && this.port == c.port
          && Objects.equals(this.connectionHosts, c.connectionHosts)
          && StringUtils.equals(this.username, c.username)
          && StringUtils.equals(this.password, c.password)
          && this.compression == c.compression
          && StringUtils.equals(this.graphName, c.graphName)
          && this.serverSSLConfiguration.equals(c.serverSSLConfiguration)
          && this.clientSSLConfiguration.equals(c.clientSSLConfiguration);
    }
  }
}
