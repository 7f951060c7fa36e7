/*
 * Runs the GetZones operation with only its endpoint changed; task, headers and response handling
 * are all inherited from GetZones.
 */
package com.sylerio.caminossobrarbe.api.server.operation;

import com.sylerio.android.dialog.BaseDialogManager;
import com.sylerio.caminossobrarbe.R;
import com.sylerio.caminossobrarbe.api.server.Service;

public class GetUserZones extends GetZones {
    public GetUserZones(Service service,
                        BaseDialogManager baseDialogManager,
                        Service.RequestHandler requestHandler,
                        int reqToken,
                        GetZones.Request request)
    {
        super(service, baseDialogManager, requestHandler, reqToken, request);
    }

    @Override
    protected String getURLPath()
    {
        // Joins the base URL and this resource path with one slash, like the other operations.
        String path = mService.getAppContext().getString(R.string.service_api_my_zone_operation);
        return mService.baseUrl + "/" + path;
    }
}
