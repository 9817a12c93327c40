// Stand-in for the DataStax Java driver, written for this project: it stands in for a
// DSE (Cassandra) cluster, which cannot be had here. Only what the project calls is present.

package com.datastax.driver.core.policies;

import com.datastax.driver.core.Host;
import com.datastax.driver.core.HostDistance;

public interface LoadBalancingPolicy {

    HostDistance distance(Host host);
}
