/*
 * Builds OkHttp calls to the app's API, whose base URL comes from the appAPIUrl string resource.
 * Each method first checks NetworkConnectivity and returns null when no network is available.
 * Otherwise it returns a Call that has not run yet, so the caller must execute or enqueue it.
 * getCall sends form-encoded fields or a bare GET, formSubmit sends gzip-compressed JSON, and
 * fileUpload sends multipart form data with one file part. The "TOKEN" entry in USER_PREFERENCES,
 * defaulting to "NNNOOO" when absent, decides which token is added, and every method writes its
 * extra keys into the caller's JSONObject.
 */
package com.melsalin.zala.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.util.Log;

import com.google.gson.Gson;
import com.melsalin.zala.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPOutputStream;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;


public class ZDBHelper {
    NetworkConnectivity connection;
    /**
     * Shared by all three methods, with a 10 second connect timeout and a 30 second read timeout.
     * A write timeout of 0 means OkHttp never times out writes.
     */
    OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .writeTimeout(0, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build();
    private static final String TAG = "ZDBHelper";
    /**
     * Content type given to the file part in fileUpload.
     */
    private static final MediaType MEDIA_TYPE_MARKDOWN
            = MediaType.parse("image");
    /**
     * Content type of the gzip-compressed JSON body in formSubmit.
     */
    private static final MediaType JSON
            = MediaType.parse("application/json; charset=utf-8");
    private static final String PREF_NAME = "USER_PREFERENCES";
    String returnString;
    /**
     * Reloaded from PREF_NAME in mode 0 (private) at the start of each request method.
     */
    SharedPreferences sharedPreferences;
    SharedPreferences.Editor editor;

    public String getReturnString() {
        return returnString;
    }

    public void setReturnString(String returnString) {
        this.returnString = returnString;
    }

    public Call getCall(Context mContext, String url, JSONObject jsonObject) throws JSONException, IOException {
        connection = new NetworkConnectivity(mContext);
        if (connection.isNetworkAvailable()) {
            // accept both relative paths and full URLs
            String baseUrl = mContext.getString(R.string.appAPIUrl);
            String fullUrl = baseUrl + url;
            // A url that already contains the base is used as given. Otherwise the base is
            // prefixed, so "login" becomes the base followed by "login".
            if (url.contains(baseUrl)) {
                fullUrl = url;
            }
            Request request;
            // A non-empty object always posts the token, stored or "NNNOOO", and its URL is
            // fullUrl.
            if (jsonObject.length() > 0) {
                sharedPreferences = mContext.getSharedPreferences(PREF_NAME, 0);
                // put replaces any "token" key the caller supplied.
                jsonObject.put("token", sharedPreferences.getString("TOKEN", "NNNOOO"));
                RequestBody formBody;
                FormBody.Builder builder = new FormBody.Builder();
                Iterator<String> keys = jsonObject.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    // org.json getString turns numbers and booleans into their text, so every
                    // value is sent as a plain form field.
                    builder.add(key, jsonObject.getString(key));
                }
                formBody = builder.build();
                request = new Request.Builder()
                        .url(fullUrl)
                        .post(formBody)
                        .build();
            } else {
                sharedPreferences = mContext.getSharedPreferences(PREF_NAME, 0);
                // matches takes a regex, but "NNNOOO" has no special characters, so this is an
                // exact comparison. With no stored token, an empty object yields a GET with no
                // body.
                if (sharedPreferences.getString("TOKEN", "NNNOOO").matches("NNNOOO")) {
                    request = new Request.Builder()
                            .url(fullUrl)
                            .build();
                }
                else{
                    // With a stored token, the empty object becomes a POST that carries only that
                    // token.
                    jsonObject.put("token", sharedPreferences.getString("TOKEN", "NNNOOO"));
                    RequestBody formBody;
                    FormBody.Builder builder = new FormBody.Builder();
                    Iterator<String> keys = jsonObject.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        builder.add(key, jsonObject.getString(key));
                    }
                    formBody = builder.build();
                    request = new Request.Builder()
                            .url(fullUrl)
                            .post(formBody)
                            .build();
                }
            }
            return client.newCall(request);
        } else
            return null;
    }

    public Call formSubmit(Context mContext, String url, JSONObject jsonObject) throws JSONException, IOException {

        connection = new NetworkConnectivity(mContext);
        if (connection.isNetworkAvailable()) {
            Request request;
            sharedPreferences = mContext.getSharedPreferences(PREF_NAME, 0);
            String android_id = android.provider.Settings.Secure.getString(mContext.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
            // Unlike fileUpload, this adds the token only when one is stored, so the "NNNOOO"
            // default is never sent from here.
            if (!sharedPreferences.getString("TOKEN", "NNNOOO").matches("NNNOOO")) {
                jsonObject.put("token", sharedPreferences.getString("TOKEN", "NNNOOO"));
            }
            // put with a null ANDROID_ID removes the key instead. Only then can an empty caller
            // object reach the GET branch below.
            jsonObject.put("udid", android_id);
            Gson gson = new Gson();
            // accept both relative paths and full URLs
            String baseUrl = mContext.getString(R.string.appAPIUrl);
            String fullUrl = baseUrl + url;
            // This gives the same outcome as getCall's check, written the other way round: url
            // itself is replaced with the prefixed form unless it already holds the base.
            if (!url.contains(baseUrl)) {
                url = fullUrl;
            }
            if (jsonObject.length() > 0) {
                // The JSON text is UTF-8 encoded and then gzip-compressed, and the
                // Content-Encoding header below tells the server to inflate it.
                byte[] data = jsonObject.toString().getBytes("UTF-8");
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                Log.d(TAG, bos.size() + "");
                OutputStream out = new GZIPOutputStream(bos);
                out.write(data);
                // Closing finishes the gzip stream and writes its trailer; reading bos before this
                // would give a truncated body.
                out.close();
                RequestBody formBody;
                formBody = RequestBody.create(JSON
                        , bos.toByteArray());
                Log.d(TAG, data.length + " Data Length");
                request = new Request.Builder()
                        .url(url)
                        .post(formBody)
                        .header("Content-Encoding","gzip")
                        .build();
            } else {
                request = new Request.Builder()
                        .url(url)
                        .build();
            }
            return client.newCall(request);
        } else
            return null;
    }

    public Call fileUpload(Context mContext, String url, JSONObject jsonObject, File file) throws JSONException, IOException {

        connection = new NetworkConnectivity(mContext);
        if (connection.isNetworkAvailable()) {
            sharedPreferences = mContext.getSharedPreferences(PREF_NAME, 0);
            String android_id = android.provider.Settings.Secure.getString(mContext.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
            jsonObject.put("udid", android_id);
            // The token is always sent here, as "NNNOOO" when none is stored.
            jsonObject.put("token", sharedPreferences.getString("TOKEN", "NNNOOO"));
            RequestBody reqFile;
            MultipartBody.Builder builder = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM);
            Iterator<String> keys = jsonObject.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // Each field becomes a text part, and the file follows as a part named "file" that
                // carries its own file name.
                builder.addFormDataPart(key, jsonObject.getString(key));
            }
            reqFile = RequestBody.create(MEDIA_TYPE_MARKDOWN, file);
            builder.addFormDataPart("file", file.getName(), reqFile);
            RequestBody formBody;
            formBody = builder.build();
            Request request = new Request.Builder()
                    .url(mContext.getString(R.string.appAPIUrl) + url)
                    .post(formBody)
                    .build();
            return client.newCall(request);
        } else
            return null;
    }
}
