/*
 * Gives OnlineService one result object per call. The service calls fail or succeed, and succeed
 * hands the raw text and the HttpResponse to onParseResponse, which each subclass turns into one
 * onSucceed or onError call. CallBackString passes the text through unchanged. CallBackBitmap
 * ignores the text and decodes the response body as an image.
 */
package com.torrerio.onlineservices;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import org.apache.http.HttpResponse;

import java.io.IOException;
import java.io.InputStream;

/**
 * Result of an OnlineService call. An app subclasses CallBackString or CallBackBitmap and gets
 * onSucceed with the result, or onError with the reason.
 */
public abstract class OnlineCallBack {

    public abstract void onSucceed(Object result);

    public abstract void onError(String error);

    /**
     * Turns the server's response into the result that onSucceed gets.
     */
    public abstract void onParseResponse(String result, HttpResponse response);

    /**
     * 失败
     */
    public void fail(String error) {
        onError(error);
    }

    /**
     * 成功
     */
    public void succeed(String result, HttpResponse response) {
        onParseResponse(result, response);
    }

    /**
     * The result is the text that OnlineService gives.
     */
    public static abstract class CallBackString extends OnlineCallBack {
        @Override
        public void onParseResponse(String result, HttpResponse response) {
            onSucceed(result);
        }
    }

    /**
     * The result is the picture in the response's body.
     */
    public static abstract class CallBackBitmap extends OnlineCallBack {
        @Override
        public void onParseResponse(String result, HttpResponse response) {
            Bitmap bitmap = null;
            try {
                InputStream in = response.getEntity().getContent();
                bitmap = BitmapFactory.decodeStream(in);
                in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // A decode that returns null and an IOException both end here in onError, so each
            // response leads to exactly one of onSucceed or onError.
            if (bitmap == null) {
                onError("解析图片失败");
            } else {
                onSucceed(bitmap);
            }
        }
    }
}
