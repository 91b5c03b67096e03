/*
 * Message dialog with no title bar that shows itself as soon as it is built, so callers just
 * construct it with the text.
 */
package com.alrator.rosepay;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.TextView;

public class MessageDialog extends Dialog {
    public MessageDialog(Context context, String message) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.message_dialog);
        TextView messageTV = (TextView)findViewById(R.id.message);
        messageTV.setText(message);
        show();
    }
}
