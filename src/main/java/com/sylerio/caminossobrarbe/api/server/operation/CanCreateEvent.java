/*
 * Asks the server whether an event may be created by POSTing the event, flattened into the JSON
 * body, with the auth headers. The answer is carried by the HTTP status alone. getResponse copies
 * that status into an otherwise empty Response and discards the body.
 */
package com.sylerio.caminossobrarbe.api.server.operation;

import com.fasterxml.jackson.annotation.JsonUnwrapped;
import com.sylerio.android.dialog.BaseDialogManager;
import com.sylerio.caminossobrarbe.R;
import com.sylerio.caminossobrarbe.api.model.entities.Event;
import com.sylerio.caminossobrarbe.api.server.Service;

import java.util.Arrays;

import org.springframework.http.ContentCodingType;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;

public class CanCreateEvent extends Operation {
  public CanCreateEvent(Service service, BaseDialogManager dialogManager, Service.RequestHandler requestHandler, int requestId, Request request) {
    super(service, dialogManager, requestHandler, requestId, request);
  }

  @Override
  CanCreateEvent.RequestAsyncTask createAsyncTask() {
    return new CanCreateEvent.RequestAsyncTask();
  }

  /**
   * Mirrors the service's common headers but accepts an octet-stream reply as well as JSON.
   * getHttpHeaders below returns the service's auth headers, not these.
   */
  public HttpHeaders getCommonHttpHeaders() {
    HttpHeaders httpHeaders = new HttpHeaders();
    httpHeaders.setContentType(MediaType.APPLICATION_JSON);
    httpHeaders.setAccept(Arrays.asList(MediaType.APPLICATION_JSON, MediaType.APPLICATION_OCTET_STREAM));
    httpHeaders.setAcceptEncoding(ContentCodingType.GZIP);

    return httpHeaders;
  }

  @Override
  protected HttpHeaders getHttpHeaders() {
    return mService.getAuthHttpHeaders();
  }

  @Override
  Response getResponse(ResponseEntity entity) {
    Response response = new Response();
    if(entity != null) {
      response.responseStatus = entity.getStatusCode();
    }
    return response;
  }

  @Override
  protected String getURLPath() {
    return mService.baseUrl + "/" + mService.getAppContext().getString(R.string.service_api_can_create_event_operation);
  }

  public static class Response extends Operation.Response {
  }

  private class RequestAsyncTask extends Operation.RequestAsyncTask {
    @Override
    protected Operation.Response request(String... params) throws IllegalAccessException, InstantiationException {
      // The reply body is requested as a String; getResponse never reads it.
      Object result = (Response) requestPost(this, CanCreateEvent.Response.class, String.class);

      if (result != null) {
        return (Response) result;
      }

      return null;
    }
  }


  public static class Request extends Operation.Request {
    /**
     * Jackson writes the event's properties at the top level of the body instead of nesting them
     * under an "event" key.
     */
    @JsonUnwrapped
    public Event event;

    public Request(Event event) {
      this.event = event;
    }
  }
}
