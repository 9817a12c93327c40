/*
 * Callback for host lifecycle events: a host is discovered, removed, comes back up or goes down.
 */
package com.datastax.studio.cassandra;

import com.datastax.driver.core.Host;

public interface SessionListener {

    void hostFound(Host host);

    void hostLost(Host host);

    void hostUp(Host host);

    void hostDown(Host host);
}
