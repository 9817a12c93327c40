/*
 * An unchecked error that carries an HTTP status, a code from ErrorCodes and a message, and goes
 * to and from JSON as exactly those three properties. The static factories pair each common case
 * with its status and code. As an ErrorResponse it reports its own status and gives itself as the
 * response entity, so the JSON body is the error itself.
 */
package com.datastax.studio.common.errors;

import com.datastax.studio.ErrorResponse;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * An error with an HTTP status and an application error code. As JSON it is
 * {status, code, message}: the body of an HTTP error and the error details of a cell.
 */
@JsonAutoDetect(getterVisibility = JsonAutoDetect.Visibility.NONE,
        isGetterVisibility = JsonAutoDetect.Visibility.NONE)
@JsonIgnoreProperties(ignoreUnknown = true)
public class StudioError extends RuntimeException implements ErrorResponse {

    /**
     * Getter auto-detection is off, so inherited getters such as getStackTrace and getCause are
     * not written; only status, code and the annotated getMessage appear.
     */
    @JsonProperty("status")
    public final int status;

    @JsonProperty("code")
    public final int code;

    @JsonCreator
    public StudioError(
            @JsonProperty("status") int status,
            @JsonProperty("code") int code,
            @JsonProperty("message") String message) {
        // RuntimeException holds the message; getMessage below exposes it as "message", the same
        // name the creator reads back.
        super(message);
        this.status = status;
        this.code = code;
    }

    public static StudioError notFound(String id) {
        // For example, notFound("abc") gives status 404, code 1001 and the message "abc not
        // found".
        return new StudioError(404, ErrorCodes.NotFound(), String.format("%s not found", id));
    }

    public static StudioError notFound(String type, String id) {
        return new StudioError(404, ErrorCodes.NotFound(), String.format("%s %s not found", type, id));
    }

    public static StudioError invalidRequest(String message) {
        return new StudioError(400, ErrorCodes.InvalidRequest(), message);
    }

    public static StudioError conflict(String type, String id) {
        // For example, conflict("Notebook", "n1") gives status 409, code 1002 and "Notebook n1
        // already exists".
        return new StudioError(409, ErrorCodes.Conflict(), String.format("%s %s already exists", type, id));
    }

    public static StudioError serverError(String message) {
        return new StudioError(500, ErrorCodes.ServerError(), message);
    }

    public static StudioError gatewayTimeout(String message) {
        return new StudioError(504, ErrorCodes.GatewayTimeout(), message);
    }

    @JsonProperty("message")
    @Override
    public String getMessage() {
        return super.getMessage();
    }

    @Override
    public int status() {
        return status;
    }

    @Override
    public Object entity() {
        // Returning itself makes the body the {status, code, message} form set by the annotations
        // above.
        return this;
    }
}
