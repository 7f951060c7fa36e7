/*
 * Fetches the event list with a GET to a path from string resources, using the common headers with
 * no auth header. The JSON array in the reply is mapped to Event[] and handed back in
 * Response.events. An empty array gives an empty events array.
 */
package com.sylerio.caminossobrarbe.api.server.operation;

import com.sylerio.android.dialog.BaseDialogManager;
import com.sylerio.caminossobrarbe.R;
import com.sylerio.caminossobrarbe.api.model.entities.Event;
import com.sylerio.caminossobrarbe.api.server.Service;

import org.springframework.http.HttpHeaders;
import org.springframework.http.ResponseEntity;

public class GetEvents extends Operation {
  public GetEvents(Service service, BaseDialogManager dialogManager, Service.RequestHandler requestHandler, int requestId, Request request) {
    super(service, dialogManager, requestHandler, requestId, request);
  }

  @Override
  GetEvents.RequestAsyncTask createAsyncTask() {
    return new GetEvents.RequestAsyncTask();
  }

  @Override
  protected HttpHeaders getHttpHeaders() {
    return mService.getCommonHttpHeaders();
  }

  @Override
  Response getResponse(ResponseEntity entity) {
    Response response = new Response();
    // The cast matches Event[].class, the body type passed to requestGet below.
    response.events = (Event[])entity.getBody();
    return response;
  }

  @Override
  protected String getURLPath() {
    return mService.baseUrl + "/" + mService.getAppContext().getString(R.string.service_api_events_operation);
  }

  public static class Request extends Operation.Request {
    /**
     * super(null) passes no id to Operation.Request, while the second constructor passes one.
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
     * Holds full Event objects, unlike GetActiveEvents, which returns only Long ids.
     */
    public Event[] events;
  }

  private class RequestAsyncTask extends Operation.RequestAsyncTask {
    @Override
    protected Operation.Response request(String... params) throws IllegalAccessException, InstantiationException {
      // Response.class is the result type and Event[].class is the body type that getResponse
      // casts to.
      Object result = (Response) requestGet(this, Response.class, Event[].class);

      if (result != null) {
        return (Response) result;
      }

      return null;
    }
  }
}
