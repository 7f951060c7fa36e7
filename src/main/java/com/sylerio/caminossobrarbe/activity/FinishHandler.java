/*
 * Generic handler that closes its CommentsActivity when invoked; CommentsActivity passes it as the
 * cancel action of its progress dialogs.
 */
package com.sylerio.caminossobrarbe.activity;

import com.sylerio.caminossobrarbe.AppUtils;

class FinishHandler implements AppUtils.GenericHandler {

    final CommentsActivity activity;

    FinishHandler(CommentsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onHandle(Object data) {
        activity.finishActivity();
    }
}
