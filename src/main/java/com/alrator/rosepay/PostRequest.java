package com.alrator.rosepay;

import android.content.Context;
import android.os.AsyncTask;

import com.alrator.rosepay.backend.NetworkFailed;
import com.alrator.rosepay.backend.ServerRequest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Posts one body in the background behind a Loader, the way Register posts its form: a null reply
 * asks to check the connection, an "error" reply is shown, a "response" whose status is not success
 * shows its message, and a successful response goes to onSuccess.
 */
abstract class PostRequest extends AsyncTask<String, Void, JSONObject> {
    private final Context context;
    private final JSONObject data;
    private final Loader loader;

    PostRequest(Context context, JSONObject data) {
        this.context = context;
        this.data = data;
        loader = new Loader(context);
    }

    abstract void onSuccess(JSONObject response) throws JSONException;

    @Override
    protected JSONObject doInBackground(String... url) {
        try {
            return new ServerRequest(url[0]).post(data);
        } catch (NetworkFailed e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(JSONObject jsonObject) {
        super.onPostExecute(jsonObject);
        loader.dismiss();
        try {
            if (jsonObject == null) {
                new MessageDialog(context, "Vérifiez votre connexion internet..");
            } else if (jsonObject.has("error")) {
                new MessageDialog(context, jsonObject.getString("error"));
            } else {
                JSONObject response = jsonObject.getJSONObject("response");
                if (response.getString("status").equalsIgnoreCase("success"))
                    onSuccess(response);
                else
                    new MessageDialog(context, response.optString("message", "Veuillez réessayer plus tard..."));
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
    }
}
