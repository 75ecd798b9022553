/*
 * Fetches the constructor's URL with a plain GET on AsyncTask's background thread and keeps the
 * status, body and any exception in fields. onPostExecute then hands these fields to the listener
 * on the main thread. A cancelled task reports only onCancelled.
 */
package jp.obnotia.vamp.util;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * A GET off the main thread, answered on it.
 */
public class HttpRequest extends AsyncTask<String, Void, Void> {

    public interface Listener {
        void onSuccess(int responseCode, String responseBody);

        void onError(Exception e, int responseCode, String responseBody);

        void onCancelled();
    }

    private final String url;
    private final Listener listener;
    /**
     * Stays -1 when the request fails before a status is read, so onError can get -1 with a null
     * body.
     */
    private int responseCode = -1;
    private String responseBody;
    private Exception exception;

    public HttpRequest(String url, Listener listener) {
        this.url = url;
        this.listener = listener;
    }

    @Override
    protected Void doInBackground(String... params) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            // Connecting and reading are each bounded at 10 seconds; a timeout lands in onError.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            responseCode = connection.getResponseCode();
            // Codes of 400 and up carry their body on the error stream, since getInputStream
            // throws for them.
            InputStream in = responseCode < 400 ? connection.getInputStream() : connection.getErrorStream();
            // getErrorStream may be null when no body was sent, and the body is then empty.
            responseBody = in == null ? "" : read(in);
        } catch (Exception e) {
            exception = e;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return null;
    }

    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    @Override
    protected void onPostExecute(Void result) {
        // An exception wins even after a status was read: a 200 whose body read fails goes to
        // onError with 200 and a null body.
        if (exception != null) {
            listener.onError(exception, responseCode, responseBody);
        } else {
            listener.onSuccess(responseCode, responseBody);
        }
    }

    @Override
    protected void onCancelled() {
        listener.onCancelled();
    }
}
