/*
 * Click listener for a CheckBox that enables the target view while the box is checked and disables
 * it when unchecked.
 */
package com.sylerio.caminossobrarbe;

import android.view.View;
import android.widget.CheckBox;

class CheckBoxEnableListener implements View.OnClickListener {
    final View view;

    CheckBoxEnableListener(View view) {
        this.view = view;
    }

    @Override
    public void onClick(View v) {
        view.setEnabled(((CheckBox) v).isChecked());
    }
}
