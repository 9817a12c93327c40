package com.datastax.studio.service;

import com.datastax.studio.common.errors.StudioError;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

/**
 * Answers a thrown {@link StudioError} with its status and, as JSON, its entity.
 */
@Provider
public class StudioErrorMapper implements ExceptionMapper<StudioError> {

    /**
     * The response is always JSON, whatever the request accepted; the body is the error itself,
     * written as {status, code, message}.
     */
    @Override
    public Response toResponse(StudioError error) {
        return Response.status(error.status()).entity(error.entity()).type(MediaType.APPLICATION_JSON).build();
    }
}
