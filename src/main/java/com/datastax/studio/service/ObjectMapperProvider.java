package com.datastax.studio.service;

import com.datastax.studio.util.JacksonUtil;
import com.fasterxml.jackson.databind.ObjectMapper;

import javax.ws.rs.ext.ContextResolver;
import javax.ws.rs.ext.Provider;

/**
 * Has the REST API read and write JSON with {@link JacksonUtil#JSON_MAPPER}.
 */
@Provider
public class ObjectMapperProvider implements ContextResolver<ObjectMapper> {

    /**
     * The same mapper serves every type; type is ignored, so no class gets its own settings.
     */
    @Override
    public ObjectMapper getContext(Class<?> type) {
        return JacksonUtil.JSON_MAPPER;
    }
}
