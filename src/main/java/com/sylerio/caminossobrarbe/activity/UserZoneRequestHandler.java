/*
 * Request callback for a single-zone download that stores the result for a target which is a login
 * name or a User; a target of any other type is not stored. A changed response is written with its
 * zone and last-modified time, an unchanged one leaves the store alone, and an error writes null
 * for both. Each outcome ends by calling handler, or, when there is no handler, by hiding the
 * activity's overlay if showProgress is set.
 */
package com.sylerio.caminossobrarbe.activity;

import android.util.Log;

import com.sylerio.caminossobrarbe.AppUtils;
import com.sylerio.caminossobrarbe.api.model.entities.User;
import com.sylerio.caminossobrarbe.api.server.Service;
import com.sylerio.caminossobrarbe.api.server.operation.GetZone;

class UserZoneRequestHandler implements Service.RequestHandler {
    final MainActivity activity;
    /**
     * Login name or User the zone is stored for; its runtime type picks the updateUserZone
     * overload.
     */
    final Object target;
    final AppUtils.GenericHandler handler;
    final boolean showProgress;

    @Override
    public void onStart() {
    }

    @Override
    public void onError(Object result, int statusCode, String userReason, Throwable e) {
        if (e != null) {
            Log.e("Sobrarbe.MainActivity", e.getMessage(), e);
        } else if (userReason != null) {
            Log.e("Sobrarbe.MainActivity", userReason);
        }
        // A storage failure is only logged, so handler or the overlay still gets its call
        // afterwards.
        try {
            if (target instanceof String) {
                activity.application.dataContext.updateUserZone((String) target, null, null);
            } else if (target instanceof User) {
                activity.application.dataContext.updateUserZone((User) target, null, null);
            }
        } catch (Exception ex) {
            Log.e("Sobrarbe.MainActivity", ex.getMessage(), ex);
        }
        if (handler != null) {
            handler.onHandle(null);
        } else if (showProgress) {
            activity.setProgressVisible(false);
        }
    }

    UserZoneRequestHandler(MainActivity activity, Object target, AppUtils.GenericHandler handler, boolean showProgress) {
        this.activity = activity;
        this.target = target;
        this.handler = handler;
        this.showProgress = showProgress;
    }

    @Override
    public void onSuccess(Object result) {
        GetZone.Response response = (GetZone.Response) result;
        // Only a changed response is stored; handler runs either way.
        if (response.isModifiedSince) {
            try {
                if (target instanceof String) {
                    activity.application.dataContext.updateUserZone((String) target, response.zone, response.lastModified);
                } else if (target instanceof User) {
                    activity.application.dataContext.updateUserZone((User) target, response.zone, response.lastModified);
                }
            } catch (Exception e) {
                Log.e("Sobrarbe.MainActivity", e.getMessage(), e);
            }
        }
        if (handler != null) {
            handler.onHandle(null);
        } else if (showProgress) {
            activity.setProgressVisible(false);
        }
    }
}
