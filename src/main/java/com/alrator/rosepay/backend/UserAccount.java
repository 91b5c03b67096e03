/*
 * Keeps the user's local account state in the "user_account" SharedPreferences: credentials,
 * reference number, account id, linked mobile money, bill references awaiting payment and bills
 * already viewed. Lists are stored as strings that Gson writes from org.json objects and reads
 * back, so every reader and writer of a key must go through Gson. Writes use apply, so they show
 * in memory at once and reach disk later. The inner Card class reads card data from separate
 * preferences. LogAppVersionRequest shares the data field with logAppVersion to post the app
 * version at most once a day.
 */
package com.alrator.rosepay.backend;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.google.gson.Gson;
import com.alrator.rosepay.PendingBillObject;

import java.util.ArrayList;

import org.joda.time.LocalDate;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserAccount {
    private final SharedPreferences account;
    /**
     * Set only by the Context constructor; with the SharedPreferences constructor it stays null.
     */
    public Context context = null;
    /**
     * Request body that logAppVersion builds and LogAppVersionRequest reads on its worker thread;
     * a second call before the first finishes replaces it.
     */
    private JSONObject data;

    public UserAccount(Context context) {
        account = context.getSharedPreferences("user_account", Context.MODE_PRIVATE);
        this.context = context;
    }

    public UserAccount(SharedPreferences account) {
        this.account = account;
    }

    public boolean logAppVersion() {
        // Joda's LocalDate prints as yyyy-MM-dd in the default time zone, so the same-day check
        // compares calendar days.
        String date = new LocalDate().toString();

        // The version is logged at most once a day
        if (account.contains("app_version_log_date") && account.getString("app_version_log_date", null).equalsIgnoreCase(date)) {
            return false;
        }

        data = new JSONObject();

        try {
            data.put("user_reference_number", getUserReferenceNumber());
            data.put("app_version_code", 6);
            // The date is stored only once the request returns a reply, so after a failed post the
            // next call tries again; true here means a request was started, not that it succeeded.
            new LogAppVersionRequest().execute(ServerApis.logAppVersion);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return true;
    }

    /**
     * Appends billReference to the stored list unless a case-insensitive match is already there.
     * Example: with ["B1"] stored, "b1" returns false and changes nothing, while "B2" stores
     * ["B1","B2"] and returns true.
     */
    public boolean saveBillToPay(@NonNull String billReference) {
        JSONArray array;
        if (!account.contains("bills_to_pay")) {
            array = new JSONArray();
        } else {
            Gson gson = new Gson();
            array = gson.fromJson(account.getString("bills_to_pay", null), JSONArray.class);
        }

        for (int i = 0; i < array.length(); i++) {
            try {
                String ref = array.get(i).toString();
                if (ref.equalsIgnoreCase(billReference)) {
                    return false;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        array.put(billReference);

        SharedPreferences.Editor editor = getEditor();
        Gson gson = new Gson();
        editor.putString("bills_to_pay", gson.toJson(array));
        editor.apply();
        return true;
    }

    /**
     * Same load, check and append cycle as saveBillToPay, over the "bills_to_pay_object" key
     * holding PendingBillObject entries.
     */
    public boolean saveBillToPayObject(@NonNull PendingBillObject pendingBillObject) {
        JSONArray array;
        if (!account.contains("bills_to_pay_object")) {
            array = new JSONArray();
        } else {
            Gson gson = new Gson();
            array = gson.fromJson(account.getString("bills_to_pay_object", null), JSONArray.class);
        }

        for (int i = 0; i < array.length(); i++) {
            try {
                String ref = array.getJSONObject(i).toString();
                if (ref.equalsIgnoreCase(pendingBillObject.billReference)) {
                    return false;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        array.put(pendingBillObject);

        SharedPreferences.Editor editor = getEditor();
        Gson gson = new Gson();
        editor.putString("bills_to_pay_object", gson.toJson(array));
        editor.apply();
        return true;
    }

    /**
     * Returns an empty array when nothing has been saved yet.
     */
    public JSONArray getBillsToPay() {
        if (account.contains("bills_to_pay")) {
            Gson gson = new Gson();
            JSONArray array = gson.fromJson(account.getString("bills_to_pay", null), JSONArray.class);
            return array;
        }
        return new JSONArray();
    }

    public JSONArray getBillsToPayObject() {
        if (account.contains("bills_to_pay_object")) {
            Gson gson = new Gson();
            JSONArray array = gson.fromJson(account.getString("bills_to_pay_object", null), JSONArray.class);
            return array;
        }
        return new JSONArray();
    }

    /**
     * Each call opens a new editor, so edits from separate calls are committed separately.
     */
    @NonNull
    private SharedPreferences.Editor getEditor() {
        return account.edit();
    }

    public void savePassowrd(@NonNull String password) {
        SharedPreferences.Editor editor = account.edit();
        editor.putString("password", password);
        editor.apply();
    }

    public void saveUserAccountId(int accountId) {
        SharedPreferences.Editor editor = account.edit();
        editor.putInt("user_account_id", accountId);
        editor.apply();
    }

    public void saveUserReferenceNumber(@NonNull String userReferenceNumber) {
        SharedPreferences.Editor editor = account.edit();
        editor.putString("user_reference_number", userReferenceNumber);
        editor.apply();
    }

    @Nullable
    public String getPassword() {
        return account.getString("password", null);
    }

    @Nullable
    public String getUserReferenceNumber() {
        return account.getString("user_reference_number", null);
    }

    /**
     * Returns 0 when no id has been saved.
     */
    public int getUserAccountId() {
        return account.getInt("user_account_id", 0);
    }

    public void saveMobileMoneyNumber(@NonNull String mobileMoneyNumber) {
        SharedPreferences.Editor editor = account.edit();
        editor.putString("mobile_money_number", mobileMoneyNumber);
        editor.apply();
    }

    public void saveMobileMoneyType(@NonNull String mobileMoneyType) {
        SharedPreferences.Editor editor = account.edit();
        editor.putString("mobile_money_type", mobileMoneyType);
        editor.apply();
    }

    @Nullable
    public String getMobileMoneyNumber() {
        return account.getString("mobile_money_number", null);
    }

    @Nullable
    public String getMobileMoneyType() {
        return account.getString("mobile_money_type", null);
    }

    /**
     * True once a number is saved, whatever the stored type.
     */
    public boolean hasLinkedMobileMoney() {
        if (account.contains("mobile_money_number")) return true;
        else return false;
    }

    /**
     * Checks the given preferences, not this account's, for a saved "user_card" entry.
     */
    public boolean hasLinkedCard(@NonNull SharedPreferences p) {
        Card card = new Card(p);
        return card.hasLinkedCard();
    }

    /**
     * Records billReference in the viewed list, stored under "pending_bills_viewed" as a JSON
     * object that wraps the list. Returns false when the reference is already there
     * (case-insensitive) and true when it is added.
     */
    public boolean markPendingBillAsViewed(String billReference) {
        JSONObject pendingBillsViewedObject;
        ArrayList<String> pendingBillsViewed;

        if (this.account.contains("pending_bills_viewed")) {
            Gson gson = new Gson();
            String json;
            json = this.account.getString("pending_bills_viewed", null);
            pendingBillsViewedObject = gson.fromJson(json, JSONObject.class);
            pendingBillsViewed = null;
            try {
                pendingBillsViewed = (ArrayList<String>) pendingBillsViewedObject.get("pending_bills_viewed");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            pendingBillsViewedObject = new JSONObject();
            pendingBillsViewed = new ArrayList<>();
        }

        Log.i("PENDING_BILL_SIZE", "" + pendingBillsViewed.size());

        Log.i("BILL", billReference);

        Log.i("BILL_STATUS", pendingBillsViewed.contains(billReference) ? "viewed" : "to be viewed");

        boolean processed = false;

        String viewedBillsLog = "";
        // The scan stops at the first match, so the logged list holds only the entries before it.
        for (int i = 0; i < pendingBillsViewed.size(); i++) {
            if (billReference.equalsIgnoreCase(pendingBillsViewed.get(i))) {
                processed = true;
                break;
            }

            viewedBillsLog += pendingBillsViewed.get(i) + " ## ";
        }

        Log.i("BILLS", viewedBillsLog);

        if (!processed) {
            pendingBillsViewed.add(billReference);
            Log.i("STATUS", "ADDED: " + billReference);
            try {
                pendingBillsViewedObject.put("pending_bills_viewed", pendingBillsViewed);
                SharedPreferences.Editor editor = this.account.edit();
                Gson gson = new Gson();
                editor.putString("pending_bills_viewed", gson.toJson(pendingBillsViewedObject));
                editor.apply();
                return true;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            Log.i("STATUS", "NOT ADDED");
            return false;
        }

        return true;
    }

    /**
     * Returns an empty list when nothing has been viewed yet.
     */
    public ArrayList<String> getAllPendingBillsViewed() {
        if (!this.account.contains("pending_bills_viewed")) {
            return new ArrayList<>();
        }

        Gson gson = new Gson();
        String json;
        json = this.account.getString("pending_bills_viewed", null);
        JSONObject pendingBillsViewedObject = gson.fromJson(json, JSONObject.class);
        ArrayList<String> pendingBillsViewed = null;
        try {
            pendingBillsViewed = (ArrayList<String>) pendingBillsViewedObject.get("pending_bills_viewed");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return pendingBillsViewed;
    }

    /**
     * Card data lives in its own preferences, apart from the account's keys.
     */
    public class Card {
        private SharedPreferences card;

        public Card(@NonNull SharedPreferences card) {
            this.card = card;
        }

        /**
         * Reads the outer context, so this constructor works only when the outer object was built
         * from a Context.
         */
        public Card() {
            this.card = context.getSharedPreferences("card", Context.MODE_PRIVATE);
        }

        /**
         * Does nothing when the outer object has no context, even though this.card is already
         * usable.
         */
        public void saveCard(@NonNull JSONObject card) {
            if (context != null) {
                Gson gson = new Gson();
                this.card.edit().putString("user_card", gson.toJson(card)).apply();
            }
        }

        @Nullable
        public JSONObject getSavedCard() {
            if (context != null && hasLinkedCard()) {
                Gson gson = new Gson();
                String cardJson = this.card.getString("user_card", null);
                return gson.fromJson(cardJson, JSONObject.class);
            }

            return null;
        }

        /**
         * Writes card_number, which hasLinkedCard ignores; only user_card marks a linked card.
         */
        public void saveCardNumber(@NonNull String cardNumber) {
            SharedPreferences.Editor editor = card.edit();
            editor.putString("card_number", cardNumber);
            editor.apply();
        }

        public boolean hasLinkedCard() {
            if (card.contains("user_card")) return true;
            else return false;
        }
    }

    /**
     * Posts the shared data body off the main thread. onPostExecute marks today as logged only for
     * a non-null reply, that is a 2xx status with a JSON body.
     */
    private class LogAppVersionRequest extends AsyncTask<String, Void, JSONObject> {

        protected JSONObject doInBackground(String... url) {
            ServerRequest request = new ServerRequest(url[0]);
            try {
                return request.post(data);
            } catch (NetworkFailed networkFailed) {
                networkFailed.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(JSONObject jsonObject) {
            super.onPostExecute(jsonObject);

            if (jsonObject != null) {
                String date = new LocalDate().toString();
                SharedPreferences.Editor editor = account.edit();
                editor.putString("app_version_log_date", date);
                editor.apply();
            }
        }
    }
}
