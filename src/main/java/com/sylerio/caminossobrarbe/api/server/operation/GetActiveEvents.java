/*
 * Fetches the active events with a GET to a path from string resources, using the common headers
 * and no auth header. The reply body is a JSON array of ids, read as Long[] and handed back in
 * Response.events.
 */
package com.sylerio.caminossobrarbe.api.server.operation;

import com.sylerio.android.dialog.BaseDialogManager;
import com.sylerio.caminossobrarbe.R;
import com.sylerio.caminossobrarbe.api.server.Service;

import org.springframework.http.HttpHeaders;
import org.springframework.http.ResponseEntity;

public class GetActiveEvents extends Operation {
  public GetActiveEvents(Service service, BaseDialogManager dialogManager, Service.RequestHandler requestHandler, int requestId, Request request) {
    super(service, dialogManager, requestHandler, requestId, request);
  }

  @Override
  GetActiveEvents.RequestAsyncTask createAsyncTask() {
    return new GetActiveEvents.RequestAsyncTask();
  }

  @Override
  protected HttpHeaders getHttpHeaders() {
    return mService.getCommonHttpHeaders();
  }

  @Override
  Response getResponse(ResponseEntity entity) {
    Response response = new Response();
    // The cast matches Long[].class, the body type passed to requestGet below. An empty JSON array
    // gives an empty events array.
    response.events = (Long[])entity.getBody();
    return response;
  }

  @Override
  protected String getURLPath() {
    return mService.baseUrl + "/" + mService.getAppContext().getString(R.string.service_api_active_events_operation);
  }

  public static class Request extends Operation.Request {
    /**
     * Passes null as the id to Operation.Request; the other constructor passes a given id.
     */
    public Request() {
      super(null);
    }

    public Request(Long id) {
      super(id);
    }
  }

  public static class Response extends Operation.Response {
    /**
     * One Long per active event, in the order the server sent them.
     */
    public Long[] events;
  }

  private class RequestAsyncTask extends Operation.RequestAsyncTask {
    @Override
    protected Operation.Response request(String... params) throws IllegalAccessException, InstantiationException {
      // Response.class is the result type and Long[].class is the body type that getResponse casts
      // to.
      Object result = (Response) requestGet(this, Response.class, Long[].class);

      if (result != null) {
        return (Response) result;
      }

      return null;
    }
  }
}
