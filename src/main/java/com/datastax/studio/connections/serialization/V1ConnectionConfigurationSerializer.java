/*
 * Converts connection settings between the in-memory ConnectionConfiguration and the version 1
 * storage model, whose class is handed to the base serializer and whose format is named by the id
 * json_connection_v1. toSerialized copies each field into the model, storing compression by enum
 * name and each optional SSL setting as a nested block or null. toCurrent does the reverse,
 * rebuilding the enum from its name and the SSL objects from their blocks. A null on either side
 * converts to null.
 */
package com.datastax.studio.connections.serialization;

import com.datastax.studio.common.model.Compression;
import com.datastax.studio.common.serialization.ProtocolBuffersJsonSerializer;
import com.datastax.studio.connections.model.ConnectionConfiguration;
import com.datastax.studio.connections.model.SSLConfiguration;
import com.datastax.studio.connections.serialization.model.V1ConnectionConfigurationModel;

import java.util.LinkedList;
import java.util.Optional;

/**
 * A {@link ProtocolBuffersJsonSerializer} for {@link ConnectionConfiguration}
 */
public final class V1ConnectionConfigurationSerializer extends ProtocolBuffersJsonSerializer<
        ConnectionConfiguration, V1ConnectionConfigurationModel.ConnectionConfiguration> {

    public V1ConnectionConfigurationSerializer() {
        super(V1ConnectionConfigurationModel.ConnectionConfiguration.class);
    }

    /**
     * Returns the unique identifier for this version of the connection serializer
     * @return "json_connection_v1"
     */
    @Override
    public String id() {
        return "json_connection_v1";
    }

    @Override
    public Class<ConnectionConfiguration> serializesType() {
        return ConnectionConfiguration.class;
    }

    @Override
    protected ConnectionConfiguration toCurrent(V1ConnectionConfigurationModel.ConnectionConfiguration _config) {
        if (_config == null) {
            return null;
        }
        // The name is the one constructor argument; the stored id and the other fields are then
        // set on top of what the constructor made.
        ConnectionConfiguration config = new ConnectionConfiguration(_config.name);
        config.setId(_config.id);
        config.setPort(_config.port);
        config.setConnectionHosts(_config.connectionHosts);
        config.setUsername(_config.username);
        config.setPassword(_config.password);
        // A stored name that matches no Compression constant makes valueOf throw
        // IllegalArgumentException; a missing name leaves whatever compression the constructor
        // set.
        if (_config.compression != null) {
            config.setCompression(Compression.valueOf(_config.compression));
        }
        config.setGraphName(_config.graphName);
        // A missing SSL block comes back as null from toCurrentSSLConfiguration and is passed to
        // the setter as null.
        config.setServerSSLConfiguration(toCurrentSSLConfiguration(_config.serverSSLConfiguration));
        config.setClientSSLConfiguration(toCurrentSSLConfiguration(_config.clientSSLConfiguration));
        return config;
    }

    @Override
    protected V1ConnectionConfigurationModel.ConnectionConfiguration toSerialized(ConnectionConfiguration config) {
        if (config == null) {
            return null;
        }
        V1ConnectionConfigurationModel.ConnectionConfiguration _config =
                new V1ConnectionConfigurationModel.ConnectionConfiguration();
        _config.id = config.getId();
        _config.name = config.getName();
        _config.port = config.getPort();
        if (config.getConnectionHosts() != null) {
            // Copied into a new LinkedList, the model's own list type, so the model does not share
            // the configuration's list; a null host list leaves the model's default empty list in
            // place.
            _config.connectionHosts = new LinkedList<>(config.getConnectionHosts());
        }
        _config.username = config.getUsername();
        _config.password = config.getPassword();
        if (config.getCompression() != null) {
            // Stored by enum name, the exact form that toCurrent feeds back into valueOf.
            _config.compression = config.getCompression().name();
        }
        _config.graphName = config.getGraphName();
        // The SSL getters return Optional here, so an absent setting is stored as a null field
        // rather than an empty block.
        _config.serverSSLConfiguration = toSerializedSSLConfiguration(config.getServerSSLConfiguration());
        _config.clientSSLConfiguration = toSerializedSSLConfiguration(config.getClientSSLConfiguration());
        return _config;
    }

    /**
     * Maps a stored SSL block back to an SSLConfiguration with the same path and password; null
     * stays null.
     */
    SSLConfiguration toCurrentSSLConfiguration(V1ConnectionConfigurationModel.SSLConfiguration _sslConfig) {
        if (_sslConfig == null) {
            return null;
        }
        SSLConfiguration sslConfig = new SSLConfiguration();
        sslConfig.setStorePath(_sslConfig.storePath);
        sslConfig.setStorePassword(_sslConfig.storePassword);
        return sslConfig;
    }

    V1ConnectionConfigurationModel.SSLConfiguration toSerializedSSLConfiguration(
            Optional<SSLConfiguration> maybeSslConfig) {
        // Expects a non-null Optional; an empty one is stored as no SSL block.
        if (!maybeSslConfig.isPresent()) {
            return null;
        }
        V1ConnectionConfigurationModel.SSLConfiguration _sslConfig =
                new V1ConnectionConfigurationModel.SSLConfiguration();
        _sslConfig.storePath = maybeSslConfig.get().getStorePath();
        _sslConfig.storePassword = maybeSslConfig.get().getStorePassword();
        return _sslConfig;
    }
}
