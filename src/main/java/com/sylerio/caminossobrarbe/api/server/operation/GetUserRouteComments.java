/*
 * Fetches the route comments written by one user as a RouteComment array with a GET request,
 * sending auth headers. The login passed to the constructor is kept and later formatted into a
 * pattern string resource by getURLPath. Operation obtains the task from createAsyncTask; the task
 * asks requestGet for a RouteComment[] body, and getResponse stores it in Response.routeComments.
 * It shares its body type with GetRouteComments but uses a different endpoint and header set.
 */
package com.sylerio.caminossobrarbe.api.server.operation;

import com.sylerio.android.dialog.BaseDialogManager;
import com.sylerio.caminossobrarbe.R;
import com.sylerio.caminossobrarbe.api.model.entities.RouteComment;
import com.sylerio.caminossobrarbe.api.server.Service;

import org.springframework.http.HttpHeaders;
import org.springframework.http.ResponseEntity;

public class GetUserRouteComments extends Operation<GetUserRouteComments.Response> {
    /**
     * Login set by the constructor; read only when the URL is built.
     */
    String login;

    @Override
    protected Operation<GetUserRouteComments.Response>.RequestAsyncTask createAsyncTask()
    {
        return new GetUserRouteComments.RequestAsyncTask();
    }

    @Override
    protected GetUserRouteComments.Response getResponse(ResponseEntity responseEntity)
    {
        GetUserRouteComments.Response response = new GetUserRouteComments.Response();
        // The cast depends on the RouteComment[] type requested by the task below.
        response.routeComments = (RouteComment[]) responseEntity.getBody();
        return response;
    }

    public static class Request extends Operation.Request {
        public Request() {
            // Calls Operation.Request's no-argument constructor rather than passing a null id.
            super();
        }

        public Request(Long requestId) {
            super(requestId);
        }
    }

    public static class Response extends Operation.Response {
        public RouteComment[] routeComments;
    }

    public GetUserRouteComments(Service service,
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
        // Auth headers, as with the other login-based operations.
        return mService.getAuthHttpHeaders();
    }

    @Override
    protected String getURLPath()
    {
        String path = mService.getAppContext().getString(R.string.service_api_get_user_comments_operation);
        // The resource is a format pattern, and the login fills it as given, with no encoding.
        path = String.format(path, this.login);
        return mService.baseUrl + "/" + path;
    }

    /* Internal class */
    private class RequestAsyncTask extends Operation<GetUserRouteComments.Response>.RequestAsyncTask
    {
        @Override
        protected Response request(String... params) throws IllegalAccessException, InstantiationException
        {
            Object responseObject = requestGet(this, Response.class, RouteComment[].class);
            // RouteComment[].class here must match the cast in getResponse.
            return responseObject != null ? (Response) responseObject : null;
        }
    }
}
