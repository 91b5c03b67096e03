/*
 * Dialog that lists the mobile networks as radio buttons and, on the first selection, closes
 * itself and opens PayMobileRecharge with that network's name. It shows itself from the
 * constructor, so creating it is enough.
 */
package com.alrator.rosepay;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.RadioGroup;

public class PickMobileNetworks  extends  Dialog
{
    public PickMobileNetworks( final Context context )
    {
        super( context );

        // Captured so the anonymous listener can dismiss this dialog.
        final PickMobileNetworks dialog = this;

        requestWindowFeature( Window.FEATURE_NO_TITLE );
        setContentView( R.layout.mobile_networks );

        show();

        final RadioGroup mobileNetworks = (RadioGroup) findViewById( R.id.mobileNetworks );

        mobileNetworks.setOnCheckedChangeListener( new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                dialog.dismiss();

                // An id outside the four cases opens nothing; each case passes a fixed label that
                // PayMobileRecharge displays and sends as "network".
                switch( mobileNetworks.getCheckedRadioButtonId() )
                {
                    case R.id.Africell:
                        new PayMobileRecharge( context, "Africell" );
                    break;
                    case R.id.Airtel:
                        new PayMobileRecharge( context, "Airtel" );
                    break;
                    case R.id.Orange:
                        new PayMobileRecharge( context, "Orange" );
                    break;
                    case R.id.Vodacom:
                        new PayMobileRecharge( context, "Vodacom" );
                    break;
                }
            }
        });
    }
}
