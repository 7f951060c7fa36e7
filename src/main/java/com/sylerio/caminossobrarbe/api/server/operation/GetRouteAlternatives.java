/*
 * Fetches the alternative routes of one route with a GET request, returning them as an AltRoute
 * array. The route id is given to the constructor and kept in mRouteId. getURLPath later
 * substitutes it into a format-pattern string resource. Operation obtains the task from
 * createAsyncTask; the task requests an AltRoute[] body, and getResponse stores it in
 * Response.alternatives. Common headers are sent.
 */
package com.sylerio.caminossobrarbe.api.server.operation;

import com.sylerio.android.dialog.BaseDialogManager;
import com.sylerio.caminossobrarbe.R;
import com.sylerio.caminossobrarbe.api.model.entities.AltRoute;
import com.sylerio.caminossobrarbe.api.server.Service;

import org.springframework.http.HttpHeaders;
import org.springframework.http.ResponseEntity;

public class GetRouteAlternatives extends Operation<GetRouteAlternatives.Response> {
    /**
     * Route id set once by the constructor and read only when the URL is built.
     */
    Long mRouteId;

    @Override
    protected Operation<GetRouteAlternatives.Response>.RequestAsyncTask createAsyncTask()
    {
        return new GetRouteAlternatives.RequestAsyncTask();
    }

    @Override
    protected GetRouteAlternatives.Response getResponse(ResponseEntity responseEntity)
    {
        GetRouteAlternatives.Response response = new GetRouteAlternatives.Response();
        response.alternatives = (AltRoute[]) responseEntity.getBody();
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
        public AltRoute[] alternatives;
    }

    public GetRouteAlternatives(Service service,
                           BaseDialogManager baseDialogManager,
                           Service.RequestHandler requestHandler,
                           int reqToken,
                           Request request,
                           Long routeId)
    {
        super(service, baseDialogManager, requestHandler, reqToken, request);
        // Must be non-null: getURLPath calls toString on it and would throw NullPointerException.
        mRouteId = routeId;
    }

    @Override
    protected HttpHeaders getHttpHeaders()
    {
        return mService.getCommonHttpHeaders();
    }

    @Override
    protected String getURLPath()
    {
        String path = mService.getAppContext().getString(R.string.service_api_route_alternatives_operation);
        // The resource string is a format pattern. With a %s placeholder and route id 42, the
        // placeholder becomes "42", and the base URL plus "/" is prefixed.
        return mService.baseUrl + "/" + String.format(path, mRouteId.toString());
    }

    /* Internal class */
    private class RequestAsyncTask extends Operation<GetRouteAlternatives.Response>.RequestAsyncTask
    {
        @Override
        protected Response request(String... params) throws IllegalAccessException, InstantiationException
        {
            Object responseObject = requestGet(this, Response.class, AltRoute[].class);
            // Body is read as AltRoute[], matching the cast in getResponse.
            return responseObject != null ? (Response) responseObject : null;
        }
    }
}
