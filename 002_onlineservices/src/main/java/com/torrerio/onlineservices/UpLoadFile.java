/*
 * Uploads one local file to the data item that GetUpLoadID created, and holds the connect and read
 * helpers that DownLoadFile, GetDownLoadID and GetUpLoadID share. run POSTs the raw bytes to
 * OnlineServiceApi.myContentData plus the id and "/upload.json". It streams them in 8 KB chunks
 * under a fixed length, so HttpURLConnection does not buffer the whole body, and reports through
 * an optional UpLoadListener. It is a Runnable that a caller hands to a thread; run itself starts
 * none.
 */
package com.torrerio.onlineservices;

import com.torrerio.utils.OnlineServiceApi;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sends a file's bytes to the content server for the data item that GetUpLoadID made.
 */
public class UpLoadFile implements Runnable {

    /**
     * 上传的进度与结果
     */
    public interface UpLoadListener {
        /**
         * @param progress 已上传的百分比
         */
        void upLoadProgress(int progress);

        void upLoadSuccess();

        void upLoadFailed(String error);
    }

    private String filePath;
    private String dataName;
    private String upLoadID;
    private String cookie;
    private UpLoadListener listener;

    /**
     * With no listener, progress and the result are dropped silently.
     */
    public UpLoadFile(String filePath, String dataName, String upLoadID, String cookie) {
        this(filePath, dataName, upLoadID, cookie, null);
    }

    public UpLoadFile(String filePath, String dataName, String upLoadID, String cookie, UpLoadListener listener) {
        this.filePath = filePath;
        this.dataName = dataName;
        this.upLoadID = upLoadID;
        this.cookie = cookie;
        this.listener = listener;
    }

    @Override
    public void run() {
        // A null id means GetUpLoadID failed, and the message carries dataName so the failing item
        // can be told apart.
        if (upLoadID == null) {
            failed("获取上传id失败: " + dataName);
            return;
        }
        try {
            File file = new File(filePath);
            long total = file.length();
            HttpURLConnection conn = connect(OnlineServiceApi.myContentData + upLoadID + "/upload.json", "POST", cookie);
            conn.setRequestProperty("Content-Type", "application/octet-stream");
            // The Content-Length is fixed to file.length(), taken once before the file is opened.
            // Writing a different number of bytes makes HttpURLConnection throw, and that
            // exception ends in upLoadFailed.
            conn.setFixedLengthStreamingMode(total);
            InputStream in = new FileInputStream(file);
            OutputStream out = conn.getOutputStream();
            byte[] buffer = new byte[8192];
            long sent = 0;
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
                sent += n;
                if (listener != null)
                    listener.upLoadProgress((int) (sent * 100 / total));
            }
            in.close();
            out.close();
            // The code is read only after the body stream is closed, which completes the request.
            int code = conn.getResponseCode();
            if (code == HttpURLConnection.HTTP_OK) {
                if (listener != null)
                    listener.upLoadSuccess();
            } else {
                failed(code + " " + read(conn.getErrorStream()));
            }
            conn.disconnect();
        } catch (IOException e) {
            e.printStackTrace();
            failed(e.toString());
        }
    }

    private void failed(String error) {
        if (listener != null)
            listener.upLoadFailed(error);
    }

    /**
     * Sets the method, the cookie and 50 s connect and read timeouts, and turns on output only for
     * POST, since HttpURLConnection turns a GET with output on into a POST.
     */
    static HttpURLConnection connect(String url, String method, String cookie) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setRequestMethod(method);
        conn.setDoOutput("POST".equals(method));
        conn.setRequestProperty("Cookie", cookie);
        conn.setConnectTimeout(50000);
        conn.setReadTimeout(50000);
        return conn;
    }

    /**
     * Reads the whole stream as UTF-8 text and closes it. A null stream, which getErrorStream can
     * return, gives an empty string.
     */
    static String read(InputStream in) throws IOException {
        if (in == null)
            return "";
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1)
            out.write(buffer, 0, n);
        in.close();
        return out.toString("UTF-8");
    }
}
