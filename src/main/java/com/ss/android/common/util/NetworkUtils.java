/*
 * HTTP helpers built on HttpURLConnection. open sets the shared timeouts, readBody turns a 200
 * answer into bytes within a size cap and always disconnects, and the GET, POST and image methods
 * chain those two, with UTF-8 text conversion where needed. downloadFile streams to a temporary
 * file instead, reporting percentages through an IDownloadPublisher, and renames the file only
 * once the whole body has arrived within the limit.
 */
package com.ss.android.common.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import org.apache.http.NameValuePair;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

public class NetworkUtils {
    /**
     * Milliseconds, used for both the connect and the read timeout.
     */
    static final int TIMEOUT = 15000;

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service or no active network both count as no network.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Creating the connection does not contact the server; that happens at the first call that
     * needs the answer.
     */
    protected static HttpURLConnection open(String url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(TIMEOUT);
        conn.setReadTimeout(TIMEOUT);
        return conn;
    }

    /**
     * The body of a successful answer, at most maxLength bytes (more is an IOException).
     */
    protected static byte[] readBody(HttpURLConnection conn, int maxLength) throws IOException {
        try {
            // Any status other than 200 gives null rather than an exception, and the finally block
            // still disconnects.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
                return null;
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
                // The check runs after each chunk is written, so with maxLength 100 a first
                // 4096-byte chunk already throws.
                if (out.size() > maxLength)
                    throw new IOException("response too large: " + conn.getURL());
            }
            in.close();
            return out.toByteArray();
        } finally {
            // Disconnect runs on every path, including the null result and the size exception.
            conn.disconnect();
        }
    }

    static String toText(byte[] data) throws IOException {
        // Null stays null, so a failed request reaches text callers as null.
        return data == null ? null : new String(data, "UTF-8");
    }

    public static String executeGet(int maxLength, String url) throws IOException {
        return toText(readBody(open(url), maxLength));
    }

    /**
     * Form-encoded (UTF-8) POST; a null value is sent empty.
     */
    public static String executePost(int maxLength, String url, List<? extends NameValuePair> params)
            throws IOException {
        StringBuilder sb = new StringBuilder();
        for (NameValuePair p : params) {
            // Pairs are joined with '&' and keep their list order; for a pair named b with a null
            // value the body gets "b=" with nothing after it.
            if (sb.length() > 0)
                sb.append('&');
            sb.append(Uri.encode(p.getName())).append('=');
            if (p.getValue() != null)
                sb.append(Uri.encode(p.getValue()));
        }
        HttpURLConnection conn = open(url);
        conn.setDoOutput(true);
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
        OutputStream out = conn.getOutputStream();
        out.write(sb.toString().getBytes("UTF-8"));
        // The body must be written and closed before readBody asks for the response code.
        out.close();
        return toText(readBody(conn, maxLength));
    }

    public static byte[] downLoadImage(String url) throws IOException {
        // No size cap, so the whole body is held in memory.
        return readBody(open(url), Integer.MAX_VALUE);
    }

    /**
     * Streams url into dir/fileName through a temporary file, publishing the percentage done with
     * fileName. False, with nothing left behind, on an error answer or past maxSize bytes.
     */
    public static boolean downloadFile(int maxSize, String url, String dir, String fileName,
            IDownloadPublisher<String> publisher) throws IOException {
        HttpURLConnection conn = open(url);
        // The temporary name sits beside the target, so the rename at the end stays within one
        // directory.
        File tmp = new File(dir, fileName + ".tmp");
        boolean done = false;
        try {
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
                return false;
            // The length is -1 when the server does not send one, which passes the check below and
            // turns off percentages.
            long total = conn.getContentLengthLong();
            if (total > maxSize)
                return false;
            new File(dir).mkdirs();
            InputStream in = conn.getInputStream();
            OutputStream out = new FileOutputStream(tmp);
            try {
                byte[] buf = new byte[8192];
                long count = 0;
                int n;
                while ((n = in.read(buf)) > 0) {
                    count += n;
                    // This second check catches bodies whose declared length is missing or smaller
                    // than what arrives; returning here leaves done false, so the temporary file
                    // is deleted.
                    if (count > maxSize)
                        return false;
                    out.write(buf, 0, n);
                    if (publisher != null && total > 0)
                        publisher.publishProgress((int) (count * 100 / total), fileName);
                }
            } finally {
                out.close();
                in.close();
            }
            // The final name appears only after a successful rename; a failed rename gives false,
            // and the temporary file is removed.
            done = tmp.renameTo(new File(dir, fileName));
            if (done && publisher != null)
                publisher.publishProgress(100, fileName);
            return done;
        } finally {
            // Runs on every exit, including exceptions, so a partial temporary file never stays
            // behind.
            if (!done)
                tmp.delete();
            conn.disconnect();
        }
    }
}
