package com.datastax.studio.conf;

import java.io.File;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.springframework.beans.factory.config.YamlPropertiesFactoryBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.support.PropertySourcesPlaceholderConfigurer;
import org.springframework.core.io.FileSystemResource;

/**
 * The Spring configuration of Studio: its components, its settings read from
 * {@code <config dir>/configuration.yaml} (system properties take precedence) and the
 * scheduler that they share.
 */
@Configuration
@ComponentScan("com.datastax.studio")
public class StudioConfiguration {

    /** The system property that names the folder of the settings files. */
    public static final String CONFIG_DIR_PROPERTY = "studio.configDir";

    static final String CONFIG_FILE = "configuration.yaml";

    /**
     * The default "conf" is relative, so it resolves against the process's working directory.
     */
    public static String getConfigDirLocation() {
        return System.getProperty(CONFIG_DIR_PROPERTY, "conf");
    }

    /**
     * Static so Spring can create this post-processor before the configuration class itself, since
     * it resolves placeholders in the other beans.
     */
    @Bean
    public static PropertySourcesPlaceholderConfigurer properties() {
        YamlPropertiesFactoryBean yaml = new YamlPropertiesFactoryBean();
        yaml.setResources(new FileSystemResource(getConfigDirLocation() + File.separator + CONFIG_FILE));
        PropertySourcesPlaceholderConfigurer configurer = new PropertySourcesPlaceholderConfigurer();
        // the environment (system properties) is searched before these settings
        configurer.setProperties(yaml.getObject());
        return configurer;
    }

    /**
     * Shared by all components. On context close, shutdownNow interrupts running tasks and drops
     * queued ones.
     */
    @Bean(destroyMethod = "shutdownNow")
    public ScheduledExecutorService scheduler() {
        return Executors.newScheduledThreadPool(8);
    }
}
