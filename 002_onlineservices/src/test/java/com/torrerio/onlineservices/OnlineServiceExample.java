/*
 * Walks the whole flow an app follows against the stub server and prints each step: log in, upload
 * a 4096-byte file of zeros, list the data, publish it as a REST map service, list services,
 * download it again by id, and log out. Upload and download results go to
 * TransferJobsTest.Transfer, and the list helpers come from ContentJobsTest. The example only
 * prints and asserts nothing, so it stops only when an exception is thrown.
 */
package com.torrerio.onlineservices;

import android.content.Context;

import com.torrerio.utils.EnumServiceType;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's example: what an app does with OnlineService, run against the stub server.
 * Not part of the default test run.
 */
public class OnlineServiceExample extends StubTestBase {

    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        OnlineService.init(context);
        OnlineService service = new OnlineService(context);

        System.out.println("login: " + login("alice@example.com", "alice-pass").result + " as " + service.getNickName());

        File file = new File(context.getCacheDir(), "wetlands.zip");
        FileOutputStream out = new FileOutputStream(file);
        out.write(new byte[4096]);
        out.close();
        TransferJobsTest.Transfer upload = new TransferJobsTest.Transfer();
        // The data name is given without ".zip", and the stored item is later found as
        // "wetlands.zip".
        OnlineService.UpLoadFile("wetlands", file.getPath(), upload);
        System.out.println("upload: " + (upload.await().error == null ? "done" : upload.error));

        JSONArray data = ContentJobsTest.myData();
        System.out.println("my data: " + ContentJobsTest.values(data, "fileName"));
        System.out.println("publish: " + call(o -> OnlineService.publishService("wetlands", EnumServiceType.RESTMAP, o)).result);
        System.out.println("my services: " + ContentJobsTest.values(ContentJobsTest.myServices(), "resTitle"));

        // The download needs the item's id, which is looked up by file name in the list taken
        // after the upload.
        String id = data.getJSONObject(ContentJobsTest.values(data, "fileName").indexOf("wetlands.zip")).getString("id");
        File copy = new File(context.getCacheDir(), "wetlands-copy.zip");
        TransferJobsTest.Transfer download = new TransferJobsTest.Transfer();
        service.DownLoadFile(context, id, copy.getPath(), download);
        System.out.println("download: " + (download.await().error == null ? copy.length() + " bytes" : download.error));

        OnlineService.logout();
        // The key is polled up to 50 times at 100 ms, about 5 s, because it may be cleared after
        // logout returns.
        for (int i = 0; i < 50 && !OnlineService.mSharedPreferences.getString("onlineSecretKey", "").isEmpty(); i++)
            Thread.sleep(100);
        System.out.println("logout: key now \"" + OnlineService.mSharedPreferences.getString("onlineSecretKey", "") + "\"");
    }
}
