/*
 * Runs a payment screen that starts from a reference taken from one of three places: a
 * "bill_reference" intent extra, a link containing "app-pay" whose "p" parameter the server turns
 * into a bill reference, or a QR scan result. The reference is posted to the server, and the reply
 * picks either a bill form (when the data has "bill_reference") or a free-amount direct form. Each
 * network step is an inner AsyncTask whose doInBackground posts JSON and returns null on
 * NetworkFailed, and whose onPostExecute dismisses the shared loader and moves the flow on. Fields
 * written by one step are read by later tasks, so preparation must finish before coupon or payment
 * requests read transactionDetails. Link payments end by reporting the outcome to the server and
 * opening a result URL in the browser.
 */
package com.alrator.rosepay;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.blikoon.qrcodescanner.QrCodeActivity;
import com.alrator.rosepay.backend.NetworkFailed;
import com.alrator.rosepay.backend.ServerApis;
import com.alrator.rosepay.backend.ServerRequest;
import com.alrator.rosepay.backend.UserAccount;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class Pay extends AppCompatActivity{
    private   LinearLayout activityLayout;
    /**
     * transactionDetails holds the "data" object from preparation and is read by the coupon, bill
     * and display code; directTransactionData is filled from the direct form just before
     * makeDirectTransaction posts it.
     */
    private JSONObject transactionDetails,directTransactionData;
    /**
     * The reference sent to transactionPrepare; it comes from the extra, the scan result or the
     * bill fetched from a link, and doubles as merchant_reference_number for direct transactions.
     */
    private String qrCodeContent=null;
    private Loader loader;
    private TextView billAmount;
    /**
     * Stays null unless the server accepts a coupon; PayBillRequest sends it only when non-null.
     */
    private String coupon=null;
    private EditText couponV;
    private Button checkCouponBtn;
   private boolean requestComplete=false;
    /**
     * Read by PayBillRequest and its result handling, where 1 goes straight to the result and any
     * other value goes through mobile money confirmation.
     */
    private int paymentMethodChoosen;
    private String mobileMoneyTransactionReference;
    /**
     * Counts confirmation polls and starts at 1; it is never reset, so the poll limit covers the
     * whole life of this activity.
     */
    private int confirmationRetry=1;
    /**
     * When true, transactionResult reports to the payment link instead of showing the result
     * dialog.
     */
    private boolean payingFromLink=false;
    private String paymentFromLinkRef,payResultUrlLink=null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay);
        qrCodeContent=null;
        Intent intent = getIntent();
        Uri data=intent.getData();
        // The three entry paths are tried in order: an explicit bill extra wins over link data,
        // and with neither a QR scan is started.
        if (intent.hasExtra("bill_reference")){
           qrCodeContent = intent.getStringExtra("bill_reference");
            (new UserAccount(this)).markPendingBillAsViewed(qrCodeContent);
            understandQrCodeContent();
        }else if(intent.getData()!=null && intent.getData().toString().contains("app-pay")){
            payingFromLink=true;
            // The layout and loader are set here because this path skips understandQrCodeContent
            // until the bill reference is known, and GetBillToPayFromLink.onPostExecute dismisses
            // this loader.
            activityLayout = (LinearLayout) findViewById(R.id.activityLayout);
            activityLayout.removeAllViews();
            loader=new Loader(this);
             paymentFromLinkRef =intent.getData().getQueryParameter("p");
            GetBillToPayFromLink getBillToPayFromLink=new GetBillToPayFromLink();
            getBillToPayFromLink.execute(paymentFromLinkRef);
        }else{
            Intent i = new Intent(this, QrCodeActivity.class);
            // The request code must match the one checked in onActivityResult, or the scan result
            // is ignored.
            startActivityForResult(i, 1111);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any non-OK result, such as the user backing out of the scanner, closes this screen; OK
        // results with another request code do nothing.
        if (resultCode== Activity.RESULT_OK) {
            if (requestCode == 1111) {
                //Getting the passed result
                qrCodeContent = data.getStringExtra("com.blikoon.qrcodescanner.got_qr_scan_relult");
                understandQrCodeContent();
            }
        } else {
            //Handle cancel
            finish();
        }
    }

    private void understandQrCodeContent(){
        // The loader must exist before the task runs because every branch of
        // PrepareTransactionRequest.onPostExecute dismisses it.
        loader=new Loader(this);
        PrepareTransactionRequest prepareTransactionRequest=new PrepareTransactionRequest();
        prepareTransactionRequest.execute(ServerApis.transactionPrepare);
        // Clearing the layout after execute is fine because onPostExecute runs later on this same
        // UI thread and only then adds the new form.
        activityLayout = (LinearLayout) findViewById(R.id.activityLayout);
        activityLayout.removeAllViews();
    }
    /**
     * Builds the bill form from transactionDetails, which PrepareTransactionRequest must have set
     * first, then wires the coupon and pay buttons.
     */
    private void prepareBillPayment(){
        View child = LayoutInflater.from(this).inflate(R.layout.make_bill_payment,null,true);
        activityLayout.addView(child);
         TextView merchantName = (TextView) child.findViewById(R.id.merchantName);
         billAmount = (TextView) child.findViewById(R.id.billAmount);
        TextView fee = (TextView) child.findViewById(R.id.fee);

        try {
            merchantName.setText(transactionDetails.getString("merchant_name"));
            // Only "USD" (any case) gets "$"; every other currency code shows "Fc", e.g. amount
            // "5000" with any non-USD code reads "5000Fc".
            String currency;
            if(transactionDetails.getString("currency").equalsIgnoreCase("USD")){
                currency="$";
            }else{
                currency="Fc";
            }
            billAmount.setText(transactionDetails.getString("amount")+""+currency);
            fee.setText(transactionDetails.getString("fee")+""+currency);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if(transactionDetails.has("other_elements")) {
            LinearLayout libellesTable= (LinearLayout) findViewById(R.id.libelles);
            try {
                JSONObject others=transactionDetails.getJSONObject("other_elements");
                // Each key and value of other_elements becomes one inflated row; the table is made
                // visible only once a row is added, so an empty object leaves it hidden.
                for (Iterator<?> iterator = transactionDetails.getJSONObject("other_elements").keys(); iterator.hasNext();) {
                    String key = iterator.next().toString();
                    String value = others.getString(key);
                LinearLayout libelle = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.bill_libelle, null, true);
                    TextView l = (TextView) libelle.getChildAt(0);
                    TextView v = (TextView) libelle.getChildAt(1);
                        l.setText(key);
                        v.setText(value);
                    libellesTable.addView(libelle);
                    libellesTable.setVisibility(View.VISIBLE);

                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        couponV= (EditText)findViewById(R.id.coupon);
        checkCouponBtn =(Button)findViewById(R.id.checkCouponBtn);
        checkCouponBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Codes of three characters or fewer are ignored without any message, so no
                // request is sent.
                if(couponV.getText().length()>3){
                    coupon=couponV.getText().toString();
                    loader=new Loader(Pay.this);
                    CheckCouponRequest checkCouponRequest=new CheckCouponRequest();
                    checkCouponRequest.execute(ServerApis.useCoupon);
                }
            }
        });
        Button payBtn=(Button)findViewById(R.id.payBillBtn);

        payBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                (new ConfirmPassword(Pay.this)).setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        payBill();
                    }
                });

            }
        });

    }

    /**
     * Builds the direct form, where the user types the amount; only the merchant name is taken
     * from transactionDetails.
     */
    private void prepareDirectTransaction(){
        View child = LayoutInflater.from(this).inflate(R.layout.make_direct_transaction,null,true);
        activityLayout.addView(child);
        TextView merchantName = (TextView) child.findViewById(R.id.merchantName);


        try {
            merchantName.setText(transactionDetails.getString("merchant_name"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Button confirmDirectTransactionBtn=(Button)findViewById(R.id.confirmDirectTransactionBtn);

        confirmDirectTransactionBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EditText amount = (EditText) findViewById(R.id.amount);
                // Only an empty field is rejected; any other text is sent to the server as typed.
                if(amount.getText().length()<1){
                    Toast.makeText(Pay.this,"Inserez le montant !",Toast.LENGTH_SHORT).show();
                }else{
                    directTransactionData=new JSONObject();
                    try {
                        directTransactionData.put("amount",amount.getText().toString());
                        directTransactionData.put("merchant_reference_number",qrCodeContent);
                        SharedPreferences sharedPref = getSharedPreferences("user_account",Context.MODE_PRIVATE);
                        // The user account id defaults to 0 when no value is stored.
                        int userAccountId = sharedPref.getInt("user_account_id",0);
                        directTransactionData.put("user_account_id",userAccountId);
                       // The request body is complete before the dialog is shown, so
                       // makeDirectTransaction only has to post directTransactionData when the
                       // dialog is dismissed.
                       ConfirmPassword c= new ConfirmPassword(Pay.this);
                        c.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialogInterface) {
                                makeDirectTransaction();

                            }
                        });
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });

    }

    /**
     * Sets paymentMethodChoosen before PayBillRequest starts, because doInBackground reads it;
     * with several methods it waits for the chooser to be dismissed, otherwise it reads the single
     * method at once.
     */
    private void payBill(){

        final ChoosePaymentMethod paymentMethod=new ChoosePaymentMethod(this);
        if(paymentMethod.multipleMethods()){
            paymentMethod.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    paymentMethodChoosen= paymentMethod.getPaymentMethodNumber();
                    loader=new Loader(Pay.this);
                    PayBillRequest payBill=new PayBillRequest();
                    payBill.execute(ServerApis.payBill);
                }
            });
        }else{
            paymentMethodChoosen= paymentMethod.getPaymentMethodNumber();
            loader=new Loader(this);
            PayBillRequest payBill=new PayBillRequest();
            payBill.execute(ServerApis.payBill);
        }



    }

    private void makeDirectTransaction(){
        loader=new Loader(this);
        MakeDirectTransaction makeDirectTransaction=new MakeDirectTransaction();
        makeDirectTransaction.execute(ServerApis.makeDirectTransaction);
    }
    /**
     * On the link path the result is reduced to 1 for "success" (any case) and 0 for anything
     * else, including a missing status, and then reported to the server; otherwise a result dialog
     * is shown and its dismissal returns to Menu.
     */
    private void transactionResult(JSONObject transaction){
        if(payingFromLink){
            updatePaymentFromLink(transaction.optString("status").equalsIgnoreCase("success")?1:0);
            return;
        }
        TransactionResultDialog resultDialog=new TransactionResultDialog(Pay.this,transaction);
        resultDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                startActivity(new Intent(Pay.this, Menu.class));
                finish();
            }
        });
    }

    /**
     * Replaces the loader because UpdatePaymentLink.onPostExecute dismisses it.
     */
    private void updatePaymentFromLink(final int status){
        loader=new Loader(Pay.this);
        UpdatePaymentLink updatePaymentLink=new UpdatePaymentLink();
        updatePaymentLink.execute(status);
    }

    /**
     * Stores the reference that every ConfirmMobileMoneyTransaction poll sends; if the key is
     * missing the field keeps its earlier value.
     */
    private void mobileMoneyTransationConfirmation(JSONObject transaction){
        try {

            mobileMoneyTransactionReference=transaction.getString("transaction_reference_number");
        } catch (JSONException e) {
            e.printStackTrace();
        }


        final MobileMoneyTransactionConfirmation confirmation=new MobileMoneyTransactionConfirmation(this);
        confirmation.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                // Only a confirmed dialog starts polling; otherwise the screen closes without any
                // result being shown or reported.
                if(confirmation.isTransactionConfirmed()){
                    loader=new Loader(Pay.this);
                    ConfirmMobileMoneyTransaction confirmMobileMoneyTransaction=new ConfirmMobileMoneyTransaction();
                    confirmMobileMoneyTransaction.execute(ServerApis.confirmMobileMoneyTransaction);
                }else{
                    finish();
                }
            }
        });
    }


    /**
     * Turns the link parameter into a bill reference and result URL, then rejoins the normal path
     * through understandQrCodeContent.
     */
    private class GetBillToPayFromLink extends AsyncTask<String,Void, JSONObject> {

        @Override
        protected JSONObject doInBackground(String... strings) {
            ServerRequest serverRequest=new ServerRequest(ServerApis.getBillFromLink);
            String reference=strings[0];
            JSONObject response = null;
            try {
                JSONObject data=new JSONObject();
                try {
                    data.put("reference",reference);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                response=serverRequest.post(data);
            } catch (NetworkFailed networkFailed) {

            }
            return response;
        }

        @Override
        protected void onPostExecute(JSONObject jsonObject) {
            super.onPostExecute(jsonObject);
            // A null result means NetworkFailed was caught; cancelling the message returns to
            // Menu.
            if(jsonObject==null){
                loader.dismiss();
                MessageDialog messageDialog=new MessageDialog(Pay.this,"Vérifiez votre connexion internet..");
                messageDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        startActivity(new Intent(Pay.this,Menu.class));
                        finish();
                    }
                });
            }else{
                try {
                    loader.dismiss();
                    // A reply without "bill" is treated as nothing to pay and returns to Menu.
                    if (jsonObject.has("bill")){
                        JSONObject response=jsonObject.getJSONObject("bill");
                        qrCodeContent=response.getString("bill_reference");
                        payResultUrlLink=response.getString("result_url");
                        // This makes a new Loader, dismissed by PrepareTransactionRequest like on
                        // the other paths.
                        understandQrCodeContent();
                    }else{
                        startActivity(new Intent(Pay.this,Menu.class));
                        finish();
                    }

                } catch (JSONException e) {

                }
            }
        }
    }

    /**
     * Reports the outcome to the server using paymentFromLinkRef and the 1 or 0 status, then hands
     * off to the browser.
     */
    private class UpdatePaymentLink extends AsyncTask<Integer,Void, JSONObject> {

        @Override
        protected JSONObject doInBackground(Integer... statuses) {
            int status=statuses[0];
            ServerRequest serverRequest=new ServerRequest(ServerApis.updatePaymentFromLink);
            JSONObject jsonObject = null;
            try {
                JSONObject data=new JSONObject();
                try {
                    data.put("payment_reference", paymentFromLinkRef);
                    data.put("status", status);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                jsonObject=serverRequest.post(data);
            } catch (NetworkFailed networkFailed) {

            }
            return jsonObject;
        }

        @Override
        protected void onPostExecute(JSONObject jsonObject) {
            super.onPostExecute(jsonObject);
            loader.dismiss();
            if(jsonObject==null){
                MessageDialog messageDialog=new MessageDialog(Pay.this,"Vérifiez votre connexion internet..");
                messageDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        startActivity(new Intent(Pay.this,Menu.class));
                        finish();
                    }
                });
            }else{

                try {

                    JSONObject response=jsonObject.getJSONObject("update");
                    String url;
                    // The reply's status picks the "s" value added to result_url: "success" adds
                    // s=111, anything else adds s=000, always after p=paymentFromLinkRef.
                    if(response.getString("status").equalsIgnoreCase("success")){
                        //success
                        url=response.getString("result_url")+"?p="+paymentFromLinkRef+"&s=111";
                    }else{
                        url=response.getString("result_url")+"?p="+paymentFromLinkRef+"&s=000";

                    }
                    if(!url.startsWith("http://") && !url.startsWith("https://"))
                        url = "http://" + url;
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(browserIntent);
                   // The activity ends once the browser is started, so the rest of the flow
                   // happens on the result page.
                   finish();
                } catch (JSONException e) {

                }
            }
        }
    }

    /**
     * Asks the server for the status of the stored mobile money transaction and keeps asking until
     * it succeeds or the retry limit is reached.
     */
    private class ConfirmMobileMoneyTransaction extends AsyncTask<String,Void, JSONObject> {

        @Override
        protected JSONObject doInBackground(String... strings) {
            ServerRequest serverRequest=new ServerRequest(strings[0]);
            JSONObject jsonObject = null;
            try {
                JSONObject data=new JSONObject();
                try {
                    data.put("transaction_reference_number",mobileMoneyTransactionReference);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                jsonObject=serverRequest.post(data);
            } catch (NetworkFailed networkFailed) {

            }
            return jsonObject;
        }

        @Override
        protected void onPostExecute(JSONObject jsonObject) {
            super.onPostExecute(jsonObject);
            // The loader stays up here; cancelling the message starts a new request without
            // raising confirmationRetry, so network failures never use up the poll limit.
            if(jsonObject==null){
                //retry
                MessageDialog messageDialog=new MessageDialog(Pay.this,"Vérifiez votre connexion internet..");
                messageDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {

                        ConfirmMobileMoneyTransaction confirmMobileMoneyTransaction=new ConfirmMobileMoneyTransaction();
                        confirmMobileMoneyTransaction.execute(ServerApis.confirmMobileMoneyTransaction);
                    }
                });
            }else{

                try {

                    JSONObject transaction=jsonObject.getJSONObject("transaction");
                    if(transaction.getString("status").equalsIgnoreCase("success")){
                        //success
                      if (!payingFromLink) {
                          loader.dismiss();
                          transactionResult(transaction);
                      }else{
                          //transaction success
                          //must update from link
                          loader.dismiss();
                          updatePaymentFromLink(1);
                      }
                    }else{
                        //failed or pending
                        if (confirmationRetry < 6) {
                            //keep checking the status
                            confirmationRetry++;
                            (new Handler()).postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    ConfirmMobileMoneyTransaction confirmMobileMoneyTransaction = new ConfirmMobileMoneyTransaction();
                                    confirmMobileMoneyTransaction.execute(ServerApis.confirmMobileMoneyTransaction);
                                }
                            }, 5000);
                        }else{
                            loader.dismiss();
                            transactionResult(transaction);
                        }
                    }


                } catch (JSONException e) {

                }
            }
        }
    }


    /**
     * Sends the bill reference and typed coupon; a missing bill_reference or a network failure
     * leaves the result null, which shows the connection message.
     */
    private class CheckCouponRequest extends AsyncTask<String,Void, JSONObject> {

        @Override
        protected JSONObject doInBackground(String... strings) {
            JSONObject data=new JSONObject();
            JSONObject jsonObject = null;
            try {
                ServerRequest serverRequest=new ServerRequest(strings[0]);
                data.put("bill_reference",transactionDetails.getString("bill_reference") );
                data.put("coupon",coupon );
                jsonObject=serverRequest.post(data);
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (NetworkFailed networkFailed) {
                networkFailed.printStackTrace();
            }
            return jsonObject;
        }

        @Override
        protected void onPostExecute(JSONObject jsonObject) {
            super.onPostExecute(jsonObject);
            loader.dismiss();

            if(jsonObject==null){
               loader.dismiss();
                MessageDialog messageDialog=new MessageDialog(Pay.this,"Echec connexion internet.");
            }else{

                loader.dismiss();
                try {
                    // optJSONObject returns null when "coupon" is absent or not an object, which
                    // counts as an invalid code.
                    JSONObject response=jsonObject.optJSONObject("coupon");
                    if(response==null){
                        MessageDialog messageDialog=new MessageDialog(Pay.this,"Coupon invalide.");
                    }else{
                        // The coupon text from the server replaces the typed one, so
                        // PayBillRequest sends the server's form of the code.
                        coupon=response.getString("coupon");
                        //calculating the amount to pay
                        int amount=Integer.parseInt(transactionDetails.getString("amount"));
                        int percentageReduction=Integer.parseInt(response.getString("percentage_reduction"));
                        int realAmount=amount-((amount*percentageReduction)/100);
                        String currency;
                        if(transactionDetails.getString("currency").equalsIgnoreCase("USD")){
                            currency="$";
                        }else{
                            currency="Fc";
                        }
                        billAmount.setText(realAmount+""+currency);
                        TextView useCouponText=(TextView)findViewById(R.id.useCouponText);
                        useCouponText.setText("Vous avez obtenu "+response.getString("percentage_reduction")+" de reduction.");
                        Toast toast=Toast.makeText(Pay.this,"Coupon appliqué..", Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                        // Locking the field and hiding the button stops a second coupon from being
                        // applied to this bill.
                        couponV.setEnabled(false);
                        checkCouponBtn.setVisibility(View.INVISIBLE);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }
    }

    /**
     * Posts the user reference, bill reference, the chosen method and the coupon when there is
     * one; the server's transaction status then picks the next step.
     */
    private class PayBillRequest extends AsyncTask<String,Void, JSONObject> {

        @Override
        protected JSONObject doInBackground(String... strings) {
            ServerRequest serverRequest=new ServerRequest(strings[0]);
            JSONObject jsonObject = null;
            try {
                JSONObject data=new JSONObject();
                try {
                    // The UserAccount is built from the "user_account" preferences here, while
                    // PrepareTransactionRequest builds it from the activity.
                    SharedPreferences sharedPreferences=getSharedPreferences("user_account", Context.MODE_PRIVATE);
                    data.put("user_reference_number",(new UserAccount(sharedPreferences)).getUserReferenceNumber() );
                    data.put("bill_reference",transactionDetails.getString("bill_reference") );
                    if(coupon!=null){
                        data.put("coupon",coupon );
                    }
                    data.put("payment_method",paymentMethodChoosen );
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                jsonObject=serverRequest.post(data);
            } catch (NetworkFailed networkFailed) {

            }
            return jsonObject;
        }

        @Override
        protected void onPostExecute(JSONObject jsonObject) {
            super.onPostExecute(jsonObject);
            if(jsonObject==null){
                loader.dismiss();
                MessageDialog messageDialog=new MessageDialog(Pay.this,"Vérifiez votre connexion internet..");
                messageDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {

                        startActivity(new Intent(Pay.this,Menu.class));
                        finish();
                    }
                });
            }else{

                try {
                    loader.dismiss();

                    JSONObject transaction=jsonObject.getJSONObject("transaction");

                    // A successful method-1 payment goes straight to the result; other methods
                    // still need the user's mobile money confirmation; any non-success status goes
                    // straight to the result.
                    if(transaction.getString("status").equalsIgnoreCase("success")){
                        //success
                        if (paymentMethodChoosen==1) {
                            transactionResult(transaction);
                        }else{
                            //mobile money
                            mobileMoneyTransationConfirmation(transaction);
                        }
                    }else{
                        transactionResult(transaction);
                    }


                } catch (JSONException e) {

                }
            }
        }
    }

    /**
     * Posts directTransactionData exactly as the form built it; a success or any other status both
     * lead to transactionResult.
     */
    private class MakeDirectTransaction extends AsyncTask<String,Void, JSONObject> {

        @Override
        protected JSONObject doInBackground(String... strings) {
            ServerRequest serverRequest=new ServerRequest(strings[0]);
            JSONObject jsonObject = null;
            try {
                jsonObject=serverRequest.post(directTransactionData);
            } catch (NetworkFailed networkFailed) {

            }
            return jsonObject;
        }

        @Override
        protected void onPostExecute(JSONObject jsonObject) {
            super.onPostExecute(jsonObject);
            if(jsonObject==null){
                loader.dismiss();
                MessageDialog messageDialog=new MessageDialog(Pay.this,"Vérifiez votre connexion internet..");
                messageDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        startActivity(new Intent(Pay.this,Menu.class));
                        finish();
                    }
                });
            }else{
                try {
                    loader.dismiss();
                    JSONObject transaction=jsonObject.getJSONObject("transaction");
                    if(transaction.getString("status").equalsIgnoreCase("success")){
                        //success
                        transactionResult(transaction);
                    }else{
                        //failed or pending
                        transactionResult(transaction);
                    }

                } catch (JSONException e) {

                }
            }
        }
    }
    /**
     * Posts the reference with the user's reference number and uses the reply to choose which form
     * to build.
     */
    private class PrepareTransactionRequest extends AsyncTask<String,Void, JSONObject> {

        @Override
        protected JSONObject doInBackground(String... strings) {
            ServerRequest serverRequest=new ServerRequest(strings[0]);
            JSONObject jsonObject = null;
            try {
                JSONObject data=new JSONObject();
                try {
                    data.put("reference",qrCodeContent );
                    data.put("user_reference_number",(new UserAccount(Pay.this)).getUserReferenceNumber() );
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                jsonObject=serverRequest.post(data);
            } catch (NetworkFailed networkFailed) {

            }
            return jsonObject;
        }

        @Override
        protected void onPostExecute(JSONObject jsonObject) {
            super.onPostExecute(jsonObject);
            if(jsonObject==null){
                loader.dismiss();
                MessageDialog messageDialog=new MessageDialog(Pay.this,"Vérifiez votre connexion internet..");
                messageDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        startActivity(new Intent(Pay.this,Menu.class));
                        finish();
                    }
                });
            }else{
                try {
                    JSONObject response=jsonObject.getJSONObject("response");
                    if(response.getString("status").equalsIgnoreCase("success")){
                        loader.dismiss();
                        // Whether "data" contains bill_reference decides between the bill form and
                        // the direct amount form.
                        if(response.getJSONObject("data").has("bill_reference")){
                            transactionDetails=response.getJSONObject("data");
                            prepareBillPayment();
                        }else{
                            transactionDetails=response.getJSONObject("data");
                            prepareDirectTransaction();
                        }
                    }else{
                        loader.dismiss();
                        // A non-success reply shows the server's message and leaves the empty
                        // layout; unlike network failure, no return to Menu is set up here.
                        new MessageDialog(Pay.this,response.getString("message"));
                    }
                } catch (JSONException e) {

                }
            }
        }
    }
}
