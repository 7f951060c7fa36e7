/*
 * Posts a track to the server's tracks endpoint. The Request unwraps the Track's fields into the
 * top-level JSON object. getResponse keeps both the returned Track body and the id sent in the
 * X-sobrarbeRoutesApp-params header. Unlike the other posts, it also works without a login by
 * falling back to common headers.
 */
package com.sylerio.caminossobrarbe.api.server.operation;

import com.fasterxml.jackson.annotation.JsonUnwrapped;
import com.sylerio.android.dialog.BaseDialogManager;
import com.sylerio.caminossobrarbe.R;
import com.sylerio.caminossobrarbe.api.model.entities.Track;
import com.sylerio.caminossobrarbe.api.server.Service;

import org.springframework.http.HttpHeaders;
import org.springframework.http.ResponseEntity;

/**
 * No id is needed in the path, so the constructor takes only the shared operation arguments.
 */
public class PostTrack extends Operation {

    public PostTrack(Service service, BaseDialogManager dialogManager, Service.RequestHandler handler, int requestId, PostTrack.Request request) {
        super(service, dialogManager, handler, requestId, request);
    }

    @Override
    RequestAsyncTask createAsyncTask() {
        return new RequestAsyncTask();
    }

    @Override
    PostTrack.Response getResponse(ResponseEntity entity) {
        Response response = new Response();
        // A null entity yields a Response whose track and trackId are both null.
        if (entity!=null) {
            if (entity.getHeaders().containsKey("X-sobrarbeRoutesApp-params")) {
                // Only the first value of the header is used; a non-numeric value makes
                // Long.valueOf throw NumberFormatException.
                response.trackId = Long.valueOf(entity.getHeaders().get("X-sobrarbeRoutesApp-params").get(0));
            }
            response.track = (Track) entity.getBody();
        }
        return response;
    }

    @Override
    protected HttpHeaders getHttpHeaders() {
        // If there is a login session, use the service auth headers
        HttpHeaders headers;
        // Signed-in users post with their auth headers; anonymous users post with the common
        // headers.
        if(mService.isLoggedIn()){
            headers = mService.getAuthHttpHeaders();
        }else{
            headers = mService.getCommonHttpHeaders();
        }
        return headers;
    }

    @Override
    protected String getURLPath() {
        return mService.baseUrl + "/" + mService.getAppContext().getString(R.string.service_api_tracks_operation);
    }


    private class RequestAsyncTask extends Operation.RequestAsyncTask {

        @Override
        protected Operation.Response request(String... strings) throws IllegalAccessException, InstantiationException {
            Object response = requestPost(this, Response.class, Track.class);

            if (response != null) {
                // A null result from requestPost passes through as null.
                return (Response) response;
            }
            return null;
        }
    }


    public static class Request extends Operation.Request {

        @JsonUnwrapped
        public Track track;

        public Request(Track track){
            this.track = track;
        }
    }

    public static class Response extends Operation.Response {
        public Track track;
        public Long trackId;
    }

}
