/*
 * Integer codes from 1000 to 1006, one per kind of error, that StudioError and its subclasses
 * carry; the class only holds these static methods.
 */
package com.datastax.studio.common.errors;

/**
 * Application error codes carried by a {@link StudioError} beside its HTTP status.
 */
public final class ErrorCodes {

    /**
     * Private, so the class is never instantiated.
     */
    private ErrorCodes() {
    }

    public static int InvalidRequest() {
        return 1000;
    }

    public static int NotFound() {
        return 1001;
    }

    public static int Conflict() {
        return 1002;
    }

    public static int ServerError() {
        return 1003;
    }

    public static int GatewayTimeout() {
        return 1004;
    }

    public static int InvalidConnection() {
        return 1005;
    }

    public static int GraphNotFound() {
        return 1006;
    }
}
