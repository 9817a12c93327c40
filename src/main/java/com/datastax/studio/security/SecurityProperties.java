package com.datastax.studio.security;

import com.datastax.studio.util.FileUtil;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

import javax.inject.Inject;
import javax.inject.Named;

import org.springframework.beans.factory.annotation.Value;

/**
 * Perform the secure properties retrievals. 
 *
 */
@Named
public class SecurityProperties {
  private final static String PASSWORD_PROP = "password";  
  private final Properties properties;
  /**
   * Get the secure password.
   * @return the secure encryption password
   */
  public String getEncryptionPassword() {
    // Never null after construction, because the constructor rejects files without this key. An
    // empty value is allowed.
    return (String)properties.get(PASSWORD_PROP);
  }
  /**
   * Create secure properties provider and read stored values. 
   * @param securityPropertiesFile discovered property file 
   * @throws IOException if the file is missing or not readable
   */
  @Inject
  public SecurityProperties(@Value("${security.encryptionPasswordFile}") String securityPropertiesFile) throws IOException {
    // The configured path goes through FileUtil.replaceHomeDirectoryReferences before opening. An
    // unreadable file fails construction with IOException.
    try(FileInputStream passwordFile = new FileInputStream(FileUtil.replaceHomeDirectoryReferences(securityPropertiesFile))) {
      this.properties = new Properties();
      properties.load(passwordFile);
    }
    if (properties.get(PASSWORD_PROP)==null) {
      throw new IllegalStateException(
          String.format("File %s does not contain password property",
              securityPropertiesFile));
    }
  }

}
