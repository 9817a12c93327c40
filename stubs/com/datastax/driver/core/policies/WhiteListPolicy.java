// Stand-in for the DataStax Java driver, written for this project: it stands in for a
// DSE (Cassandra) cluster, which cannot be had here. Only what the project calls is present.

package com.datastax.driver.core.policies;

import com.datastax.driver.core.Host;
import com.datastax.driver.core.HostDistance;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Collection;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

/** Ignores hosts whose address is not in the whitelist (ports are not compared). */
public final class WhiteListPolicy implements LoadBalancingPolicy {

    private final LoadBalancingPolicy childPolicy;
    private final Set<InetAddress> whiteList = new HashSet<>();

    public WhiteListPolicy(LoadBalancingPolicy childPolicy, Collection<InetSocketAddress> whiteList) {
        this.childPolicy = Objects.requireNonNull(childPolicy, "childPolicy");
        for (InetSocketAddress address : whiteList) {
            if (address.getAddress() != null) { // null when the name did not resolve
                this.whiteList.add(address.getAddress());
            }
        }
    }

    @Override
    public HostDistance distance(Host host) {
        return whiteList.contains(host.getAddress()) ? childPolicy.distance(host) : HostDistance.IGNORED;
    }
}
