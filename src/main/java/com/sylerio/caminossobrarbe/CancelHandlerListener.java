/*
 * Adapts a GenericHandler to dialog cancel events: on cancel it calls the handler with null, and
 * with no handler it does nothing.
 */
package com.sylerio.caminossobrarbe;

import android.content.DialogInterface;

class CancelHandlerListener implements DialogInterface.OnCancelListener {
    final AppUtils.GenericHandler handler;

    CancelHandlerListener(AppUtils.GenericHandler handler) {
        this.handler = handler;
    }

    @Override
    public void onCancel(DialogInterface dialogInterface) {
        if (handler != null) {
            handler.onHandle(null);
        }
    }
}
