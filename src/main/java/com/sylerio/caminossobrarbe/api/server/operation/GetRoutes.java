/*
 * Fetches routes as a Route array with a GET request, optionally restricted by a timestamp query
 * parameter. The constructor stores the timestamp, and getURLPath appends it only when it is
 * non-null, so a null value requests the unfiltered list. Operation obtains the task from
 * createAsyncTask; its request method asks requestGet for a Route[] body, and getResponse places
 * it in Response.routes. Common headers are sent.
 */
package com.sylerio.caminossobrarbe.api.server.operation;

import com.sylerio.android.dialog.BaseDialogManager;
import com.sylerio.caminossobrarbe.R;
import com.sylerio.caminossobrarbe.api.model.entities.Route;
import com.sylerio.caminossobrarbe.api.server.Service;

import org.springframework.http.HttpHeaders;
import org.springframework.http.ResponseEntity;

public class GetRoutes extends Operation<GetRoutes.Response> {
    /**
     * Optional; null means no query parameter is added. The value is inserted into the URL as
     * given, without encoding.
     */
    String mTimestamp;

    @Override
    protected Operation<GetRoutes.Response>.RequestAsyncTask createAsyncTask()
    {
        return new GetRoutes.RequestAsyncTask();
    }

    @Override
    protected GetRoutes.Response getResponse(ResponseEntity responseEntity)
    {
        GetRoutes.Response response = new GetRoutes.Response();
        // The cast matches the Route[] body type requested by the task below.
        response.routes = (Route[]) responseEntity.getBody();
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
        public Route[] routes;
    }

    public GetRoutes(Service service,
                        BaseDialogManager baseDialogManager,
                        Service.RequestHandler requestHandler,
                        int reqToken,
                        Request request,
                        String mTimestamp)
    {
        super(service, baseDialogManager, requestHandler, reqToken, request);
        this.mTimestamp = mTimestamp;
    }

    @Override
    protected HttpHeaders getHttpHeaders()
    {
        return mService.getCommonHttpHeaders();
    }

    @Override
    protected String getURLPath()
    {
        String path = mService.getAppContext().getString(R.string.service_api_routes_operation);
        String url = mService.baseUrl + "/" + path;

        // With base URL B, path P, parameter name N and timestamp T, the result is "B/P?N=T"; with
        // a null timestamp it is just "B/P".
        if (mTimestamp != null) {
            url += "?" + mService.getAppContext().getString(R.string.service_api_newerthan_param) + "=" + mTimestamp;
        }
        return url;
    }

    /* Internal class */
    private class RequestAsyncTask extends Operation<GetRoutes.Response>.RequestAsyncTask
    {
        @Override
        protected Response request(String... params) throws IllegalAccessException, InstantiationException
        {
            Object responseObject = requestGet(this, Response.class, Route[].class);
            // Null from requestGet passes through unchanged.
            return responseObject != null ? (Response) responseObject : null;
        }
    }
}
