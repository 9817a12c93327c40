// Stand-in for the DataStax Java driver, written for this project: it stands in for a
// DSE (Cassandra) cluster, which cannot be had here. Only what the project calls is present.

package com.datastax.driver.core.policies;

import com.datastax.driver.core.Host;
import com.datastax.driver.core.HostDistance;

import java.util.Objects;

public final class TokenAwarePolicy implements LoadBalancingPolicy {

    private final LoadBalancingPolicy childPolicy;

    public TokenAwarePolicy(LoadBalancingPolicy childPolicy) {
        this.childPolicy = Objects.requireNonNull(childPolicy, "childPolicy");
    }

    @Override
    public HostDistance distance(Host host) {
        return childPolicy.distance(host);
    }
}
