/*
 * Holds HTTP header name constants; the private constructor blocks instantiation.
 */
package com.datastax.studio.common.http;

    public final class Headers {

        public static final String REQUEST_ID = "X-Request-ID";

        private Headers() {
        }
    }
