/*
 * Creates a data item on a worker thread by POSTing {"fileName": dataName + ".zip"} as UTF-8 JSON
 * to OnlineServiceApi.myContentDataJson, with the session cookie. The callback runs exactly once
 * on that thread, with the returned "id" or null. That id is the one UpLoadFile then sends the
 * file's bytes to.
 */
package com.torrerio.onlineservices;

import com.torrerio.utils.OnlineServiceApi;

import org.json.JSONObject;

import java.io.OutputStream;
import java.net.HttpURLConnection;

/**
 * Asks the content server, on its own thread, for a new data item named dataName + ".zip" and
 * hands the id that the server returns (null where it refuses) to the callback.
 */
public class GetUpLoadID {

    public interface GetUpLoadIDCallback {
        void UpLoadID(String upLoadID);
    }

    public GetUpLoadID(final String cookie, final String dataName, final GetUpLoadIDCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String id = null;
                try {
                    HttpURLConnection conn = UpLoadFile.connect(OnlineServiceApi.myContentDataJson, "POST", cookie);
                    // connect has already turned on output because the method is POST. The content
                    // type has to be set before getOutputStream starts the request.
                    conn.setRequestProperty("Content-Type", "application/json;charset=utf-8");
                    OutputStream out = conn.getOutputStream();
                    out.write(new JSONObject().put("fileName", dataName + ".zip").toString().getBytes("UTF-8"));
                    out.close();
                    // Asking for the code after the body is closed completes the request. Only 200
                    // is parsed, so any other status leaves id null.
                    if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        id = new JSONObject(UpLoadFile.read(conn.getInputStream())).optString("id", null);
                    }
                    conn.disconnect();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                callback.UpLoadID(id);
            }
        }).start();
    }
}
