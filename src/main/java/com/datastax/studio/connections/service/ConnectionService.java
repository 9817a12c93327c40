/*
 * REST handlers that list, create, read, update and delete connections through
 * ConnectionRepository. Each change is made in the repository first and then announced on the
 * EventBus together with the caller's X-Request-ID header, so if the repository throws, no event
 * goes out. An update fetches the stored connection, lays the request's JSON over it and checks
 * that the resulting id matches the path before saving.
 */
package com.datastax.studio.connections.service;

import com.datastax.studio.application.EventBus;
import com.datastax.studio.application.events.ConnectionCreated;
import com.datastax.studio.application.events.ConnectionDeleted;
import com.datastax.studio.application.events.ConnectionUpdated;
import com.datastax.studio.connections.model.ConnectionConfiguration;
import com.datastax.studio.connections.persistence.ConnectionRepository;
import com.datastax.studio.notebook.service.AbstractService;
import com.datastax.studio.util.JacksonUtil;

import javax.inject.Inject;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.springframework.stereotype.Service;

/**
 * The connections under /connections. Its root path is SchemaService's, so that Jersey joins the
 * two: a root path "/connections" would take /connections/{id}/schema away from SchemaService.
 */
@Service
@Path("")
public class ConnectionService extends AbstractService {

  @Inject
  private ConnectionRepository connectionRepository;
  @Inject
  private EventBus eventBus;

  @GET
  @Path("/connections")
  @Produces(MediaType.APPLICATION_JSON)
  public Response getConnections() {
    return Response.ok(connectionRepository.getConnections()).build();
  }

  @POST
  @Path("/connections")
  @Produces(MediaType.APPLICATION_JSON)
  @Consumes({MediaType.APPLICATION_JSON})
  public Response addConnection(
      @HeaderParam("X-Request-ID") String requestId,
      ConnectionConfiguration connection) {
    // Saved before the event is published; if saving throws, no ConnectionCreated is sent.
    connectionRepository.createConnection(connection);
    // The request id is null when the X-Request-ID header is absent, and it is passed on as is.
    eventBus.publish(new ConnectionCreated(requestId, connection));
    return Response.ok(connection).build();
  }

  @GET
  @Path("/connections/{connectionId}")
  @Produces(MediaType.APPLICATION_JSON)
  public Response getConnection(
      @PathParam("connectionId") String connectionId) {
    return Response.ok(connectionRepository.get(connectionId)).build();
  }

  @PUT
  @Path("/connections/{connectionId}")
  @Produces(MediaType.APPLICATION_JSON)
  @Consumes({MediaType.APPLICATION_JSON})
  public Response editConnection(
      @HeaderParam("X-Request-ID") String requestId,
      @PathParam("connectionId") String connectionId,
      String connectionJson) {
    // The body is taken as a raw string so that it can be overlaid on the stored connection
    // instead of being bound to a new object.
    ConnectionConfiguration connection =
        JacksonUtil.overlayJson(connectionJson, connectionRepository.get(connectionId));
    // Checked after the overlay and before the save, so the id compared is the one the body may
    // have set, and a mismatched body is never saved.
    validateNoMismatchBetweenPathAndId(connectionId, connection.getId());
    connectionRepository.editConnection(connection);
    eventBus.publish(new ConnectionUpdated(requestId, connection));
    return Response.ok(connection).build();
  }

  @DELETE
  @Path("/connections/{connectionId}")
  public Response deleteConnection(
      @HeaderParam("X-Request-ID") String requestId,
      @PathParam("connectionId") String connectionId) {
    connectionRepository.delete(connectionId);
    eventBus.publish(new ConnectionDeleted(requestId, connectionId));
    // Answers 204 with no body.
    return Response.noContent().build();
  }
}
