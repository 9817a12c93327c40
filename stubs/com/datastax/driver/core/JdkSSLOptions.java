// Stand-in for the DataStax Java driver, written for this project: it stands in for a
// DSE (Cassandra) cluster, which cannot be had here. Only what the project calls is present.

package com.datastax.driver.core;

import javax.net.ssl.SSLContext;

/** Accepted and not used: the stand-in makes no connection. */
public final class JdkSSLOptions implements SSLOptions {

    private JdkSSLOptions() {}

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {

        private Builder() {}

        public Builder withSSLContext(SSLContext context) {
            return this;
        }

        public Builder withCipherSuites(String[] cipherSuites) {
            return this;
        }

        public JdkSSLOptions build() {
            return new JdkSSLOptions();
        }
    }
}
