/*
 * Fetches a user's events as an Event array with a GET request, sending the service's auth
 * headers. The login passed to the constructor is kept and formatted into a pattern string
 * resource by getURLPath. Operation obtains the task from createAsyncTask; the task asks
 * requestGet for an Event[] body, and getResponse stores it in Response.events.
 */
package com.sylerio.caminossobrarbe.api.server.operation;

import com.sylerio.android.dialog.BaseDialogManager;
import com.sylerio.caminossobrarbe.R;
import com.sylerio.caminossobrarbe.api.model.entities.Event;
import com.sylerio.caminossobrarbe.api.server.Service;

import org.springframework.http.HttpHeaders;
import org.springframework.http.ResponseEntity;

public class GetUserEvents extends Operation<GetUserEvents.Response> {
    /**
     * Login set by the constructor; used only to fill the URL pattern.
     */
    String login;

    @Override
    protected Operation<GetUserEvents.Response>.RequestAsyncTask createAsyncTask()
    {
        return new GetUserEvents.RequestAsyncTask();
    }

    @Override
    protected GetUserEvents.Response getResponse(ResponseEntity responseEntity)
    {
        GetUserEvents.Response response = new GetUserEvents.Response();
        // Must match the Event[] body type requested by the task below.
        response.events = (Event[]) responseEntity.getBody();
        return response;
    }

    public static class Request extends Operation.Request {
        public Request() {
            // Uses Operation.Request's no-argument constructor, where most of the other operations
            // call super(null).
            super();
        }

        public Request(Long requestId) {
            super(requestId);
        }
    }

    public static class Response extends Operation.Response {
        public Event[] events;
    }

    public GetUserEvents(Service service,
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
        String path = mService.getAppContext().getString(R.string.service_api_get_user_events_operation);
        // The resource string is a format pattern. The login is inserted into it as given, without
        // URL encoding.
        path = String.format(path, this.login);
        return mService.baseUrl + "/" + path;
    }

    /* Internal class */
    private class RequestAsyncTask extends Operation<GetUserEvents.Response>.RequestAsyncTask
    {
        @Override
        protected Response request(String... params) throws IllegalAccessException, InstantiationException
        {
            // Event[].class sets how the body is read, and getResponse's cast relies on it.
            Object responseObject = requestGet(this, Response.class, Event[].class);
            return responseObject != null ? (Response) responseObject : null;
        }
    }
}
