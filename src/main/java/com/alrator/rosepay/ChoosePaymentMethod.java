package com.alrator.rosepay;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;

import com.alrator.rosepay.backend.UserAccount;

/**
 * Choice between the linked card (1) and the linked mobile money account (2). With only one of them
 * linked, that one is the method and nothing is shown. With both, the choice is shown once a caller
 * waits for it by setting a dismiss listener, and a pick dismisses the dialog.
 */
public class ChoosePaymentMethod extends Dialog {
    private final boolean multipleMethods;
    private int paymentMethodNumber;

    public ChoosePaymentMethod(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.choose_payment_method);
        setCancelable(false);

        UserAccount userAccount = new UserAccount(context);
        boolean hasLinkedCard = userAccount.new Card().hasLinkedCard();
        multipleMethods = hasLinkedCard && userAccount.hasLinkedMobileMoney();
        paymentMethodNumber = hasLinkedCard ? 1 : 2;

        findViewById(R.id.cardMethod).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pick(1);
            }
        });
        findViewById(R.id.mobileMoneyMethod).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pick(2);
            }
        });
    }

    private void pick(int method) {
        paymentMethodNumber = method;
        dismiss();
    }

    public boolean multipleMethods() {
        return multipleMethods;
    }

    public int getPaymentMethodNumber() {
        return paymentMethodNumber;
    }

    @Override
    public void setOnDismissListener(OnDismissListener listener) {
        super.setOnDismissListener(listener);
        if (multipleMethods) {
            show();
        }
    }
}
