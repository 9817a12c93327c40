/*
 * Holds one shared Jackson mapper built from the GraphSON mapper, which the static block extends
 * with Optional and java.time support. It also uses that mapper to merge a JSON string into an
 * existing object.
 */
package com.datastax.studio.util;

import com.datastax.studio.util.graphson.GraphSONMapper;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.jdk8.Jdk8Module;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JacksonUtil {

    /** ObjectMapper for outputting Json. */
    public static final ObjectMapper JSON_MAPPER =
        GraphSONMapper.build().create().createMapper();

    static {
        JSON_MAPPER.registerModule(new Jdk8Module());
        JSON_MAPPER.registerModule(new JavaTimeModule());
        // With timestamps disabled, java.time values are written as ISO-8601 strings rather than
        // numbers.
        JSON_MAPPER.disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS);
    }

    private static final Logger logger = LoggerFactory.getLogger(JacksonUtil.class);

    /**
     * Patch the {@code currentVersion} of an object with a JSON string, and return the updated
     * version.
     */
    public static <T> T overlayJson(final String json, final T currentVersion) {
        // Both null and "" count as empty, so no patch is applied.
        if (StringUtils.isEmpty(json)) {
            return currentVersion;
        }

        try {
            // readerForUpdating sets only the properties that appear in the JSON on
            // currentVersion, and every other field keeps its value; any parse or mapping error is
            // rethrown unchecked.
            @SuppressWarnings("unchecked") final T updated =
                (T) JSON_MAPPER.readerForUpdating(currentVersion).readValue(json);
            return updated;
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }
}
