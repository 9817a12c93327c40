/*
 * Starts an embedded Gremlin Server once per JVM when the gremlinServer.runStandalone property is
 * true, reading its settings from gremlin-server.yaml in the Studio configuration directory.
 * Spring calls run after injecting the property, so the flag is set by then. A static flag stops
 * later instances from starting a second server.
 */
package com.datastax.studio;

import com.datastax.studio.conf.StudioConfiguration;

import javax.annotation.PostConstruct;

import org.apache.tinkerpop.gremlin.server.GremlinServer;
import org.apache.tinkerpop.gremlin.server.Settings;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Configure and run the Tinkerpop GremlinServer component as a standalone runner.
 */
@Component
public class GremlinServerStandaloneRunner {
  private static final Logger logger = LoggerFactory.getLogger(GremlinServerStandaloneRunner.class);
  static final String CONFIG_FILE = "gremlin-server.yaml";

  // static defaults
  private static boolean running = false;
  private static GremlinServer server;

  @Value("${gremlinServer.runStandalone:false}")
  private boolean runStandalone;

  @PostConstruct
  public void run() throws Exception {
    if (running || !runStandalone) {
      return;
    }

    // For example, a config directory of conf gives the path conf/gremlin-server.yaml.
    final String configLocation = String.format("%s/%s", StudioConfiguration.getConfigDirLocation(), CONFIG_FILE);
    final Settings settings;
    try {
      settings = Settings.read(configLocation);
    } catch (Exception ex) {
      logger.error("Configuration file at {} could not be found or parsed properly. [{}]", configLocation,
          ex.getMessage());
      throw ex;
    }

    logger.info("Configuring Gremlin Server from {}", configLocation);
    server = new GremlinServer(settings);

    // join blocks until startup finishes. On failure the server is stopped and the
    // IllegalStateException reaches the caller wrapped in a CompletionException, so running stays
    // false.
    server.start().exceptionally(t -> {
      logger.error("Gremlin Server was unable to start and will now begin shutdown: {}", t.getMessage());
      server.stop().join();
      throw new IllegalStateException("Gremlin Server was unable to start and will now begin shutdown: " + t.getMessage());
    }).join();

    running = true;
    logger.info("Gremlin Server successfully started.");
  }
}
