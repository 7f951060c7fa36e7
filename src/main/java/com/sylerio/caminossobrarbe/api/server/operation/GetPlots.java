/*
 * Fetches plots as a Plot array with a GET request to a fixed endpoint, sending the service's
 * common headers. The inherited Operation machinery calls createAsyncTask to get the background
 * task. That task's request method asks requestGet for a Response whose body is read as Plot[].
 * getResponse then places that body in Response.plots. The URL is the service base URL joined to a
 * string resource, with no parameters.
 */
package com.sylerio.caminossobrarbe.api.server.operation;

import com.sylerio.android.dialog.BaseDialogManager;
import com.sylerio.caminossobrarbe.R;
import com.sylerio.caminossobrarbe.api.model.entities.Plot;
import com.sylerio.caminossobrarbe.api.server.Service;

import org.springframework.http.HttpHeaders;
import org.springframework.http.ResponseEntity;

public class GetPlots extends Operation<GetPlots.Response> {

    @Override
    protected Operation<GetPlots.Response>.RequestAsyncTask createAsyncTask()
    {
        return new GetPlots.RequestAsyncTask();
    }

    @Override
    protected GetPlots.Response getResponse(ResponseEntity responseEntity)
    {
        GetPlots.Response response = new GetPlots.Response();
        // The cast depends on the Plot[] body type passed to requestGet in the task below;
        // changing one without the other throws ClassCastException.
        response.plots = (Plot[]) responseEntity.getBody();
        return response;
    }

    public static class Request extends Operation.Request {
        public Request() {
            super(null);
        }

        public Request(Long requestId) {
            // Carries a caller-chosen request id into the base Request; the no-argument form
            // passes null instead.
            super(requestId);
        }
    }

    public static class Response extends Operation.Response {
        public Plot[] plots;
    }

    public GetPlots(Service service,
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
        return mService.getCommonHttpHeaders();
    }

    @Override
    protected String getURLPath()
    {
        String path = mService.getAppContext().getString(R.string.service_api_plots_operation);
        // Base URL and resource path joined by a single slash, with no query string.
        return mService.baseUrl + "/" + path;
    }

    /* Internal class */
    private class RequestAsyncTask extends Operation<GetPlots.Response>.RequestAsyncTask
    {
        @Override
        protected Response request(String... params) throws IllegalAccessException, InstantiationException
        {
            Object responseObject = requestGet(this, Response.class, Plot[].class);
            // Null from requestGet is returned as null, so callers of the task must handle a
            // missing response.
            return responseObject != null ? (Response) responseObject : null;
        }
    }
}
