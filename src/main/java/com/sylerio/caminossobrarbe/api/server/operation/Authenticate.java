/*
 * Logs a user in by POSTing the username, password and remember-me flag as JSON to the
 * authentication path, then reads the token from the id_token field of the JSON reply. It sends
 * only the common headers, so no auth header is needed before a token exists. Nothing in this
 * class stores the token in the service.
 */
package com.sylerio.caminossobrarbe.api.server.operation;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.sylerio.android.dialog.BaseDialogManager;
import com.sylerio.caminossobrarbe.R;
import com.sylerio.caminossobrarbe.api.server.Service;

import org.springframework.http.HttpHeaders;
import org.springframework.http.ResponseEntity;

public class Authenticate extends Operation {
  public Authenticate(Service service, BaseDialogManager dialogManager, Service.RequestHandler requestHandler, int requestId, Request request) {
    super(service, dialogManager, requestHandler, requestId, request);
  }

  @Override
  Authenticate.RequestAsyncTask createAsyncTask() {
    return new Authenticate.RequestAsyncTask();
  }

  @Override
  protected HttpHeaders getHttpHeaders() {
    // Uses the common headers only, because getAuthHttpHeaders() would add a header built from the
    // token this call is about to obtain.
    return mService.getCommonHttpHeaders();
  }

  @Override
  Operation.Response getResponse(ResponseEntity entity) {
    // The body is already an Authenticate.Response, the class passed to requestPost below, so this
    // cast holds.
    return (Response) entity.getBody();
  }

  @Override
  protected String getURLPath() {
    return mService.baseUrl + "/" + mService.getAppContext().getString(R.string.service_api_authenticate_user_operation);
  }

  public static class Response extends Operation.Response {
    /**
     * Maps the JSON field id_token onto authToken.
     */
    @JsonProperty("id_token")
    public String authToken;
  }

  private class RequestAsyncTask extends Operation.RequestAsyncTask {
    @Override
    protected Operation.Response request(String... params) throws IllegalAccessException, InstantiationException {
      // Authenticate.Response.class is given for both class arguments, so the reply body is mapped
      // straight into the response type.
      Response result = (Response) requestPost(this, Authenticate.Response.class, Authenticate.Response.class);

      if (result != null) {
        return result;
      }

      return null;
    }
  }


  public static class Request extends Operation.Request {
    public String username;
    public String password;
    /**
     * Boxed, so it may be null; it is sent as given.
     */
    public Boolean rememberMe;

    public Request(String username, String password, Boolean rememberMe) {
      this.username = username;
      this.password = password;
      this.rememberMe = rememberMe;
    }
  }
}
