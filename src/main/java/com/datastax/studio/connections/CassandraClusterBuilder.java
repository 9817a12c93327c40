/*
 * Turns a ConnectionConfiguration into a driver Cluster with the contact points and port, a
 * load-balancing policy limited to those hosts, compression, optional TLS and optional
 * username/password authentication. buildClusterFromConfig checks each optional section before
 * using it and throws a plain Exception with a message on an empty path, password or user name.
 * getSSLContext loads the JKS trust store and, when a client certificate is configured, the JKS
 * keystore, then initializes one SSLContext from both.
 */
package com.datastax.studio.connections;

import com.datastax.driver.core.Cluster;
import com.datastax.driver.core.JdkSSLOptions;
import com.datastax.driver.core.ProtocolOptions;
import com.datastax.driver.core.policies.DCAwareRoundRobinPolicy;
import com.datastax.driver.core.policies.TokenAwarePolicy;
import com.datastax.driver.core.policies.WhiteListPolicy;
import com.datastax.studio.connections.model.ConnectionConfiguration;
import com.datastax.studio.connections.model.SSLConfiguration;

import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.apache.commons.lang.StringUtils;

public class CassandraClusterBuilder {

    /**
     * Passed to JdkSSLOptions, so the connection negotiates only these AES-GCM suites; a server
     * that offers none of them fails the handshake.
     */
    private static final String[] cipherSuites = {
            "TLS_AES_128_GCM_SHA256",
            "TLS_AES_256_GCM_SHA384",
            "TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256",
            "TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384",
            "TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256",
            "TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384"
    };

    public Cluster buildClusterFromConfig(ConnectionConfiguration config) throws Exception {

        final List<InetSocketAddress> whiteList = new ArrayList<>();
        final List<String> hosts = config.getConnectionHosts();
        // Each host becomes one whitelist address at the shared port: with hosts a and b and port
        // 9042 the whitelist holds a:9042 and b:9042, so the driver routes queries only to those
        // nodes even if it discovers others.
        config.getConnectionHosts().forEach(host -> whiteList.add(new InetSocketAddress(host, config.getPort())));

        // build the cluster's object
        final Cluster.Builder clusterBuilder = Cluster.builder()
                .addContactPoints(hosts.toArray(new String[hosts.size()]))
                .withPort(config.getPort())
                // a token aware policy wrapped in a whitelist policy
                // that limits the connections to the contact points of the connection
                .withLoadBalancingPolicy(
                        new WhiteListPolicy(new TokenAwarePolicy(DCAwareRoundRobinPolicy.builder().build()), whiteList)
                );

        // SNAPPY and LZ4 map to the driver's matching codec and any other value falls to NONE;
        // switching on a null enum throws NullPointerException, so getCompression must not return
        // null.
        switch (config.getCompression()) {
            case SNAPPY:
                clusterBuilder.withCompression(ProtocolOptions.Compression.SNAPPY);
                break;
            case LZ4:
                clusterBuilder.withCompression(ProtocolOptions.Compression.LZ4);
                break;
            default:
                clusterBuilder.withCompression(ProtocolOptions.Compression.NONE);
                break;
        }

        // Server and Client certificates
        if (config.getServerSSLConfiguration().isPresent()) {
            SSLConfiguration sslConfig = config.getServerSSLConfiguration().get();
            // TLS is turned on only by a server SSL configuration, which must name a trust store
            // path; a client configuration without one enables nothing.
            if (StringUtils.isEmpty(sslConfig.getStorePath())) {
                throw new Exception("SSL Truststore path is empty");
            }

            // optional client's keystore
            String keystorePath = null;
            String keystorePass = null;
            // When a client configuration exists, both its path and password must be non-empty;
            // otherwise the keystore values stay null and the same presence test below tells
            // getSSLContext to skip them.
            if (config.getClientSSLConfiguration().isPresent()) {
                SSLConfiguration clientSSLConfig = config.getClientSSLConfiguration().get();
                keystorePath = clientSSLConfig.getStorePath();
                keystorePass = clientSSLConfig.getStorePassword();
                if (StringUtils.isEmpty(keystorePath)) {
                    throw new Exception("SSL Keystore path is empty");
                }
                if (StringUtils.isEmpty(keystorePass)) {
                    throw new Exception("SSL Keystore password is empty");
                }
            }

            // building
            final SSLContext context = getSSLContext(
                    sslConfig.getStorePath(), sslConfig.getStorePassword(),
                    config.getClientSSLConfiguration().isPresent(), keystorePath, keystorePass);
            clusterBuilder.withSSL(
                    JdkSSLOptions.builder().withSSLContext(context)
                            .withCipherSuites(cipherSuites).build()
            );

        }

        // add credentials
        if (config.getUsername() != null) {
            // A null user name means no authentication, but an empty one is an error, and the
            // password must be non-empty whenever a user name is set.
            if (StringUtils.isEmpty(config.getUsername())) {
                throw new Exception("User login is empty");
            }
            if (StringUtils.isEmpty(config.getPassword())) {
                throw new Exception("User password is empty");
            }
            clusterBuilder.withCredentials(config.getUsername(), config.getPassword());
        }

        return clusterBuilder.build();
    } // end buildClusterFromConfig

    /**
     * Initialization of the SSL context by loading key(client) and trust(server) stores
     *
     * @param trustStorePath     server keystore - mandatory
     * @param trustStorePassword server keystore password - mandatory
     * @param useKeystore        use client certificate
     * @param keystorePath       client keystore - optional
     * @param keystorePassword   client keystore password - optional
     * @return SSLContext
     * @throws Exception
     */
    private SSLContext getSSLContext(String trustStorePath, String trustStorePassword,
                                     boolean useKeystore, String keystorePath, String keystorePassword) throws Exception {

        final SSLContext ctx = SSLContext.getInstance("SSL");

        // server's certificate
        final KeyStore ts = KeyStore.getInstance("JKS");
        // try-with-resources closes the file even when load fails, for example on a wrong
        // password.
        try (FileInputStream tsf = new FileInputStream(trustStorePath)) {
            ts.load(tsf, trustStorePassword.toCharArray());
        }
        final TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // Trust managers built from this store accept only server certificates that chain to
        // entries in it.
        tmf.init(ts);

        // optional client certificate
        KeyManager[] keyManagers = null;
        if (useKeystore) {
            KeyStore ks = KeyStore.getInstance("JKS");
            try (FileInputStream ksf = new FileInputStream(keystorePath)) {
                ks.load(ksf, keystorePassword.toCharArray());
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            // The keystore password also unlocks the private keys, so a key protected by a
            // different password cannot be recovered.
            kmf.init(ks, keystorePassword.toCharArray());
            keyManagers = kmf.getKeyManagers();
        }

        // init with all of the above
        ctx.init(keyManagers, tmf.getTrustManagers(), new SecureRandom());
        return ctx;
    } // end getSSLContext
}
