/*
 * Checks that each LogInitFilter.filter call, here with a null request, puts a new UUID under
 * "reqId" and a millisecond timestamp no earlier than the call under "reqTs" into the MDC.
 */
package com.datastax.studio.service;

import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.slf4j.MDC;

class LogInitFilterTest {

    @Test
    void eachRequestGetsItsOwnIdAndTimestamp() throws Exception {
        LogInitFilter filter = new LogInitFilter();
        long before = System.currentTimeMillis();
        filter.filter(null);
        String first = MDC.get("reqId");
        UUID.fromString(first);
        assertTrue(Long.parseLong(MDC.get("reqTs")) >= before);
        filter.filter(null);
        assertNotEquals(first, MDC.get("reqId"));
    }
}
