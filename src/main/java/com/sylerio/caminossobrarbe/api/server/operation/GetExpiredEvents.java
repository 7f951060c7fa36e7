/*
 * Fetches an array of event ids (Long values) from the server with a GET request by filling in the
 * endpoint-specific hooks of the generic Operation flow. createAsyncTask supplies the background
 * task, whose request method calls requestGet with this operation's Response class and Long[] as
 * the body type. getResponse wraps the resulting body in a Response. getURLPath builds the URL
 * from the service base URL and a string resource, and getHttpHeaders supplies the service's
 * common headers rather than its auth headers.
 */
package com.sylerio.caminossobrarbe.api.server.operation;

import com.sylerio.android.dialog.BaseDialogManager;
import com.sylerio.caminossobrarbe.R;
import com.sylerio.caminossobrarbe.api.server.Service;

import org.springframework.http.HttpHeaders;
import org.springframework.http.ResponseEntity;

public class GetExpiredEvents extends Operation<GetExpiredEvents.Response> {

    @Override
    protected Operation<GetExpiredEvents.Response>.RequestAsyncTask createAsyncTask()
    {
        return new GetExpiredEvents.RequestAsyncTask();
    }

    @Override
    protected GetExpiredEvents.Response getResponse(ResponseEntity responseEntity)
    {
        GetExpiredEvents.Response response = new GetExpiredEvents.Response();
        // The cast relies on the body having been read as Long[], the type that request passes to
        // requestGet below; a body of any other runtime type throws ClassCastException here.
        response.events = (Long[]) responseEntity.getBody();
        return response;
    }

    public static class Request extends Operation.Request {
        public Request() {
            super(null);
        }

        public Request(Long requestId) {
            super(requestId);
        }
    }

    public static class Response extends Operation.Response {
        public Long[] events;
    }

    public GetExpiredEvents(Service service,
                           BaseDialogManager baseDialogManager,
                           Service.RequestHandler requestHandler,
                           int reqToken,
                           Request request)
    {
        super(service, baseDialogManager, requestHandler, reqToken, request);
    }

    @Override
    protected HttpHeaders getHttpHeaders()
    {
        // Common headers, not getAuthHttpHeaders as the user-specific operations use, so this call
        // does not take its headers from the auth set.
        return mService.getCommonHttpHeaders();
    }

    @Override
    protected String getURLPath()
    {
        String path = mService.getAppContext().getString(R.string.service_api_expired_events_operation);
        // Joins base URL and resource path with exactly one slash, so a base URL ending in a slash
        // produces a doubled slash.
        return mService.baseUrl + "/" + path;
    }

    /* Internal class */
    private class RequestAsyncTask extends Operation<GetExpiredEvents.Response>.RequestAsyncTask
    {
        @Override
        protected Response request(String... params) throws IllegalAccessException, InstantiationException
        {
            Object responseObject = requestGet(this, Response.class, Long[].class);
            // A null result from requestGet passes straight through as null; anything else must be
            // this class's Response or the cast fails.
            return responseObject != null ? (Response) responseObject : null;
        }
    }
}
