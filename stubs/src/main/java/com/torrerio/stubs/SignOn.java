package com.torrerio.stubs;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

/**
 * A plain stand-in for the sign-on server (sign-in services are not rebuilt): it serves the
 * login, register, phone register and password pages and takes their posts, keeping a
 * JSESSIONID per visitor. Codes that the real server would send by SMS or mail, and the
 * picture's code, go to StubServer's outbox.
 */
class SignOn {
    private final Store store;
    private final Map<String, Map<String, String>> sessions = new ConcurrentHashMap<String, Map<String, String>>();
    private final SecureRandom random = new SecureRandom();

    SignOn(Store store) {
        this.store = store;
    }

    void handle(Call call) throws IOException {
        Map<String, String> session = session(call);
        boolean post = "POST".equals(call.method);
        if (call.path.equals("/login")) {
            if (post)
                login(call, session);
            else
                loginPage(call, session, "");
        } else if (call.path.equals("/register")) {
            if (post)
                register(call);
            else
                call.page("", "execution", "e1s1", "_eventId", "submit", "submit", "注册");
        } else if (call.path.equals("/phoneregister")) {
            if (post)
                phoneRegister(call, session);
            else
                call.page("", "execution", "e1s1", "_eventId_send", "send", "_eventId_register", "register");
        } else if (call.path.equals("/password")) {
            if (post)
                password(call, session);
            else
                call.page("", "_eventId_submit", "submit", "execution", "e1s1");
        } else if (call.path.equals("/verifycodeimage")) {
            String code = digits(4);
            session.put("verifycode", code);
            StubServer.send("verifycode", null, code);
            call.send(200, "image/png", picture(code));
        } else {
            call.send(404, "text/plain", "no such page");
        }
    }

    private Map<String, String> session(Call call) {
        for (String id : call.sessionIds()) {
            if (sessions.containsKey(id))
                return sessions.get(id);
        }
        String id = "SSO" + digits(16);
        call.setSession(id);
        Map<String, String> session = new ConcurrentHashMap<String, String>();
        sessions.put(id, session);
        return session;
    }

    private void loginPage(Call call, Map<String, String> session, String message) throws IOException {
        String lt = "LT-" + digits(8);
        session.put("lt", lt);
        call.page(message, "lt", lt, "execution", "e1s1", "_eventId", "submit");
    }

    private void login(Call call, Map<String, String> session) throws IOException {
        Store.User user = store.user(call.param("username"));
        String lt = session.get("lt");
        if (user == null || !user.password.equals(call.param("password")) || lt == null || !lt.equals(call.param("lt"))) {
            loginPage(call, session, "用户名或密码错误");
            return;
        }
        String ticket = "ST-" + digits(12);
        store.tickets.put(ticket, user);
        call.redirect(302, call.query.get("service") + "?ticket=" + ticket);
    }

    private void register(Call call) throws IOException {
        String email = call.param("email");
        String nickname = call.param("nickname");
        synchronized (store) {
            if (store.user(email) != null) {
                call.page("邮箱已注册");
                return;
            }
            if (store.user(nickname) != null) {
                call.page("昵称已存在");
                return;
            }
            store.addUser(email, nickname, null, call.param("password"));
        }
        // The stub writes the mail code to the outbox but never checks it, and the user added
        // above can log in at once.
        StubServer.send("mail", email, digits(8));
        call.page("验证邮件已发送到邮箱 " + email);
    }

    private void phoneRegister(Call call, Map<String, String> session) throws IOException {
        String phone = call.param("phoneNumber");
        if (!empty(call.param("_eventId_send"))) {
            String code = digits(6);
            session.put("sms " + phone, code);
            StubServer.send("sms", phone, code);
            call.page("验证码已发送");
            return;
        }
        String nickname = call.param("nickname");
        synchronized (store) {
            if (store.user(phone) != null) {
                call.page("手机号已注册");
                return;
            }
            if (store.user(nickname) != null) {
                call.page("昵称已存在");
                return;
            }
            String code = session.get("sms " + phone);
            if (code == null || !code.equals(call.param("SMSVerifyCode"))) {
                call.page("验证码错误");
                return;
            }
            session.remove("sms " + phone);
            store.addUser(null, nickname, phone, call.param("password"));
        }
        call.page("注册成功");
    }

    /** The four steps of a password reset, told apart by the event that each posts. */
    private void password(Call call, Map<String, String> session) throws IOException {
        if (!empty(call.param("_eventId_submit"))) {
            String account = call.param("email");
            Store.User user = store.user(account);
            String code = session.remove("verifycode");
            if (user == null || code == null || !code.equals(call.param("verifycode"))) {
                call.page("验证码错误或账号不存在", "_eventId_submit", "submit", "execution", "e1s1");
                return;
            }
            session.put("account", account);
            call.page("", "_eventId_send", "send", "execution", "e1s2", "safecode", "");
        } else if (!empty(call.param("_eventId_send"))) {
            String account = session.get("account");
            if (account == null) {
                call.page("请先输入账号", "_eventId_submit", "submit", "execution", "e1s1");
                return;
            }
            String code = digits(6);
            session.put("safecode", code);
            StubServer.send("safecode", account, code);
            call.page("安全码已发送", "_eventId_proceed", "proceed", "execution", "e1s3", "safecode", "");
        } else if (!empty(call.param("_eventId_proceed"))) {
            String code = session.get("safecode");
            if (code == null || !code.equals(call.param("safecode"))) {
                call.page("安全码输入错误", "_eventId_proceed", "proceed", "execution", "e1s3", "safecode", "");
                return;
            }
            session.put("verified", session.remove("account"));
            session.remove("safecode");
            call.page("", "_eventId", "submit", "execution", "e1s4", "newpassword", "");
        } else {
            String account = session.remove("verified");
            String newPassword = call.param("newpassword");
            if (account == null || empty(newPassword)) {
                call.send(403, "text/html", "<html><body><p>请先验证安全码</p></body></html>");
                return;
            }
            // In the stub the account is looked up again by the name saved at the first step. The
            // new password is stored as plain text on the in-memory User.
            store.user(account).password = newPassword;
            call.page("密码修改成功");
        }
    }

    private String digits(int count) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < count; i++)
            s.append(random.nextInt(10));
        return s.toString();
    }

    private static boolean empty(String s) {
        return s == null || s.isEmpty();
    }

    /** A plain picture of the code: one bar a digit, as tall as the digit is large. */
    private static byte[] picture(String code) throws IOException {
        BufferedImage image = new BufferedImage(20 * code.length(), 40, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
        g.setColor(Color.DARK_GRAY);
        for (int i = 0; i < code.length(); i++) {
            int height = 4 + 3 * (code.charAt(i) - '0');
            g.fillRect(20 * i + 4, 40 - height, 12, height);
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
