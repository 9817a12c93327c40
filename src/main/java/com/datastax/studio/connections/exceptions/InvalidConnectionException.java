/*
 * Error for requests without a usable connection id, carrying HTTP status 400 and the
 * invalid-connection error code.
 */
package com.datastax.studio.connections.exceptions;

import com.datastax.studio.common.errors.ErrorCodes;
import com.datastax.studio.common.errors.StudioError;

import javax.ws.rs.core.Response;

public class InvalidConnectionException extends StudioError {

  public InvalidConnectionException() {
    super(
        Response.Status.BAD_REQUEST.getStatusCode(),
        ErrorCodes.InvalidConnection(),
        "Bad request, null or no connection id");
  }
}
