/*
 * Sets up every OnlineService test: the stub server starts in @BeforeClass and OnlineService.init
 * runs before each test. Each call reports to an Outcome, and the test blocks on that Outcome's
 * latch. login and call are the two ways tests start a call, and both return the finished Outcome.
 */
package com.torrerio.onlineservices;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.torrerio.stubs.StubServer;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Runs OnlineService under Robolectric against the stub server, started once for the whole run.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class StubTestBase {

    @BeforeClass
    public static void startStub() throws Exception {
        StubServer.start();
    }

    @Before
    public void initService() {
        OnlineService.init(RuntimeEnvironment.getApplication());
    }

    /** Waits for the latch, idling the main looper, where OnlineService reports some login failures. */
    static void await(CountDownLatch latch) throws InterruptedException {
        // Each wait lasts 50 ms and the main looper is idled in between, so callbacks posted there
        // get to run. 600 rounds of 50 ms give the 30 s limit.
        for (int i = 0; i < 600 && !latch.await(50, TimeUnit.MILLISECONDS); i++)
            shadowOf(Looper.getMainLooper()).idle();
        if (latch.getCount() > 0)
            fail("no callback within 30 s");
    }

    /**
     * Outcome serves as both the login callback and the result callback, so login and the
     * one-argument calls share the same waiting code.
     */
    static Outcome login(String user, String password) throws InterruptedException {
        Outcome outcome = new Outcome();
        OnlineService.login(user, password, outcome);
        return outcome.await();
    }

    interface Job {
        void run(Outcome outcome);
    }

    /** Runs one OnlineService call and waits for its result. */
    static Outcome call(Job job) throws InterruptedException {
        Outcome outcome = new Outcome();
        job.run(outcome);
        return outcome.await();
    }

    /** One call's result: what onSucceed or loginSuccess got, or the error. */
    static class Outcome extends OnlineCallBack.CallBackString implements OnlineService.LoginCallback {
        /**
         * Counted down by whichever of onSucceed or onError runs first. The fields are volatile
         * because callbacks arrive on a thread other than the waiting test's.
         */
        final CountDownLatch done = new CountDownLatch(1);
        volatile Object result;
        volatile String error;

        @Override
        public void onSucceed(Object result) {
            this.result = result;
            done.countDown();
        }

        @Override
        public void onError(String error) {
            this.error = error;
            done.countDown();
        }

        @Override
        public void loginSuccess() {
            // A successful login is recorded as the text "loginSuccess", which the tests compare
            // against.
            onSucceed("loginSuccess");
        }

        @Override
        public void loginFailed(String error) {
            onError(error);
        }

        Outcome await() throws InterruptedException {
            StubTestBase.await(done);
            return this;
        }
    }
}
