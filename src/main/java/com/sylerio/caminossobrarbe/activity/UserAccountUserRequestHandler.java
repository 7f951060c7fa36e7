package com.sylerio.caminossobrarbe.activity;

import android.util.Log;

import com.sylerio.caminossobrarbe.AppUtils;
import com.sylerio.caminossobrarbe.R;
import com.sylerio.caminossobrarbe.api.model.entities.User;
import com.sylerio.caminossobrarbe.api.server.Service;
import com.sylerio.caminossobrarbe.api.server.operation.GetUser;

// Stores the fetched user data and then fetches the user's zones
class UserAccountUserRequestHandler implements Service.RequestHandler {
    final UserAccountActivity activity;
    final AppUtils.GenericHandler handler;

    @Override
    public void onStart() {
        if (handler != null) {
            handler.onHandle(null);
        }
    }

    @Override
    public void onError(Object data, int errorCode, String errorMessage, Throwable errorThrowable) {
        if (errorThrowable != null) {
            Log.e("UserAccountActivity", errorThrowable.getMessage(), errorThrowable);
        } else if (errorMessage != null) {
            Log.e("UserAccountActivity", errorMessage);
        }

        // On error the handler is still called so the caller can continue.
        AppUtils.showToast(activity, activity.getString(R.string.msg_error_get_user_request));

        if (handler != null) {
            handler.onHandle(data);
        }
    }

    UserAccountUserRequestHandler(UserAccountActivity activity, AppUtils.GenericHandler handler) {
        this.activity = activity;
        this.handler = handler;
    }

    @Override
    public void onSuccess(Object data) {
        // Null data ends here without calling the handler.
        if (data != null) {
            GetUser.Response response = (GetUser.Response) data;

            // New data is merged into the stored user and saved with its last-modified value.
            // Zones are then fetched for that User; when nothing changed they are fetched by login
            // instead. If storing fails, a toast is shown and the handler is called so the caller can continue.
            if (response.isModifiedSince) {
                try {
                    User user = activity.app.dataContext.getUserByLogin(activity.app.service.getUser());
                    user.update(response.user);
                    activity.app.dataContext.updateUser(user, response.lastModified);
                    activity.fetchZones(user, handler);
                } catch (Exception e) {
                    Log.e("UserAccountActivity", e.getMessage(), e);
                    AppUtils.showToast(activity, activity.getString(R.string.msg_error_get_user_request));
                    if (handler != null) {
                        handler.onHandle(data);
                    }
                }
            } else {
                activity.fetchZones(activity.app.service.getUser(), handler);
            }
        }
    }
}
