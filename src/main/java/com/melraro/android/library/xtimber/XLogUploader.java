/*
 * Uploads the current day's xlog file as a multipart/form-data POST to a fixed endpoint and
 * returns the response body as one string. The local file name is XLogTree.XLOG_NAME_PREFIX plus
 * the yyyyMMdd date. The directory defaults to the same external-then-internal choice XLogTree
 * makes. Streams and the connection are closed in finally, and any IOException reaches the caller.
 */
package com.melraro.android.library.xtimber;

import android.content.Context;

import com.tencent.mars.xlog.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;

public class XLogUploader {

    static final String UPLOAD_XLOG_URL = "http://logs.example:3000/api/android_xlog";

    public static String uploadTodyLog(Context context, String filename_prefix) throws IOException {
        return uploadTodyLog(context, filename_prefix, null);
    }

    public static String uploadTodyLog(Context context, String filename_prefix, String logPath) throws IOException {
        String timestamp = new SimpleDateFormat("yyyyMMdd").format(new Date());

        // The date uses the device's default time zone; e.g. prefix "1.2" gives
        // "1.2_<yyyyMMdd>.xlog".
        String filename = XLogTree.XLOG_NAME_PREFIX + "_" + timestamp + ".xlog";

        FileInputStream f = null;
        DataOutputStream ds = null;
        InputStream is = null;
        HttpURLConnection conn = null;

        try {

            if (logPath == null) {
                File extDir = context.getExternalFilesDir(null);
                if (extDir == null) {
                    extDir = context.getFilesDir();
                }
                // When both directories are null, it logs and throws before any file or network
                // work.
                if (extDir == null) {
                    Log.e("XTimber", "log file not found.upload failed.");
                    throw new FileNotFoundException("context.getExternalFilesDir return null");
                }
                logPath = extDir.getPath() + "/xlog/";
            }

            // Throws FileNotFoundException here if today's file is absent, before any connection
            // is opened.
            f = new FileInputStream(new File(logPath, filename));

            String end = "\r\n";
            String twoHyphens = "--";
            String boundary = "*****";

            // The server-side name puts the caller's prefix in front:
            // <filename_prefix>_<XLOG_NAME_PREFIX>_<yyyyMMdd>.xlog.
            URL url = new URL(UPLOAD_XLOG_URL + "?filename=" + filename_prefix + "_" + XLogTree.XLOG_NAME_PREFIX + "_" + timestamp + ".xlog");

            conn = (HttpURLConnection) url.openConnection();
            conn.setUseCaches(false);
            conn.setDoOutput(true);

            conn.setRequestProperty("Connection", "Keep-Alive");
            conn.setRequestProperty("Cache-Control", "no-cache");
            conn.setRequestProperty("Content-Type", "multipart/form-data;" + "boundary=" + boundary);

            ds = new DataOutputStream(conn.getOutputStream());
            // The body is a --boundary line, the part header, a blank line, the raw file bytes,
            // CRLF, then --boundary-- to close; the boundary must match the Content-Type header.
            ds.writeBytes(twoHyphens + boundary + end);
            ds.writeBytes("Content-Disposition: form-data; " + "name=\"xlog\";filename=\"" + filename + "\"" + end);
            ds.writeBytes(end);
            int bufferSize = 10 * 1024;
            byte[] buffer = new byte[bufferSize];
            int length;
            // read returns -1 only at end of file, which ends the loop; a zero-length read writes
            // nothing and loops again.
            while (true) {
                length = f.read(buffer);
                if (length > 0) {
                    ds.write(buffer, 0, length);
                }
                if (length < 0)
                    break;
            }
            ds.writeBytes(end);
            ds.writeBytes(twoHyphens + boundary + twoHyphens + end);

            ds.flush();
            // getInputStream below completes the request and throws IOException for error status
            // codes.
            StringBuilder b = new StringBuilder();
            is = new BufferedInputStream(conn.getInputStream());
            BufferedReader br = new BufferedReader(new InputStreamReader(is));
            String line;
            while ((line = br.readLine()) != null) {
                // Lines are joined without separators.
                b.append(line);
            }
            br.close();
            conn.disconnect();

            return b.toString();
        } finally {
            // Each close has its own try, so a failure closing one stream still lets the others
            // close.
            try {
                if (f != null) {
                    f.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                if (is != null) {
                    is.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            try {
                if (ds != null) {
                    ds.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
