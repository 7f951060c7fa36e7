/*
 * Fetches a user's tracks as a Track array with a GET request, sending the service's auth headers.
 * The login passed to the constructor is stored and formatted into a pattern string resource when
 * getURLPath builds the URL. Operation obtains the background task from createAsyncTask; its
 * request method asks requestGet for a Track[] body, and getResponse stores that body in
 * Response.tracks.
 */
package com.sylerio.caminossobrarbe.api.server.operation;

import com.sylerio.android.dialog.BaseDialogManager;
import com.sylerio.caminossobrarbe.R;
import com.sylerio.caminossobrarbe.api.model.entities.Track;
import com.sylerio.caminossobrarbe.api.server.Service;

import org.springframework.http.HttpHeaders;
import org.springframework.http.ResponseEntity;

public class GetUserTracks extends Operation<GetUserTracks.Response> {
    /**
     * Login set by the constructor; used only to fill the URL pattern.
     */
    String login;

    @Override
    protected Operation<GetUserTracks.Response>.RequestAsyncTask createAsyncTask()
    {
        return new GetUserTracks.RequestAsyncTask();
    }

    @Override
    protected GetUserTracks.Response getResponse(ResponseEntity responseEntity)
    {
        GetUserTracks.Response response = new GetUserTracks.Response();
        // Must agree with the Track[] body type requested by the task below.
        response.tracks = (Track[]) responseEntity.getBody();
        return response;
    }

    public static class Request extends Operation.Request {
        public Request() {
            // Uses Operation.Request's no-argument constructor.
            super();
        }

        public Request(Long requestId) {
            super(requestId);
        }
    }

    public static class Response extends Operation.Response {
        public Track[] tracks;
    }

    public GetUserTracks(Service service,
                     BaseDialogManager baseDialogManager,
                     Service.RequestHandler requestHandler,
                     int reqToken,
                     Request request,
                     String login)
    {
        super(service, baseDialogManager, requestHandler, reqToken, request);
        this.login = login;
    }

    @Override
    protected HttpHeaders getHttpHeaders()
    {
        return mService.getAuthHttpHeaders();
    }

    @Override
    protected String getURLPath()
    {
        String path = mService.getAppContext().getString(R.string.service_api_get_user_tracks_operation);
        // The login is inserted into the format pattern verbatim, without URL encoding.
        path = String.format(path, this.login);
        return mService.baseUrl + "/" + path;
    }

    /* Internal class */
    private class RequestAsyncTask extends Operation<GetUserTracks.Response>.RequestAsyncTask
    {
        @Override
        protected Response request(String... params) throws IllegalAccessException, InstantiationException
        {
            Object responseObject = requestGet(this, Response.class, Track[].class);
            // Track[].class sets how the body is read; a null result passes through as null.
            return responseObject != null ? (Response) responseObject : null;
        }
    }
}
