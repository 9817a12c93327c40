/*
 * Stores connection configurations as files under a directory built from the file separator and a
 * configured path, and relies on the FileRepository base for loading, saving and deleting. Reads
 * take the shared read lock and writes take the write lock, each through WorkWithinLockUtil with a
 * 10000L limit. Passwords, including SSL store passwords, are encrypted just before saving and
 * decrypted after loading, so returned objects carry plaintext while stored copies hold
 * ciphertext. Create and edit validate the configuration first.
 */
package com.datastax.studio.connections.persistence;

import com.datastax.studio.common.errors.StudioError;
import com.datastax.studio.common.repository.FileRepository;
import com.datastax.studio.connections.model.ConnectionConfiguration;
import com.datastax.studio.connections.model.SSLConfiguration;
import com.datastax.studio.security.CryptMode;
import com.datastax.studio.security.Crypter;
import com.datastax.studio.util.lambdas.WorkWithinLockUtil;
import com.google.common.net.InetAddresses;

import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.inject.Inject;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Repository;

@Repository
public class FileConnectionRepository extends FileRepository<ConnectionConfiguration>
    implements ConnectionRepository {

  /**
   * SpEL prefixes the platform file separator, so a configured "connections" becomes
   * "/connections" on Unix.
   */
  @Value("#{systemProperties['file.separator']}${userData.connectionsDirectory}")
  private String connectionDataDirectory;

  @Inject private Crypter crypter;

  public FileConnectionRepository() {
    super(ConnectionConfiguration.class);
  }

  @Override
  public String getRepositoryDataDirectory() {
    return connectionDataDirectory;
  }

  @Override
  public List<ConnectionConfiguration> getConnections() {
    return WorkWithinLockUtil.get(
        repoReadWriteLock.readLock(),
        10000L,
        () ->
            loadAllFromDirectory(getUserDataDirectory())
                .stream()
                .map(
                    connectionConfiguration -> {
                      // Each loaded configuration is decrypted in place before the list is
                      // returned.
                      cryptPasswords(CryptMode.DECRYPT, connectionConfiguration);
                      return connectionConfiguration;
                    })
                .collect(Collectors.toList()));
  }

  @Override
  public void createConnection(ConnectionConfiguration connectionConfiguration) {
    WorkWithinLockUtil.work(
        repoReadWriteLock.writeLock(),
        10000L,
        () -> {
          // Every create assigns a new random id, replacing any id the caller supplied.
          connectionConfiguration.setId(UUID.randomUUID().toString());
          // Validation runs before encryption, so the username/password check and the SSL checks
          // see plaintext values.
          validateConnection(connectionConfiguration);
          cryptPasswords(CryptMode.ENCRYPT, connectionConfiguration);
          // Encryption lasts only for the save; decrypting afterwards leaves the caller's object
          // in plaintext again.
          persistEntity(connectionConfiguration, false);
          cryptPasswords(CryptMode.DECRYPT, connectionConfiguration);
        });
  }

  @Override
  public void editConnection(ConnectionConfiguration connectionConfiguration) {
    WorkWithinLockUtil.work(
        repoReadWriteLock.writeLock(),
        10000L,
        () -> {
          validateConnection(connectionConfiguration);
          cryptPasswords(CryptMode.ENCRYPT, connectionConfiguration);
          persistEntity(connectionConfiguration, true);
          cryptPasswords(CryptMode.DECRYPT, connectionConfiguration);
        });
  }

  @Override
  public ConnectionConfiguration get(String connectionId) {
    return WorkWithinLockUtil.get(
        repoReadWriteLock.readLock(),
        10000L,
        () -> {
          ConnectionConfiguration configuration = loadEntity(connectionId);
          cryptPasswords(CryptMode.DECRYPT, configuration);
          return configuration;
        });
  }

  @Override
  public void delete(String entityId) {
    WorkWithinLockUtil.work(
        repoReadWriteLock.writeLock(), 10000L, () -> deleteEntity(entityId));
  }

  /**
   * Only a present SSL configuration with a non-null password is changed.
   */
  private void cryptSSLConfPassword(
      CryptMode cryptMode, Optional<SSLConfiguration> sslConfigurationOptional) {
    if (sslConfigurationOptional.isPresent()) {
      SSLConfiguration sslConfiguration = sslConfigurationOptional.get();
      if (sslConfiguration.getStorePassword() != null) {
        sslConfiguration.setStorePassword(
            crypter.crypt(cryptMode, sslConfiguration.getStorePassword()));
      }
    }
  }

  /**
   * Rewrites passwords in place on the given object, and cryptMode picks the direction. Null
   * passwords stay null.
   */
  private void cryptPasswords(
      CryptMode cryptMode, ConnectionConfiguration connectionConfiguration) {
    if (connectionConfiguration.getPassword() != null) {
      connectionConfiguration.setPassword(
          crypter.crypt(cryptMode, connectionConfiguration.getPassword()));
    }
    cryptSSLConfPassword(cryptMode, connectionConfiguration.getClientSSLConfiguration());
    cryptSSLConfPassword(cryptMode, connectionConfiguration.getServerSSLConfiguration());
  }

  @Override
  public String getExamplesDirectory() {
    return "examples" + System.getProperty("file.separator") + "connections";
  }

  /**
   * Throws an invalid-request error for the first rule broken. Checks run in this order: name,
   * port from 1 to 65535, at least one host, each host, a graph name of 1 to 40 characters, a
   * username whenever a password is given, then each SSL store. For example, port 0 or 65536 fails
   * and 9042 passes.
   */
  public static void validateConnection(ConnectionConfiguration config) {

    if (StringUtils.isEmpty(config.getName())) {
      throw StudioError.invalidRequest("Connection name is required");
    }

    if (config.getPort() <= 0 || config.getPort() > 65535) {
      throw StudioError.invalidRequest(
          String.format(
              "Invalid connection port %d, valid ports are between 1 and 65535",
              config.getPort()));
    }

    if (config.getConnectionHosts() == null || config.getConnectionHosts().isEmpty()) {
      throw StudioError.invalidRequest("No hosts addresses given");
    }

    for (String address : config.getConnectionHosts()) {
      if (address == null) {
        throw StudioError.invalidRequest(
            "Invalid address, only valid IP addresses are allowed, null given");
      }
      if (StringUtils.isEmpty(address)) {
        throw StudioError.invalidRequest("Invalid address, address must not be empty");
      }

      try {
        // Guava parses IP literals without a network lookup, and anything else falls through to
        // name resolution.
        InetAddresses.forString(address);
      } catch (IllegalArgumentException e) {
        // Not an IP literal, so try to resolve it as a hostname
        try {
          // Name resolution can contact DNS. Create and edit call this under the write lock, so a
          // slow lookup delays other repository calls.
          InetAddress.getByName(address);
        } catch (UnknownHostException ex) {
          throw StudioError.invalidRequest(
              String.format(
                  "Invalid address or hostname '%s', only valid IP and valid hostnames addresses are"
                      + " allowed",
                  address));
        }
      }
    }

    if (StringUtils.isEmpty(config.getGraphName())) {
      throw StudioError.invalidRequest("Graph name is required");
    }

    // The name is already trimmed by its setter, so 41 characters fails and 40 passes.
    if (config.getGraphName().length() > 40) {
      throw StudioError.invalidRequest(
          String.format(
              "Graph name cannot be longer than 40 characters, '%s' given", config.getGraphName()));
    }

    // A username without a password is allowed; only a password without a username is refused.
    if (StringUtils.isEmpty(config.getUsername()) && !StringUtils.isEmpty(config.getPassword())) {
      throw StudioError.invalidRequest("Username cannot be empty if a password is specified");
    }

    if (config.getServerSSLConfiguration().isPresent()) {
      SSLConfiguration serverConfig = config.getServerSSLConfiguration().get();
      validateSSLConfig(serverConfig, "truststore");
    }

    if (config.getClientSSLConfiguration().isPresent()) {
      SSLConfiguration sslConfig = config.getClientSSLConfiguration().get();
      validateSSLConfig(sslConfig, "keystore");
    }
  }

  /**
   * Messages label the server store "truststore" and the client store "keystore". Both password
   * and path are required here, although the setters keep a config that has only one of them. The
   * path must name an existing file, not a directory.
   */
  private static void validateSSLConfig(SSLConfiguration sslConfig, String storeType) {
    if (sslConfig.getStorePassword() == null || sslConfig.getStorePassword().isEmpty()) {
      throw StudioError.invalidRequest(
          String.format("SSL configuration: %s password cannot be empty", storeType));
    }

    if (StringUtils.isEmpty(sslConfig.getStorePath())) {
      throw StudioError.invalidRequest(
          String.format("SSL configuration: %s path cannot be empty", storeType));
    }

    File f = new File(sslConfig.getStorePath());
    if (!f.exists() || f.isDirectory()) {
      throw StudioError.invalidRequest(
          String.format("SSL configuration: %s file doesn't exist", storeType));
    }
  }
}
