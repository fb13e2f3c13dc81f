/*
 * Gets a stream server's status page and turns it into a ShoutcastInfo. doInBackground builds the
 * page URL from the stream URL, asks for it with browser headers and timeouts, strips the tags and
 * splits the one line into seven fields. It stores the stream URL and an error code in fields, and
 * onPostExecute reads them to report to the DownloadListener2. Every path that returns null sets
 * errorCode first, so a null result always comes with a code.
 */
package com.garnonia.mccaradabrazil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a live stream's status from the SHOUTcast v1 status page "/7.html" on the stream's
 * server. The page holds one line "current,status,peak,max,unique,bitrate,song title" in HTML
 * tags; the server serves it only to browsers, so the request says it is one.
 */
public class HtmlFetchTask extends TrackInfoTask<String, ShoutcastInfo> {

    /** Receives the status on the main thread. */
    public interface DownloadListener2 {
        /** The stream's status, or null after onError when it could not be had. */
        void onResult(ShoutcastInfo info);

        /**
         * The status page of the stream at url could not be had: code -1 when the server could
         * not be reached or read, -3 when the page is no status page, else the HTTP status.
         */
        default void onError(String url, int code) {
        }
    }

    private static final String USER_AGENT = "Mozilla/5.0 (Linux; Android) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0 Mobile Safari/537.36";
    /**
     * Used for both the connect timeout and the read timeout, so a silent server can hold the task
     * for about 15 s in each phase.
     */
    private static final int TIMEOUT_MILLIS = 15000;

    private final DownloadListener2 listener;
    /**
     * Set in doInBackground so that onPostExecute can name the failed URL in onError.
     */
    private String url;
    /**
     * 0 until a failure path sets it; only read when the result is null.
     */
    private int errorCode;

    public HtmlFetchTask(DownloadListener2 listener) {
        this.listener = listener;
    }

    @Override
    protected ShoutcastInfo doInBackground(String... urls) {
        url = urls[0];
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(new URL(url), "/7.html").openConnection();
            try {
                connection.setRequestProperty("User-Agent", USER_AGENT);
                connection.setConnectTimeout(TIMEOUT_MILLIS);
                connection.setReadTimeout(TIMEOUT_MILLIS);
                // getResponseCode sends the request, so the request properties above must be set
                // before it.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    errorCode = connection.getResponseCode();
                    return null;
                }
                // The split limit of 7 keeps commas in the song title inside the last field. For
                // example "<body>3,1,10,50,2,128,A, B</body>" gives 3, 1, 10, 50, 2, 128 and "A,
                // B".
                String[] fields = read(connection.getInputStream()).replaceAll("<[^>]*>", "").trim().split(",", 7);
                if (fields.length < 7) {
                    errorCode = -3;
                    return null;
                }
                // A field that is not an integer throws NumberFormatException in number, which the
                // outer catch reports as -3, the same as a short line.
                return new ShoutcastInfo(number(fields[0]), number(fields[1]), number(fields[2]), number(fields[3]),
                        number(fields[4]), number(fields[5]), fields[6]);
            } finally {
                // Runs on the early returns and on exceptions too, so every path frees the
                // connection.
                connection.disconnect();
            }
        } catch (NumberFormatException notStatus) {
            errorCode = -3;
        } catch (IOException unreachable) {
            errorCode = -1;
        }
        return null;
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info) {
        // The listener gets onError first and then onResult(null), so it can show the error before
        // it handles the missing status.
        if (info == null) {
            listener.onError(url, errorCode);
        }
        listener.onResult(info);
    }

    private static int number(String field) {
        // Trims each field, so spaces around the commas, as in "3, 1", still parse.
        return Integer.parseInt(field.trim());
    }

    /**
     * Reads the whole body into memory and decodes it as UTF-8; the stream is closed whether the
     * read succeeds or fails.
     */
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
}
