/*
 * Sends form-encoded POST requests to the backend and parses each answer as a JSON object. post
 * builds the body from the map, appends the action name to the base URL string resource, writes
 * the body, rejects any status outside 200–299 and reads the whole response before parsing.
 * sendRecordCount runs post on a new thread and only logs failures, so its caller gets no result.
 */
package api;

import android.content.Context;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import jp.gartador.kurokawa.R;

/** Posts actions to the app's backend (R.string.api_base_url + action) and returns the JSON answer. */
public class CountApi {
    /**
     * Shared instance; the class has no other fields, so all callers can use this one.
     */
    public static final CountApi instance = new CountApi();

    /** Blocking: call it off the main thread. */
    public JSONObject post(Context ctx, String action, Map<String, String> params) throws IOException, JSONException {
        // Builds key=value pairs joined by '&', each side URL-encoded in UTF-8; a null value is
        // sent empty, so {a=1, b=null} gives a=1&b= in the map's iteration order.
        StringBuilder body = new StringBuilder();
        for (Map.Entry<String, String> e : params.entrySet()) {
            body.append(body.length() > 0 ? "&" : "").append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(e.getValue() == null ? "" : e.getValue(), "UTF-8"));
        }
        // The action is appended as-is to the base URL text, with no separator added between them.
        HttpURLConnection connection = (HttpURLConnection) new URL(ctx.getString(R.string.api_base_url) + action).openConnection();
        try {
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(10000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes("UTF-8"));
            }
            // getResponseCode sends the request and waits for the status; 204 passes since 204 /
            // 100 is 2, while 301 or 404 throw an IOException naming the action and the code.
            int code = connection.getResponseCode();
            if (code / 100 != 2) {
                throw new IOException(action + ": HTTP " + code);
            }
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                // Copies in 4096-byte chunks until read reports no more data; the buffer size only
                // affects chunking, not the result.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    answer.write(buffer, 0, n);
                }
            }
            // A body that is not a JSON object, such as an empty answer or an array, makes the
            // constructor throw JSONException.
            return new JSONObject(answer.toString("UTF-8"));
        } finally {
            // Runs on every path, success or exception, so the connection is released each time.
            connection.disconnect();
        }
    }

    public void sendRecordCount(Context ctx, String appId, String token, String count) {
        Map<String, String> params = new HashMap<>();
        params.put("app_id", appId);
        params.put("token", token);
        params.put("count", count);
        // post blocks, so it runs on its own thread here; any exception is logged and dropped, and
        // the count is not retried.
        new Thread(() -> {
            try {
                post(ctx, "record_count", params);
            } catch (Exception e) {
                Log.w("CountApi", "record_count failed", e);
            }
        }).start();
    }
}
