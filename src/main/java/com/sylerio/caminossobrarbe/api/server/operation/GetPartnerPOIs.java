/*
 * Reuses the POI fetch for partner points of interest. Headers, request class and constructor
 * wiring come from GetPOIs. A different endpoint resource, a PartnerPOI[] body type and a Response
 * subclass are swapped in. Its task extends GetPOIs' task, so createAsyncTask still matches the
 * parent's declared return type.
 */
package com.sylerio.caminossobrarbe.api.server.operation;

import com.sylerio.android.dialog.BaseDialogManager;
import com.sylerio.caminossobrarbe.R;
import com.sylerio.caminossobrarbe.api.model.entities.PartnerPOI;
import com.sylerio.caminossobrarbe.api.server.Service;

import org.springframework.http.ResponseEntity;

public class GetPartnerPOIs extends GetPOIs {
    @Override
    protected Operation<GetPOIs.Response>.RequestAsyncTask createAsyncTask()
    {
        return new GetPartnerPOIs.RequestAsyncTask();
    }

    @Override
    protected GetPartnerPOIs.Response getResponse(ResponseEntity responseEntity)
    {
        GetPartnerPOIs.Response response = new GetPartnerPOIs.Response();
        // Only holds if the body was read as PartnerPOI[], as the task below requests.
        response.pois = (PartnerPOI[]) responseEntity.getBody();
        return response;
    }

    public static class Response extends GetPOIs.Response {
        /**
         * Declares its own pois field, which hides the inherited POI[] field; getResponse assigns
         * this one, so callers must read it through a GetPartnerPOIs.Response reference to see the
         * partner array.
         */
        public PartnerPOI[] pois;
    }

    public GetPartnerPOIs(Service service,
               BaseDialogManager baseDialogManager,
               Service.RequestHandler requestHandler,
               int reqToken,
               GetPOIs.Request request)
    {
        super(service, baseDialogManager, requestHandler, reqToken, request);
    }

    @Override
    protected String getURLPath()
    {
        String path = mService.getAppContext().getString(R.string.service_api_partner_pois_operation);
        return mService.baseUrl + "/" + path;
    }

    /* Internal class */
    protected class RequestAsyncTask extends GetPOIs.RequestAsyncTask
    {
        @Override
        protected GetPOIs.Response request(String... params) throws IllegalAccessException, InstantiationException
        {
            // Passing PartnerPOI[].class makes the body type match the cast in getResponse; the
            // result is returned typed as GetPOIs.Response to satisfy the overridden signature.
            Object responseObject = requestGet(this, Response.class, PartnerPOI[].class);
            return responseObject != null ? (GetPOIs.Response) responseObject : null;
        }
    }
}
