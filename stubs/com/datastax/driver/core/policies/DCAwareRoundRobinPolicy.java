// Stand-in for the DataStax Java driver, written for this project: it stands in for a
// DSE (Cassandra) cluster, which cannot be had here. Only what the project calls is present.

package com.datastax.driver.core.policies;

import com.datastax.driver.core.Host;
import com.datastax.driver.core.HostDistance;

/** All hosts of the stand-in cluster share one datacenter, so every host is LOCAL. */
public final class DCAwareRoundRobinPolicy implements LoadBalancingPolicy {

    private DCAwareRoundRobinPolicy() {}

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public HostDistance distance(Host host) {
        return HostDistance.LOCAL;
    }

    public static final class Builder {

        private Builder() {}

        public DCAwareRoundRobinPolicy build() {
            return new DCAwareRoundRobinPolicy();
        }
    }
}
