/*
 * Looks up a data item's download id on a new thread, with a GET to OnlineServiceApi.myContentData
 * plus the data id and ".json" that carries the session cookie. The callback runs exactly once on
 * that worker thread, with the "id" field of the response or with null.
 */
package com.torrerio.onlineservices;

import com.torrerio.utils.OnlineServiceApi;

import org.json.JSONObject;

import java.net.HttpURLConnection;

/**
 * Asks the content server, on its own thread, for a data item and hands the callback the id
 * that the server reports for its file (null where the server refuses).
 */
public class GetDownLoadID {

    public interface GetDownLoadIDCallback {
        void DownLoadID(String downLoadID);
    }

    public GetDownLoadID(final String cookie, final String dataId, final GetDownLoadIDCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String id = null;
                try {
                    HttpURLConnection conn = UpLoadFile.connect(OnlineServiceApi.myContentData + dataId + ".json", "GET", cookie);
                    if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        // optString with a null default gives null when the response has no "id",
                        // and only a 200 response is parsed at all.
                        id = new JSONObject(UpLoadFile.read(conn.getInputStream())).optString("id", null);
                    }
                    conn.disconnect();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                callback.DownLoadID(id);
            }
        }).start();
    }
}
