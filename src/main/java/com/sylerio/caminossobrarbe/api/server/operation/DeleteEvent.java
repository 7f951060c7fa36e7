/*
 * Deletes one event by sending a DELETE, with the auth headers, to a path formatted from a string
 * resource and the event id. Its Request has no fields. Every reply, whatever its status or body,
 * becomes a new, empty Operation.Response.
 */
package com.sylerio.caminossobrarbe.api.server.operation;

import com.sylerio.android.dialog.BaseDialogManager;
import com.sylerio.caminossobrarbe.R;
import com.sylerio.caminossobrarbe.api.server.Service;

import org.springframework.http.HttpHeaders;
import org.springframework.http.ResponseEntity;

public class DeleteEvent extends Operation {
  /**
   * Used only to fill the URL path.
   */
  Long eventId;

  public DeleteEvent(Service service, BaseDialogManager dialogManager, Service.RequestHandler requestHandler, int requestId, DeleteEvent.Request request, Long eventId) {
    super(service, dialogManager, requestHandler, requestId, request);
    this.eventId = eventId;
  }

  @Override
  DeleteEvent.RequestAsyncTask createAsyncTask() {
    return new DeleteEvent.RequestAsyncTask();
  }

  @Override
  protected HttpHeaders getHttpHeaders() {
    return mService.getAuthHttpHeaders();
  }

  @Override
  Operation.Response getResponse(ResponseEntity entity) {
    // Discards the entity, so nothing from the server's reply reaches the handler through this
    // response.
    return new Operation.Response();
  }

  @Override
  protected String getURLPath() {
    // Concatenating with "" turns id 7 into "7" and a null id into "null" before formatting.
    String urlPath = String.format(mService.getAppContext().getString(R.string.service_api_delete_event_operation), eventId + "");
    return mService.baseUrl + "/" + urlPath;
  }

  public static class Request extends Operation.Request {
  }

  private class RequestAsyncTask extends Operation.RequestAsyncTask {
    @Override
    protected Operation.Response request(String... params) throws IllegalAccessException, InstantiationException {
      // This is a DELETE with no request body type, matching the field-less Request.
      Object result = (Operation.Response) requestDelete(this, Operation.Response.class, null);

      if (result != null) {
        return (Operation.Response) result;
      }

      return null;
    }
  }
}
