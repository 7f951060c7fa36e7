/*
 * Updates the signed-in user's profile by POSTing the User with auth headers to the update
 * endpoint. The reply body is read as a String. On a 400 status, that string goes into
 * Response.wrongField so callers can tell which field was rejected.
 */
package com.sylerio.caminossobrarbe.api.server.operation;

import com.sylerio.android.dialog.BaseDialogManager;
import com.sylerio.caminossobrarbe.R;
import com.sylerio.caminossobrarbe.api.model.entities.User;
import com.sylerio.caminossobrarbe.api.server.Service;

import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

public class UpdateUser extends Operation {

    User mUser;

    public UpdateUser(Service service, BaseDialogManager dialogManager, Service.RequestHandler handler, int requestId, User user) {
        // The User itself is sent as the request body.
        super(service, dialogManager, handler, requestId, user);
        this.mUser = user;
    }

    @Override
    RequestAsyncTask createAsyncTask() {
        return new RequestAsyncTask();
    }

    @Override
    Response getResponse(ResponseEntity entity) {
        Response response = new Response();
        // Only a 400 reply fills wrongField; other statuses leave it null.
        if(entity.getStatusCode()== HttpStatus.BAD_REQUEST){
            response.wrongField = (String)entity.getBody();
        }
        return response;
    }

    @Override
    protected HttpHeaders getHttpHeaders() {
        // Unlike registration, this call needs the session's auth headers.
        return mService.getAuthHttpHeaders();
    }

    @Override
    protected String getURLPath() {
        return mService.baseUrl + "/" + mService.getAppContext().getString(R.string.service_api_update_user_operation);
    }


    private class RequestAsyncTask extends Operation.RequestAsyncTask {

        @Override
        protected Response request(String... strings) throws IllegalAccessException, InstantiationException {
            Object response = requestPost(this, Response.class, String.class);

            if (response != null) {
                // A null result from requestPost passes through as null.
                return (Response) response;
            }
            return null;
        }
    }

    public static class Request extends Operation.Request {

        public Request(){
            super(null);
        }

    }

    public static class Response extends Operation.Response {

        /**
         * Only the email value is defined here for comparing with wrongField.
         */
        public static final String RESPONSE_WRONG_EMAIL = "email";

        public String wrongField;
    }

}
