/*
 * Posts a new comment on one route. Request's @JsonUnwrapped writes the RouteComment's fields
 * straight into the top-level JSON object instead of nesting them. The route id is formatted into
 * the URL, and auth headers are sent. getResponse casts the reply body to RouteComment and stores
 * it in Response.
 */
package com.sylerio.caminossobrarbe.api.server.operation;

import com.fasterxml.jackson.annotation.JsonUnwrapped;
import com.sylerio.android.dialog.BaseDialogManager;
import com.sylerio.caminossobrarbe.R;
import com.sylerio.caminossobrarbe.api.model.entities.RouteComment;
import com.sylerio.caminossobrarbe.api.server.Service;

import org.springframework.http.HttpHeaders;
import org.springframework.http.ResponseEntity;

public class PostRouteComment extends Operation {

    Long routeId;

    public PostRouteComment(Service service, BaseDialogManager dialogManager, Service.RequestHandler handler, int requestId, PostRouteComment.Request request, Long routeId) {
        super(service, dialogManager, handler, requestId, request);
        this.routeId = routeId;
    }

    @Override
    RequestAsyncTask createAsyncTask() {
        return new RequestAsyncTask();
    }

    @Override
    PostRouteComment.Response getResponse(ResponseEntity entity) {
        PostRouteComment.Response response = new PostRouteComment.Response();
        // The body is cast directly, so this relies on requestPost having been told that
        // RouteComment is the body type.
        response.routeComment = (RouteComment)entity.getBody();
        return response;
    }

    @Override
    protected HttpHeaders getHttpHeaders() {
        return mService.getAuthHttpHeaders();
    }

    @Override
    protected String getURLPath() {
        // The route id fills the placeholder in the resource's format pattern.
        String urlPath = String.format(mService.getAppContext().getString(R.string.service_api_post_route_comment_operation), routeId+"");
        return mService.baseUrl + "/" + urlPath;
    }


    private class RequestAsyncTask extends Operation.RequestAsyncTask {

        @Override
        protected Response request(String... strings) throws IllegalAccessException, InstantiationException {
            Object response = requestPost(this, Response.class, RouteComment.class);

            if (response != null) {
                // A null result from requestPost passes through as null.
                return (Response) response;
            }
            return null;
        }
    }


    public static class Request extends Operation.Request {

        @JsonUnwrapped
        public RouteComment routeComment;

        public Request(RouteComment routeComment){
            this.routeComment = routeComment;
        }
    }

    public static class Response extends Operation.Response {
        public RouteComment routeComment;
    }

}
