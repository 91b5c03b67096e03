/*
 * Confirmation dialog for a mobile money transaction that shows itself when built and cannot be
 * dismissed by the back key or an outside touch. The confirm button turns on after 15 seconds.
 * Confirming opens a transaction progress bar, and when that bar closes this dialog records the
 * confirmation and closes too. Cancelling records a refusal. Callers read the outcome with
 * isTransactionConfirmed once the dialog has been dismissed.
 */
package com.alrator.rosepay;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;

public class MobileMoneyTransactionConfirmation extends Dialog {
    /**
     * Stays false unless the progress bar finished. Cancel also sets it false, so a caller that
     * reads it before dismissal sees false.
     */
    private boolean confirmed = false;
    public MobileMoneyTransactionConfirmation(final Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.mobile_money_transaction_confirmation);

        final Button confirmBtn = (Button)findViewById(R.id.confirmBtn);

        /* Enable the confirm button after a delay */
        Handler handler = new Handler();
        // Handler() binds to the looper of the constructing thread, so this must be built on the
        // UI thread. After 15000 ms, which is 15 s, the button gets its success style and becomes
        // clickable.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                confirmBtn.setBackgroundResource(R.drawable.success_btn_border);
                confirmBtn.setTextColor(Color.parseColor("#FCFCFC"));
                confirmBtn.setEnabled(true);
            }
        }, 15000);

        confirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TransactionProgressBar transactionProgressBar = new TransactionProgressBar(context);
                // Confirmation counts only once the progress bar is dismissed. This dialog stays
                // open behind the bar until then.
                transactionProgressBar.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        MobileMoneyTransactionConfirmation.this.confirmed = true;
                        MobileMoneyTransactionConfirmation.this.dismiss();
                    }
                });
            }
        });


        Button cancelBtn = (Button)findViewById(R.id.cancelBtn);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MobileMoneyTransactionConfirmation.this.confirmed = false;
                MobileMoneyTransactionConfirmation.this.dismiss();
            }
        });

        /* Prevent the dialog from being cancelled with the back key or an outside touch */
        setCancelable(false);
        // Returning false leaves key events unconsumed, so default handling still runs; with
        // setCancelable(false), back does not close the dialog.
        setOnKeyListener(new Dialog.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialogInterface, int keyCode,KeyEvent event) {
                return false;
            }
        });

        show();
    }

    /**
     * Meaningful only after dismissal, e.g. from a dismiss listener, since confirm sets the flag
     * only when the progress bar closes.
     */
    public boolean isTransactionConfirmed(){
        return this.confirmed;
    }
}
