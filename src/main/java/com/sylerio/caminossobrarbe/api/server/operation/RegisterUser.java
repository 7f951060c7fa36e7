/*
 * Registers a new user by POSTing the User as the request body with the common, unauthenticated
 * headers. The reply body is read as a String. When the status is 400, that string is kept in
 * Response.wrongField, and callers can compare it with the field-name constants.
 */
package com.sylerio.caminossobrarbe.api.server.operation;

import com.sylerio.android.dialog.BaseDialogManager;
import com.sylerio.caminossobrarbe.R;
import com.sylerio.caminossobrarbe.api.model.entities.User;
import com.sylerio.caminossobrarbe.api.server.Service;

import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

public class RegisterUser extends Operation {

    User mUser;

    public RegisterUser(Service service, BaseDialogManager dialogManager, Service.RequestHandler handler, int requestId, User user) {
        // The User object itself is passed to the base class as the request to send.
        super(service, dialogManager, handler, requestId, user);
        this.mUser = user;
    }

    @Override
    RequestAsyncTask createAsyncTask() {
        return new RequestAsyncTask();
    }

    @Override
    Response getResponse(ResponseEntity entity) {
        RegisterUser.Response response = new RegisterUser.Response();
        // On any status other than 400, wrongField stays null.
        if(entity.getStatusCode()== HttpStatus.BAD_REQUEST) {
            response.wrongField = (String) entity.getBody();
        }
        return response;
    }

    @Override
    protected HttpHeaders getHttpHeaders() {
        return mService.getCommonHttpHeaders();
    }

    @Override
    protected String getURLPath() {
        return mService.baseUrl + "/" + mService.getAppContext().getString(R.string.service_api_register_user_operation);
    }


    private class RequestAsyncTask extends Operation.RequestAsyncTask {

        @Override
        protected Operation.Response request(String... strings) throws IllegalAccessException, InstantiationException {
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
            // This Request carries no fields and gives the base class a null value.
            super(null);
        }

    }

    public static class Response extends Operation.Response {

        /**
         * Values that wrongField may be compared with to tell which field the server rejected.
         */
        public static final String RESPONSE_WRONG_EMAIL = "email";
        public static final String RESPONSE_WRONG_LOGIN = "login";

        public String wrongField;
    }

}
