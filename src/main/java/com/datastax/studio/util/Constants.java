package com.datastax.studio.util;

public final class Constants {

    /**
     * Holds only static values; the private constructor stops anyone from creating an instance.
     */
    private Constants() {}

    /**
     * Name of the SSL trust store.
     */
    public static final String SSL_TRUST_STORE_NAME = "studio";

    /** Name of the Gremlin custom cell type. */
    public static final String GREMLIN = "gremlin";

    /** Name of the markdown custom cell type. */
    public static final String MARKDOWN = "markdown";

    /** Hostname for the phone home server. */
    public static final String PHONE_HOME_URL = "localhost";

    /** Port for the phone home server. */
    public static final int PHONE_HOME_PORT = 8000;
}
