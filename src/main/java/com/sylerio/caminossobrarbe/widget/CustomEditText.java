package com.sylerio.caminossobrarbe.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;

import androidx.appcompat.widget.AppCompatEditText;

import com.sylerio.caminossobrarbe.AppUtils;

/**
 * EditText that reports each key event it sees before the IME handles it, such as the Back key
 * that closes the keyboard. The handler receives the KeyEvent.
 */
public class CustomEditText extends AppCompatEditText {

    private AppUtils.GenericHandler onKeyPreImeAction;

    public CustomEditText(Context context) {
        super(context);
    }

    public CustomEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setOnKeyPreImeAction(AppUtils.GenericHandler onKeyPreImeAction) {
        this.onKeyPreImeAction = onKeyPreImeAction;
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        if (onKeyPreImeAction != null) {
            onKeyPreImeAction.onHandle(event);
        }
        return super.onKeyPreIme(keyCode, event);
    }
}
