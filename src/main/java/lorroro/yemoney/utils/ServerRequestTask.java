/*
 * onPreExecute may show a progress dialog on the main thread, doInBackground builds the form body
 * and runs the HTTP exchange on a worker thread, and onPostExecute closes the dialog and calls
 * callback back on the main thread. callback and showProgress are public fields that must be set
 * before execute, since those steps read them. Any exception during the exchange yields null,
 * which selects the cached reply.
 */
package lorroro.yemoney.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Sends one request to the app's server, run as execute(AppUtils.buildRequest(path, method)):
 * the params, form-encoded, with the logged-in client's client_id and token. The reply goes to
 * callback tagged "0"; when the server can't be reached, the reply that AppUtils.saveCache kept
 * for this token goes instead, tagged "1", or else an empty reply.
 */
public class ServerRequestTask extends AsyncTask<String, Void, String> {
    /**
     * Must be set before the reply arrives, since onPostExecute calls it without a null check.
     */
    public ResponseCallback callback;
    /**
     * Read in onPreExecute, so it takes effect only when set before execute.
     */
    public boolean showProgress = true;
    private final Context context;
    private final HashMap<String, String> params;
    private final String token;
    private ProgressDialog progress;

    // The two middle parameters are passed as null by every caller.
    public ServerRequestTask(Context context, HashMap<String, String> params, Object unused1,
                             Object unused2, String token) {
        this.context = context;
        // Copied so the caller's map stays unchanged. client_id and token are added last and
        // overwrite any entries of the same name the caller passed.
        this.params = new HashMap<>(params);
        this.token = token;
        HashMap<String, String> client = AppUtils.getClientInfo(context);
        this.params.put("client_id", client.get("client_id"));
        this.params.put("token", client.get("token"));
    }

    @Override
    protected void onPreExecute() {
        if (showProgress) {
            // Kept so onPostExecute can close it; it stays null when showProgress is false.
            progress = ProgressDialog.show(context, "", "جاري التحميل...");
        }
    }

    @Override
    protected String doInBackground(String... request) {
        try {
            StringBuilder body = new StringBuilder();
            for (Map.Entry<String, String> entry : params.entrySet()) {
                if (body.length() > 0) {
                    body.append('&');
                }
                // A null value is sent as empty text. For example, username "a b" becomes
                // username=a+b, and HashMap order decides the order of the pairs.
                String value = entry.getValue() == null ? "" : entry.getValue();
                body.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(value, "UTF-8"));
            }
            HttpURLConnection connection = (HttpURLConnection) new URL(request[0]).openConnection();
            // request[0] is the URL and request[1] the method, in the order buildRequest lays them
            // out.
            connection.setRequestMethod(request[1]);
            // 15 s to connect and 30 s per read; a timeout throws and leads to the cached reply.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            int status = connection.getResponseCode();
            // A status of 400 or above reads the error stream, so the server's error body reaches
            // callback as a normal "0" reply, not the cache.
            try (InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream()) {
                ByteArrayOutputStream reply = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                // getErrorStream can return null, which leaves the reply empty.
                for (int n; in != null && (n = in.read(buffer)) > 0; ) {
                    reply.write(buffer, 0, n);
                }
                return reply.toString("UTF-8");
            }
        } catch (Exception e) {
            e.printStackTrace();
            // null is what tells onPostExecute the exchange failed.
            return null;
        }
    }

    @Override
    protected void onPostExecute(String reply) {
        // dismiss can throw once the screen's window is gone, hence the catch.
        if (progress != null && progress.isShowing()) {
            try {
                progress.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (reply != null) {
            callback.onServerResponse(reply, token, "0");
        } else {
            // For example, a failed "login" request hands on the preference cache_login, or empty
            // text when none was kept; LoginActivity's parse turns empty text into its read error.
            callback.onServerResponse(AppUtils.getPref(context, "cache_" + token), token, "1");
        }
    }
}
