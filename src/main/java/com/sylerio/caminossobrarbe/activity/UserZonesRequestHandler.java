/*
 * Request callback for the user's zone list, following the same steps as the handler that
 * fetchZones in MainActivity builds inline. The target is a login name or a User, and a target of
 * any other type is not stored. A changed response stores the zones with their last-modified time,
 * an unchanged one stores nothing, and an error stores nulls. Each outcome ends with handler, or
 * with hiding the activity's overlay when there is no handler and showProgress is set.
 */
package com.sylerio.caminossobrarbe.activity;

import android.util.Log;

import com.sylerio.caminossobrarbe.AppUtils;
import com.sylerio.caminossobrarbe.api.model.entities.User;
import com.sylerio.caminossobrarbe.api.model.entities.Zone;
import com.sylerio.caminossobrarbe.api.server.Service;
import com.sylerio.caminossobrarbe.api.server.operation.GetZones;

class UserZonesRequestHandler implements Service.RequestHandler {
    final MainActivity activity;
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
        try {
            if (target instanceof String) {
                activity.application.dataContext.updateUserZones((String) target, null, null);
            } else if (target instanceof User) {
                // The typed null arguments select which updateUserZones overload receives the User
                // target.
                activity.application.dataContext.updateUserZones((User) target, (Zone[]) null, (Long) null);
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

    UserZonesRequestHandler(MainActivity activity, Object target, AppUtils.GenericHandler handler, boolean showProgress) {
        this.activity = activity;
        this.target = target;
        this.handler = handler;
        this.showProgress = showProgress;
    }

    @Override
    public void onSuccess(Object result) {
        GetZones.Response response = (GetZones.Response) result;
        // Only a changed response is written; a storage failure is logged and the callback still
        // completes below.
        if (response.isModifiedSince) {
            try {
                if (target instanceof String) {
                    activity.application.dataContext.updateUserZones((String) target, response.zones, response.lastModified);
                } else if (target instanceof User) {
                    activity.application.dataContext.updateUserZones((User) target, response.zones, response.lastModified);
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
