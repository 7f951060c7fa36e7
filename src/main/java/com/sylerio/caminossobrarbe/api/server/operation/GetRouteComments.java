/*
 * Fetches the comments on one route with a GET request and returns them as a RouteComment array.
 * The route id passed to the constructor is stored in routeId and substituted into a
 * format-pattern string resource when getURLPath builds the URL. Operation obtains the background
 * task from createAsyncTask; its request method asks requestGet for a RouteComment[] body, and
 * getResponse stores it in Response.routeComments. Common headers are sent.
 */
package com.sylerio.caminossobrarbe.api.server.operation;

import com.sylerio.android.dialog.BaseDialogManager;
import com.sylerio.caminossobrarbe.R;
import com.sylerio.caminossobrarbe.api.model.entities.RouteComment;
import com.sylerio.caminossobrarbe.api.server.Service;

import org.springframework.http.HttpHeaders;
import org.springframework.http.ResponseEntity;

public class GetRouteComments extends Operation<GetRouteComments.Response> {
    /**
     * Route id set by the constructor; used only to build the URL.
     */
    Long routeId;

    @Override
    protected Operation<GetRouteComments.Response>.RequestAsyncTask createAsyncTask()
    {
        return new GetRouteComments.RequestAsyncTask();
    }

    @Override
    protected GetRouteComments.Response getResponse(ResponseEntity responseEntity)
    {
        GetRouteComments.Response response = new GetRouteComments.Response();
        // Depends on the RouteComment[] body type requested by the task below.
        response.routeComments = (RouteComment[]) responseEntity.getBody();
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
        public RouteComment[] routeComments;
    }

    public GetRouteComments(Service service,
                     BaseDialogManager baseDialogManager,
                     Service.RequestHandler requestHandler,
                     int reqToken,
                     Request request,
                     Long routeId)
    {
        super(service, baseDialogManager, requestHandler, reqToken, request);
        this.routeId = routeId;
    }

    @Override
    protected HttpHeaders getHttpHeaders()
    {
        return mService.getCommonHttpHeaders();
    }

    @Override
    protected String getURLPath()
    {
        String path = mService.getAppContext().getString(R.string.service_api_route_comments_operation);
        // Concatenating with "" turns the id into text without calling toString, so a null id
        // becomes the text "null" instead of throwing. With a %s placeholder and id 7, the
        // placeholder becomes "7".
        path = String.format(path, "" + routeId);
        return mService.baseUrl + "/" + path;
    }

    /* Internal class */
    private class RequestAsyncTask extends Operation<GetRouteComments.Response>.RequestAsyncTask
    {
        @Override
        protected Response request(String... params) throws IllegalAccessException, InstantiationException
        {
            // RouteComment[].class here must match the cast in getResponse.
            Object responseObject = requestGet(this, Response.class, RouteComment[].class);
            return responseObject != null ? (Response) responseObject : null;
        }
    }
}
