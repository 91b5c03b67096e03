/*
 * Sends requests to one endpoint address fixed at construction. post sends a JSON body with
 * OkHttp, blocks until the answer arrives and returns the parsed reply. get uses HttpURLConnection
 * and keeps the parsed reply in a field that getServerResponse returns afterwards. Both block, so
 * the AsyncTasks in BackgroundService and UserAccount call post off the main thread.
 */
package com.alrator.rosepay.backend;

import android.support.annotation.NonNull;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.nio.charset.Charset;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class ServerRequest {
    private HttpURLConnection connection;
    private String url;
    /**
     * Filled only by a successful get; after any failure it stays null or keeps an earlier value.
     */
    private JSONObject response;

    public ServerRequest(String url) {
        // The rosepay.server setting (for example http://127.0.0.1:8080) takes the place of the
        // address's scheme and host; its path stays.
        String server = System.getProperty("rosepay.server");
        // Only a leading http or https scheme with its host is cut, so a path such as
        // "/bills/pending" survives; an address without that prefix is appended whole.
        this.url = server == null ? url : server + url.replaceFirst("^https?://[^/]+", "");
    }

    public void get() {
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("GET");
            connection.connect();
            int respCode = connection.getResponseCode();
            // Only status 200 counts as success here, narrower than post's 2xx check.
            if (respCode == HttpURLConnection.HTTP_OK) {
                InputStream in = connection.getInputStream();
                InputStreamReader responseBodyReader = new InputStreamReader(in, Charset.forName("UTF-8"));
                BufferedReader bufferedReader = new BufferedReader(responseBodyReader);
                String line = bufferedReader.readLine();
                String respBody = "";
                while (line != null) {
                    // Lines are joined without separators, which keeps JSON intact because line
                    // breaks in JSON are only whitespace.
                    respBody += line;
                    line = bufferedReader.readLine();
                }
                bufferedReader.close();
                connection.disconnect();
                this.response = new JSONObject(respBody);
            } else {
                throw new NetworkFailed();
            }

        } catch (ProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (NetworkFailed n) {
            Log.e("Internet", "Network failed..");
        }
    }

    public JSONObject post(@NonNull JSONObject jsonObject) throws NetworkFailed {
        try {
            // Adds the key to the caller's own object, so sending the same object again sends it
            // already filled.
            jsonObject.put("api_key_access", "YOUR_API_KEY");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        MediaType JSON = MediaType.parse("application/json");
        OkHttpClient client = new OkHttpClient();
        RequestBody body = RequestBody.create(JSON, jsonObject.toString());
        Request request = new Request.Builder().url(url).post(body).build();

        try {
            Response response = client.newCall(request).execute();
            String bodyRes;
            if (response.isSuccessful()) {
                bodyRes = response.body().string();
                Log.d("###RES", bodyRes);
                return new JSONObject(bodyRes);
            } else {
                response.close();
                // Three outcomes: parsed JSON for a 2xx status, NetworkFailed for any other
                // status, and null for an I/O error or a body that is not a JSON object.
                throw new NetworkFailed("Request not successful");
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }

    public JSONObject getServerResponse() {
        return this.response;
    }
}
