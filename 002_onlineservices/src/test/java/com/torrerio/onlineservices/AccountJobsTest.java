/*
 * Exercises OnlineService's account calls against the stub server: login by email or nickname,
 * login failures, logout, registration by email and by phone, and the four-step password reset.
 * Each call goes through StubTestBase.login or call, which block on the Outcome's latch, so the
 * assertions read the text the callback received. The tests read login state straight from
 * OnlineService.mSharedPreferences, including the session key under "onlineSecretKey".
 */
package com.torrerio.onlineservices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;

import com.torrerio.stubs.StubServer;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class AccountJobsTest extends StubTestBase {

    @Test
    public void loginByEmailAndByNickname() throws Exception {
        // The service object is made once, yet its getters change after the second login, so they
        // read the stored account on each call rather than at construction.
        assertEquals("loginSuccess", login("alice@example.com", "alice-pass").result);
        OnlineService service = new OnlineService(RuntimeEnvironment.getApplication());
        assertEquals("alice@example.com", service.getUserName());
        assertEquals("alice", service.getNickName());

        assertEquals("loginSuccess", login("bob", "bob-pass").result);
        assertEquals("bob@example.com", service.getUserName());
        assertEquals("bob", service.getNickName());
        // The test expects no "password" key in the preferences after a login.
        assertFalse(OnlineService.mSharedPreferences.contains("password"));

        // A nickname with a space in it must work as a login name once it is registered.
        call(o -> OnlineService.registerWithEmail("frank@example.com", "frank lee", "frank-pass", o));
        assertEquals("loginSuccess", login("frank lee", "frank-pass").result);
        assertEquals("frank@example.com", service.getUserName());
    }

    @Test
    public void loginFailsOnAWrongPasswordAndWithoutNetwork() throws Exception {
        assertEquals("用户名或用户密码错误", login("alice@example.com", "wrong").error);

        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With the shadowed ConnectivityManager reporting no active network, login must fail with
        // the no-network message even with correct credentials.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertEquals("无网络连接", login("alice@example.com", "alice-pass").error);
    }

    @Test
    public void loginReportsAFailedFirstOrLastStep() throws Exception {
        // loginUrl is a private static field, changed here through reflection and restored in
        // finally, so later tests see the value they expect.
        Field loginUrl = OnlineService.class.getDeclaredField("loginUrl");
        loginUrl.setAccessible(true);
        String given = (String) loginUrl.get(null);
        try {
            // The error text here comes from the failed connection, so the test checks only that
            // an error arrived.
            loginUrl.set(null, "https://sso.torrerio.com:1/login"); // nothing listens there
            assertNotNull(login("alice@example.com", "alice-pass").error);
            // The earlier login steps still succeed with this URL, so the failure shows up as the
            // "Error Code 401" text from the last step.
            loginUrl.set(null, given.replace("/shiro-cas", "/no-such-service")); // the ticket opens no session
            assertEquals("Error Code 401", login("alice@example.com", "alice-pass").error);
        } finally {
            loginUrl.set(null, given);
        }
    }

    @Test
    public void logoutEmptiesTheKeyAndEndsTheSession() throws Exception {
        login("alice@example.com", "alice-pass");
        // A content call is made before the key is read. The status 200 below then shows that the
        // server accepts the stored key as a session cookie.
        call(o -> OnlineService.getDataList(1, 10, o));
        String key = OnlineService.mSharedPreferences.getString("onlineSecretKey", "");
        assertEquals(200, status(key));

        OnlineService.logout();
        // The key may be cleared after logout returns, so this polls up to 100 times at 50 ms,
        // about 5 s. The default "?" cannot pass for an emptied key.
        for (int i = 0; i < 100 && !OnlineService.mSharedPreferences.getString("onlineSecretKey", "?").isEmpty(); i++)
            Thread.sleep(50);
        assertEquals("", OnlineService.mSharedPreferences.getString("onlineSecretKey", "?"));
        // The old key must be rejected afterwards, so logout has to end the session on the server
        // and not only clear the stored copy.
        assertEquals(401, status(key));
    }

    /**
     * Requests the site root with the key sent as the JSESSIONID cookie and returns only the
     * status code.
     */
    private static int status(String sessionKey) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL("https://www.supermapol.com/").openConnection();
        conn.setRequestProperty("Cookie", "JSESSIONID=" + sessionKey);
        return conn.getResponseCode();
    }

    @Test
    public void registerWithEmail() throws Exception {
        // A new email gets the confirmation text and, on the stub, can log in right away.
        assertEquals("验证邮件已发送到邮箱", call(o -> OnlineService.registerWithEmail("dave@example.com", "dave", "dave-pass", o)).result);
        assertEquals("loginSuccess", login("dave@example.com", "dave-pass").result);

        assertEquals("邮箱已注册", call(o -> OnlineService.registerWithEmail("dave@example.com", "dave2", "pass", o)).error);

        // The latch is already at zero when registerWithEmail returns, so an empty email is
        // refused on the calling thread before any wait.
        Outcome empty = new Outcome();
        OnlineService.registerWithEmail("", "nobody", "pass", empty);
        assertEquals(0, empty.done.getCount());
        assertEquals("邮箱不能为空", empty.error);
    }

    @Test
    public void registerWithPhoneUsesTheSmsCode() throws Exception {
        // The stub records each code it sends. lastCode reads it back under "sms " plus the
        // number, so registration can use the real code.
        assertEquals("验证码发送成功", call(o -> OnlineService.sendSMSVerifyCodeWithPhoneNumber("13900000009", o)).result);
        String code = StubServer.lastCode("sms 13900000009");
        assertEquals("注册成功", call(o -> OnlineService.registerWithPhone("13900000009", "erin", code, "erin-pass", o)).result);
        assertEquals("loginSuccess", login("erin", "erin-pass").result);
    }

    @Test
    public void retrievePasswordSetsTheNewPassword() throws Exception {
        final Outcome picture = new Outcome();
        // The first step answers with a picture, so a CallBackBitmap is needed here, since
        // Outcome's CallBackString base only passes text on. It forwards both results to an
        // Outcome so the test can still use that Outcome's latch.
        OnlineService.retrievePassword(new OnlineCallBack.CallBackBitmap() {
            @Override
            public void onSucceed(Object result) {
                picture.onSucceed(result);
            }

            @Override
            public void onError(String error) {
                picture.onError(error);
            }
        });
        assertTrue(picture.await().result instanceof Bitmap);

        // Each step's code is read from the stub: the picture's code for step two and the mailed
        // safe code for step three.
        String verifyCode = StubServer.lastCode("verifycode");
        assertEquals("发送验证码成功", call(o -> OnlineService.retrievePasswordSecond(verifyCode, "carol@example.com", false, o)).result);

        // A wrong safe code must fail without ending the reset, since the right code is accepted
        // on the next call.
        assertEquals("安全码输入错误", call(o -> OnlineService.retrievePasswordThird("x", o)).error);
        String safeCode = StubServer.lastCode("safecode carol@example.com");
        assertEquals("安全码验证成功", call(o -> OnlineService.retrievePasswordThird(safeCode, o)).result);

        assertEquals("修改密码成功", call(o -> OnlineService.retrievePasswordFourth("carol-new", o)).result);
        // After step four the old password must fail and the new one must log in.
        assertNotNull(login("carol", "carol-pass").error);
        assertNull(login("carol", "carol-new").error);
    }
}
