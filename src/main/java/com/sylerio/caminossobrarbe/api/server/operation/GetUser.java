/*
 * Fetches one User object with a GET request to a fixed endpoint. It sends the service's auth
 * headers instead of the common ones, unlike the non-user operations here. Operation obtains the
 * task from createAsyncTask; the task asks requestGet for a body read as User, and getResponse
 * stores it in Response.user. The URL is the base URL joined to a string resource, with no
 * parameters.
 */
package com.sylerio.caminossobrarbe.api.server.operation;

import com.sylerio.android.dialog.BaseDialogManager;
import com.sylerio.caminossobrarbe.R;
import com.sylerio.caminossobrarbe.api.model.entities.User;
import com.sylerio.caminossobrarbe.api.server.Service;

import org.springframework.http.HttpHeaders;
import org.springframework.http.ResponseEntity;

public class GetUser extends Operation<GetUser.Response> {
    @Override
    protected Operation<GetUser.Response>.RequestAsyncTask createAsyncTask()
    {
        return new GetUser.RequestAsyncTask();
    }

    @Override
    protected GetUser.Response getResponse(ResponseEntity responseEntity)
    {
        GetUser.Response response = new GetUser.Response();
        // The cast depends on User.class being the body type requested below.
        response.user = (User) responseEntity.getBody();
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
        public User user;
    }

    public GetUser(Service service,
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
        // Auth headers instead of the common ones, so this request depends on whatever credentials
        // getAuthHttpHeaders supplies.
        return mService.getAuthHttpHeaders();
    }

    @Override
    protected String getURLPath()
    {
        String path = mService.getAppContext().getString(R.string.service_api_get_user_operation);
        // No user identifier appears in the URL.
        return mService.baseUrl + "/" + path;
    }

    /* Internal class */
    private class RequestAsyncTask extends Operation<GetUser.Response>.RequestAsyncTask
    {
        @Override
        protected Response request(String... params) throws IllegalAccessException, InstantiationException
        {
            Object responseObject = requestGet(this, Response.class, User.class);
            // A null result from requestGet is returned as null.
            return responseObject != null ? (Response) responseObject : null;
        }
    }
}
