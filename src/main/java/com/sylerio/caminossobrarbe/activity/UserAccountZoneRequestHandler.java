/*
 * Callbacks for a single-zone request. On success, and only when the server reports a change, the
 * returned zone and its last-modified value are stored for the target, a login String or a User.
 * On error, updateUserZone is called with a null zone and a null last-modified value, and targets
 * of any other type store nothing. The handler gets null at start and the response data after
 * success or error.
 */
package com.sylerio.caminossobrarbe.activity;

import android.util.Log;

import com.sylerio.caminossobrarbe.AppUtils;
import com.sylerio.caminossobrarbe.api.model.entities.User;
import com.sylerio.caminossobrarbe.api.server.Service;
import com.sylerio.caminossobrarbe.api.server.operation.GetZone;

// Stores the fetched zone for the target (String login or User) and calls the handler when done
class UserAccountZoneRequestHandler implements Service.RequestHandler {
    final UserAccountActivity activity;
    final Object target;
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

        // Storage failures are only logged, so the handler below is still called.
        try {
            if (target instanceof String) {
                activity.app.dataContext.updateUserZone((String) target, null, null);
            } else if (target instanceof User) {
                activity.app.dataContext.updateUserZone((User) target, null, null);
            }
        } catch (Exception e) {
            Log.e("UserAccountActivity", e.getMessage(), e);
        }

        if (handler != null) {
            handler.onHandle(data);
        }
    }

    /**
     * activity provides app.dataContext, where the zone is stored.
     */
    UserAccountZoneRequestHandler(UserAccountActivity activity, Object target, AppUtils.GenericHandler handler) {
        this.activity = activity;
        this.target = target;
        this.handler = handler;
    }

    @Override
    public void onSuccess(Object data) {
        GetZone.Response response = (GetZone.Response) data;

        if (response.isModifiedSince) {
            try {
                if (target instanceof String) {
                    activity.app.dataContext.updateUserZone((String) target, response.zone, response.lastModified);
                } else if (target instanceof User) {
                    activity.app.dataContext.updateUserZone((User) target, response.zone, response.lastModified);
                }
            } catch (Exception e) {
                Log.e("UserAccountActivity", e.getMessage(), e);
            }
        }

        // Runs whether or not anything was stored, so the caller can continue its chain.
        if (handler != null) {
            handler.onHandle(data);
        }
    }
}
