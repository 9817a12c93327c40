package com.datastax.studio.common.repository;

import java.io.File;
import java.util.regex.Pattern;

import org.apache.commons.io.filefilter.AbstractFileFilter;

/**
 * Accepts the files named by a UUID, the files that hold entities.
 */
public class UUIDFileFilter extends AbstractFileFilter {

    private static final Pattern UUID_PATTERN = Pattern.compile(
            "[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}", Pattern.CASE_INSENSITIVE);

    /**
     * The whole name must match, in any case: "123e4567-e89b-12d3-a456-426614174000" passes, the
     * same name with ".json" appended does not.
     */
    @Override
    public boolean accept(File dir, String name) {
        return UUID_PATTERN.matcher(name).matches();
    }
}
