package com.datastax.studio.notebook.service;

import com.datastax.studio.common.errors.StudioError;

public abstract class AbstractService {
  /**
   * Validates that if a resource ID is included in a request payload, it matches the resource ID
   * supplied in the request path.
   *
   * @param pathID The resource ID in the request path.
   * @param idInPayload The resource ID in the request payload. This value may be null if not present.
   */
  protected void validateNoMismatchBetweenPathAndId(String pathID, String idInPayload) {
    // A null idInPayload passes. pathID is dereferenced first, so a null pathID throws
    // NullPointerException rather than a request error.
    if (!pathID.equals(idInPayload) && idInPayload != null) {
      throw StudioError.invalidRequest(String.format(
          "Mismatch: id for resource is %s, and id in the payload of request is %s", pathID,
          idInPayload));
    }
  }
}
