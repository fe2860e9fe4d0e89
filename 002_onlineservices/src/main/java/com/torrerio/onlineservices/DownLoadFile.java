/*
 * Streams one data item's file from the content server into a local path and reports progress,
 * success or failure through an optional DownLoadListener. The id comes from GetDownLoadID.
 * downLoad builds the URL from OnlineServiceApi.userDataDetail, the id and "/download", sends the
 * session cookie through UpLoadFile.connect, and copies the body in 8 KB chunks. The request and
 * every listener call run on the thread that calls downLoad.
 */
package com.torrerio.onlineservices;

import android.content.Context;

import com.torrerio.utils.OnlineServiceApi;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

/**
 * Fetches a data item's file from the content server and writes it to a local path.
 */
public class DownLoadFile {

    /**
     * 下载的进度与结果
     */
    public interface DownLoadListener {
        /**
         * @param progress 已下载的百分比，长度未知时为 -1
         */
        void downLoadProgress(int progress);

        void downLoadSuccess();

        void downLoadFailed(String error);
    }

    private String downLoadID;
    private String downPath;
    private String cookie;
    private DownLoadListener listener;

    public DownLoadFile(Context context, String downLoadID, String downPath, String cookie, DownLoadListener listener) {
        this.downLoadID = downLoadID;
        this.downPath = downPath;
        this.cookie = cookie;
        this.listener = listener;
    }

    /**
     * Runs on the caller's thread.
     */
    public void downLoad() {
        // A null id means the id lookup failed, so the failure is reported and no request is made.
        if (downLoadID == null) {
            failed("获取下载id失败");
            return;
        }
        try {
            HttpURLConnection conn = UpLoadFile.connect(OnlineServiceApi.userDataDetail + downLoadID + "/download", "GET", cookie);
            int code = conn.getResponseCode();
            // Any status other than 200 is reported as the code, a space and the error body.
            // UpLoadFile.read gives "" when there is no error stream.
            if (code != HttpURLConnection.HTTP_OK) {
                failed(code + " " + UpLoadFile.read(conn.getErrorStream()));
                conn.disconnect();
                return;
            }
            // getContentLength is -1 when the server sends no length, and progress is then
            // reported as -1 instead of a percentage.
            long total = conn.getContentLength();
            InputStream in = conn.getInputStream();
            OutputStream out = new FileOutputStream(downPath);
            byte[] buffer = new byte[8192];
            long received = 0;
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
                received += n;
                // Example: total 8192 and received 4096 give 4096 * 100 / 8192 = 50. The product
                // is formed in long, so large files do not overflow int before the division.
                if (listener != null)
                    listener.downLoadProgress(total > 0 ? (int) (received * 100 / total) : -1);
            }
            in.close();
            out.close();
            conn.disconnect();
            if (listener != null)
                listener.downLoadSuccess();
        } catch (IOException e) {
            e.printStackTrace();
            failed(e.toString());
        }
    }

    /**
     * The listener is optional, so every failure path goes through this null check.
     */
    private void failed(String error) {
        if (listener != null)
            listener.downLoadFailed(error);
    }
}
