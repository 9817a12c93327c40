package com.datastax.studio.service;

import java.io.IOException;
import java.util.UUID;

import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.ext.Provider;

import org.slf4j.MDC;

/**
 * Sets the MDC context used for logging.
 * Every time a new REST request arrives, intercept it and add entries to the MDC, which 
 * we then use to log attributes of the request. 
 */

@Provider
public class LogInitFilter implements ContainerRequestFilter {

    /**
     * MDC is per thread, so each request overwrites both keys on its own thread. reqTs is epoch
     * milliseconds.
     */
    public void filter(ContainerRequestContext containerRequestContext) throws IOException {
        MDC.put("reqTs", String.valueOf(System.currentTimeMillis()));
        MDC.put("reqId", String.valueOf(UUID.randomUUID()));
    }
    

}
