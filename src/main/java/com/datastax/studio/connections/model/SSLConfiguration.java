/*
 * Holds an SSL store's location and password, both trimmed when set. ConnectionConfiguration
 * treats an instance in which both values are empty as having no SSL at all.
 */
package com.datastax.studio.connections.model;

public final class SSLConfiguration {
  private String storePath;
  private String storePassword;

  public String getStorePath() {
    return storePath;
  }

  public void setStorePath(String storePath) {
    if (storePath != null) {
      storePath = storePath.trim();
    }
    this.storePath = storePath;
  }

  public String getStorePassword() {
    return storePassword;
  }

  public void setStorePassword(String storePassword) {
    if (storePassword != null) {
      storePassword = storePassword.trim();
    }
    this.storePassword = storePassword;
  }
}
