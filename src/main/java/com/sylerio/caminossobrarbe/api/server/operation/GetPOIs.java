/*
 * Fetches points of interest as a POI array with a GET request, sending the service's common
 * headers. Operation obtains the task from createAsyncTask; its request method asks requestGet for
 * a Response with a POI[] body, and getResponse stores that body in Response.pois. Unlike most
 * sibling operations, the nested task class is protected rather than private, which lets
 * GetPartnerPOIs extend it and reuse this whole flow with only its endpoint, body type and
 * response class swapped.
 */
package com.sylerio.caminossobrarbe.api.server.operation;

import com.sylerio.android.dialog.BaseDialogManager;
import com.sylerio.caminossobrarbe.R;
import com.sylerio.caminossobrarbe.api.model.entities.POI;
import com.sylerio.caminossobrarbe.api.server.Service;

import org.springframework.http.HttpHeaders;
import org.springframework.http.ResponseEntity;

public class GetPOIs extends Operation<GetPOIs.Response> {
    @Override
    protected Operation<GetPOIs.Response>.RequestAsyncTask createAsyncTask()
    {
        return new GetPOIs.RequestAsyncTask();
    }

    @Override
    protected GetPOIs.Response getResponse(ResponseEntity responseEntity)
    {
        GetPOIs.Response response = new GetPOIs.Response();
        // Must stay in step with the POI[] body type requested below, or the cast throws
        // ClassCastException.
        response.pois = (POI[]) responseEntity.getBody();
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
        public POI[] pois;
    }

    public GetPOIs(Service service,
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
        String path = mService.getAppContext().getString(R.string.service_api_pois_operation);
        // URL is base URL plus "/" plus the resource path, with no query string.
        return mService.baseUrl + "/" + path;
    }

    /* Internal class */
    protected class RequestAsyncTask extends Operation<GetPOIs.Response>.RequestAsyncTask
    {
        @Override
        protected Response request(String... params) throws IllegalAccessException, InstantiationException
        {
            // POI[].class sets the type the body is read as; GetPartnerPOIs overrides this task to
            // request PartnerPOI[] instead.
            Object responseObject = requestGet(this, Response.class, POI[].class);
            return responseObject != null ? (Response) responseObject : null;
        }
    }
}
