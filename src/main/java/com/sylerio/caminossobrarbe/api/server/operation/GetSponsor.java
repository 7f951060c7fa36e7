/*
 * Fetches a single sponsor record with a GET request to a fixed endpoint, sending the service's
 * common headers. Unlike the array-returning operations, the body is read as one SponsorData
 * object, declared here with name, icon URL and web URL fields. Operation obtains the task from
 * createAsyncTask; the task requests a SponsorData body, and getResponse stores it in
 * Response.sponsorData. The URL is the base URL joined to a string resource.
 */
package com.sylerio.caminossobrarbe.api.server.operation;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.sylerio.android.dialog.BaseDialogManager;
import com.sylerio.caminossobrarbe.R;
import com.sylerio.caminossobrarbe.api.server.Service;

import org.springframework.http.HttpHeaders;
import org.springframework.http.ResponseEntity;

public class GetSponsor extends Operation<GetSponsor.Response> {

    @Override
    protected Operation<GetSponsor.Response>.RequestAsyncTask createAsyncTask()
    {
        return new GetSponsor.RequestAsyncTask();
    }

    @Override
    protected GetSponsor.Response getResponse(ResponseEntity responseEntity)
    {
        GetSponsor.Response response = new GetSponsor.Response();
        // The cast holds only because the task below asks requestGet for SponsorData.class.
        response.sponsorData = (GetSponsor.SponsorData) responseEntity.getBody();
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
        public SponsorData sponsorData;
    }

    public GetSponsor(Service service,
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
        String path = mService.getAppContext().getString(R.string.service_api_get_sponsor);
        // Base URL and resource path joined by one slash, with no parameters.
        return mService.baseUrl + "/" + path;
    }

    /* Internal class */
    private class RequestAsyncTask extends Operation<GetSponsor.Response>.RequestAsyncTask
    {
        @Override
        protected Response request(String... params) throws IllegalAccessException, InstantiationException
        {
            // A single object body, not an array as in the sibling operations.
            Object responseObject = requestGet(this, Response.class, SponsorData.class);
            return responseObject != null ? (Response) responseObject : null;
        }
    }

    /**
     * Public fields name, iconUrl and webUrl hold the fields of the sponsor body.
     */
    public static class SponsorData extends Operation.Request {
        public String name;
        public String iconUrl;
        public String webUrl;

        @JsonIgnore
        public static String getLastModifiedEntityName() {
            return SponsorData.class.getSimpleName();
        }
    }
}
