package com.alrator.rosepay;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;

/**
 * Spinner shown from the constructor while a request runs. It cannot be cancelled; the callers
 * dismiss it.
 */
public class Loader extends Dialog {
    public Loader(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.loader);
        setCancelable(false);
        show();
    }
}
