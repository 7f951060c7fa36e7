/*
 * Deletes a track by POSTing the track, flattened into JSON, to a path formatted from a string
 * resource and the track id, with the auth headers. getResponse reads back two things: a track id
 * from the custom header X-sobrarbeRoutesApp-params and the body as a Track. Either one stays null
 * when its source is absent.
 */
package com.sylerio.caminossobrarbe.api.server.operation;

import com.fasterxml.jackson.annotation.JsonUnwrapped;
import com.sylerio.android.dialog.BaseDialogManager;
import com.sylerio.caminossobrarbe.R;
import com.sylerio.caminossobrarbe.api.model.entities.Track;
import com.sylerio.caminossobrarbe.api.server.Service;

import org.springframework.http.HttpHeaders;
import org.springframework.http.ResponseEntity;

public class DeleteTrack extends Operation {
  /**
   * Fills the URL path. It is separate from the id the server may send back in the response
   * header.
   */
  Long trackId;

  public DeleteTrack(Service service, BaseDialogManager dialogManager, Service.RequestHandler requestHandler, int requestId,
                     DeleteTrack.Request request, Long trackId) {
    super(service, dialogManager, requestHandler, requestId, request);
    this.trackId = trackId;
  }

  @Override
  DeleteTrack.RequestAsyncTask createAsyncTask() {
    return new DeleteTrack.RequestAsyncTask();
  }

  @Override
  protected HttpHeaders getHttpHeaders() {
    return mService.getAuthHttpHeaders();
  }

  @Override
  DeleteTrack.Response getResponse(ResponseEntity entity) {
    Response response = new Response();
    // A null entity leaves both response fields null.
    if(entity != null) {
      if(entity.getHeaders().containsKey("X-sobrarbeRoutesApp-params")) {
        // Only the first value of the header is used, parsed with Long.valueOf. "17" gives 17L,
        // while a non-numeric value throws NumberFormatException.
        response.trackId = Long.valueOf(entity.getHeaders().get("X-sobrarbeRoutesApp-params").get(0));
      }
      // The cast matches Track.class, the body type given to requestPost below.
      response.track = (Track)entity.getBody();
    }
    return response;
  }

  @Override
  protected String getURLPath() {
    String urlPath = String.format(mService.getAppContext().getString(R.string.service_api_delete_track_operation), trackId + "");
    return mService.baseUrl + "/" + urlPath;
  }

  public static class Request extends Operation.Request {
    /**
     * Jackson writes the track's properties at the top level of the body instead of under a
     * "track" key.
     */
    @JsonUnwrapped
    public Track track;

    public Request (Track track) {
      this.track = track;
    }
  }

  public static class Response extends Operation.Response {
    public Track track;
    public Long trackId;
  }

  private class RequestAsyncTask extends Operation.RequestAsyncTask {
    @Override
    protected Operation.Response request(String... params) throws IllegalAccessException, InstantiationException {
      // Uses requestPost rather than requestDelete, so the track in the request body reaches the
      // server.
      Object result = (DeleteTrack.Response) requestPost(this, DeleteTrack.Response.class, Track.class);

      if (result != null) {
        return (DeleteTrack.Response) result;
      }

      return null;
    }
  }
}
