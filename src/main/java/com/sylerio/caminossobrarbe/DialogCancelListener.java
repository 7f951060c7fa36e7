/*
 * Button listener that cancels whichever dialog it is attached to, ignoring which button was
 * pressed.
 */
package com.sylerio.caminossobrarbe;

import android.content.DialogInterface;

class DialogCancelListener implements DialogInterface.OnClickListener {
    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
    }
}
