/*
 * Runs uploads and downloads through OnlineService as alice, who is logged in before each test.
 * Each upload writes the same 20000-byte pattern into the app's cache dir and then finds the new
 * item in the user's data listing under its name plus ".zip". Tests that pass a listener block on
 * Transfer's latch until it reports success or failure. The overloads without a listener give no
 * signal, so that test polls the listing and then the output file. Downloaded files are compared
 * byte for byte with the pattern.
 */
package com.torrerio.onlineservices;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.torrerio.utils.EnumServiceType;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class TransferJobsTest extends StubTestBase {
    private static final byte[] BYTES = new byte[20000];

    static {
        // Fills a repeating 0..250 pattern; for example, index 300 gets 300 % 251 = 49, and values
        // of 128 and up become negative bytes, so 200 is stored as -56. A copy with bytes out of
        // place or cut short fails assertArrayEquals.
        for (int i = 0; i < BYTES.length; i++)
            BYTES[i] = (byte) (i % 251);
    }

    @Before
    public void loginAlice() throws Exception {
        // Runs before every test, because upload and the data listing act for the logged-in user.
        assertEquals("loginSuccess", login("alice", "alice-pass").result);
    }

    /** Hears a transfer's progress and end. */
    static class Transfer implements UpLoadFile.UpLoadListener, DownLoadFile.DownLoadListener {
        /**
         * Counts down once, on success or failure, so await returns after the first end event.
         */
        final CountDownLatch done = new CountDownLatch(1);
        /**
         * Synchronized so that progress added from a callback thread doesn't race with the test's
         * reads.
         */
        final List<Integer> progress = Collections.synchronizedList(new ArrayList<Integer>());
        volatile String error;

        public void upLoadProgress(int percent) {
            progress.add(percent);
        }

        public void upLoadSuccess() {
            done.countDown();
        }

        public void upLoadFailed(String error) {
            // Set before countDown, so the test sees the message once await returns.
            this.error = error;
            done.countDown();
        }

        public void downLoadProgress(int percent) {
            progress.add(percent);
        }

        public void downLoadSuccess() {
            done.countDown();
        }

        public void downLoadFailed(String error) {
            // Shares the upload path, so a download failure also records the error and releases
            // the latch.
            upLoadFailed(error);
        }

        Transfer await() throws InterruptedException {
            StubTestBase.await(done);
            return this;
        }
    }

    static File file(String name) {
        return new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
    }

    /** Uploads BYTES under the name and gives the new item's id. */
    static String upload(String name) throws Exception {
        FileOutputStream out = new FileOutputStream(file(name + ".bin"));
        out.write(BYTES);
        out.close();
        Transfer transfer = new Transfer();
        OnlineService.UpLoadFile(name, file(name + ".bin").getPath(), transfer);
        assertEquals(null, transfer.await().error);
        // The last reported progress must be 100, which shows the upload reported completion.
        assertEquals(Integer.valueOf(100), transfer.progress.get(transfer.progress.size() - 1));
        JSONArray data = ContentJobsTest.myData();
        // The item is listed as name + ".zip", not under the name passed to UpLoadFile; a missing
        // item gives index -1 and fails the next check.
        int index = ContentJobsTest.values(data, "fileName").indexOf(name + ".zip");
        assertTrue(index >= 0);
        return data.getJSONObject(index).getString("id");
    }

    @Test
    public void upLoadMakesAnItemThatPublishes() throws Exception {
        assertNotNull(upload("parks"));
        assertEquals("发布成功", call(o -> OnlineService.publishService("parks", EnumServiceType.RESTMAP, o)).result);
    }

    @Test
    public void downLoadGivesTheUploadedBytes() throws Exception {
        String id = upload("forests");
        OnlineService service = new OnlineService(RuntimeEnvironment.getApplication());
        Transfer transfer = new Transfer();
        service.DownLoadFile(RuntimeEnvironment.getApplication(), id, file("forests.out").getPath(), transfer);
        assertEquals(null, transfer.await().error);
        assertFalse(transfer.progress.isEmpty());
        assertArrayEquals(BYTES, Files.readAllBytes(file("forests.out").toPath()));

        Transfer unknown = new Transfer();
        // An id the user has no item for must end in failure, not success.
        service.DownLoadFile(RuntimeEnvironment.getApplication(), "98765", file("unknown.out").getPath(), unknown);
        assertNotNull(unknown.await().error);
        // A failed download must leave no output file behind.
        assertFalse(file("unknown.out").exists());
    }

    @Test
    public void theOverloadsWithoutAListenerTransferToo() throws Exception {
        FileOutputStream out = new FileOutputStream(file("meadows.bin"));
        out.write(BYTES);
        out.close();
        OnlineService service = new OnlineService(RuntimeEnvironment.getApplication());
        service.UpLoadFile("meadows", file("meadows.bin").getPath());
        String id = null;
        // Tries up to 100 times, 100 ms apart (about 10 s), because this overload returns without
        // telling when the upload is done.
        for (int i = 0; i < 100 && id == null; i++, Thread.sleep(100)) {
            JSONArray data = ContentJobsTest.myData();
            int index = ContentJobsTest.values(data, "fileName").indexOf("meadows.zip");
            // An item is accepted only once its size equals BYTES.length, so a listed item whose
            // size doesn't match keeps the loop going.
            if (index >= 0 && data.getJSONObject(index).getLong("size") == BYTES.length)
                id = data.getJSONObject(index).getString("id");
        }
        assertNotNull(id);

        service.DownLoadFile(RuntimeEnvironment.getApplication(), id, file("meadows.out").getPath());
        // Waits up to about 10 s for the file to reach full length; a file still short afterwards
        // fails the comparison below.
        for (int i = 0; i < 100 && file("meadows.out").length() < BYTES.length; i++)
            Thread.sleep(100);
        assertArrayEquals(BYTES, Files.readAllBytes(file("meadows.out").toPath()));
    }
}
