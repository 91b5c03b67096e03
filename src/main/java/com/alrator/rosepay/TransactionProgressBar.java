/*
 * Non-cancelable dialog whose progress bar spins for 15 seconds, then advances by 2 every second
 * for 45 seconds before the dialog dismisses itself. It shows itself from the constructor, so no
 * call to show is needed.
 */
package com.alrator.rosepay;

import android.app.Dialog;
import android.content.Context;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.Window;
import android.widget.ProgressBar;

public class TransactionProgressBar extends Dialog
{

    public TransactionProgressBar( Context context )
    {
        super( context );

        requestWindowFeature( Window.FEATURE_NO_TITLE );
        setContentView( R.layout.transaction_progress_bar );
        setCancelable( false );

        final ProgressBar progressBar = (ProgressBar) findViewById( R.id.progress );
        progressBar.setIndeterminate(true);

        show();

        new Handler().postDelayed( new Runnable() {
            @Override
            public void run() {
                progressBar.setIndeterminate(false);
                progressBar.setProgress(1);

                // About 45 one-second ticks starting from 1 bring progress to roughly 91, so the
                // below-100 guard does not stop it within this span.
                new CountDownTimer( 1000 * 45, 1000 )
                {
                    @Override
                    public void onTick(long l) {
                        int progress = progressBar.getProgress();

                        if( progress < 100 )
                        {
                            progressBar.setProgress( progress + 2 );
                        }
                    }

                    @Override
                    public void onFinish() {
                        dismiss();
                    }
                }.start();
            }
        }, 1000 * 15 );
    }
}
