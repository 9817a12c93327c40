package com.datastax.studio.service;

import java.io.IOException;

import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerResponseContext;
import javax.ws.rs.container.ContainerResponseFilter;
import javax.ws.rs.ext.Provider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Logs each REST request with its answer, under the MDC entries that {@link LogInitFilter} set.
 */
@Provider
public class RequestLogFilter implements ContainerResponseFilter {

    private static final Logger logger = LoggerFactory.getLogger(RequestLogFilter.class);

    @Override
    public void filter(ContainerRequestContext request, ContainerResponseContext response) throws IOException {
        logger.info("{} /{} {}", request.getMethod(), request.getUriInfo().getPath(), response.getStatus());
    }
}
