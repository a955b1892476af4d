package com.wellevex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubs.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    private HttpServer server;

    @Before
    public void startServer() throws Exception {
        server = ApiServer.start(0);
        System.setProperty("wellevex.api.url",
                "http://127.0.0.1:" + server.getAddress().getPort() + "/api");
    }

    @After
    public void stopServer() {
        server.stop(0);
        System.clearProperty("wellevex.api.url");
    }

    /** The first TextView in tree order whose text starts with text, or whose hint is text. */
    private static TextView find(View view, String text) {
        if (view instanceof TextView) {
            TextView tv = (TextView) view;
            if (tv.getText().toString().startsWith(text) || text.equals(String.valueOf(tv.getHint()))) {
                return tv;
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView found = find(group.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Starts LoginActivity, switches to register mode when question is not null, fills the form,
     * presses the primary button and waits (bounded) until the form is enabled again or finishing.
     */
    private static LoginActivity submit(String username, String password, String question,
                                        String answer) throws InterruptedException {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        View root = activity.getWindow().getDecorView();
        if (question != null) {
            find(root, "还没有账号？立即注册").performClick();
            find(root, "密保问题 (如: 你的第一只宠物?)").setText(question);
            find(root, "密保答案").setText(answer);
        }
        find(root, "用户名").setText(username);
        find(root, "密码").setText(password);
        TextView primary = find(root, question != null ? "注册" : "登录");
        primary.performClick();
        long end = System.currentTimeMillis() + 10000;
        while (!primary.isEnabled() && !activity.isFinishing() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return activity;
    }

    private static SharedPreferences prefs(Activity activity) {
        return activity.getSharedPreferences("wellevex_prefs", Context.MODE_PRIVATE);
    }

    /** Asserts that the error text starting with message shows and the form takes input again. */
    private static TextView assertError(LoginActivity activity, String message) {
        View root = activity.getWindow().getDecorView();
        TextView error = find(root, message);
        assertEquals(View.VISIBLE, error.getVisibility());
        assertTrue(find(root, "用户名").isEnabled());
        assertFalse(activity.isFinishing());
        return error;
    }

    @Test
    public void registerStoresSessionAndFinishes() throws Exception {
        LoginActivity activity = submit("alice", "secret", "宠物?", "猫");

        assertTrue(activity.getApplication() instanceof WellevexApp);
        assertEquals("注册成功", ShadowToast.getTextOfLatestToast());
        assertFalse(prefs(activity).getString("token", "").isEmpty());
        assertEquals("alice", prefs(activity).getString("username", null));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void loginStoresNewTokenUnderTrimmedUsername() throws Exception {
        String registered = prefs(submit("bob", " pw ", "q", "a")).getString("token", null);

        LoginActivity activity = submit("  bob  ", " pw ", null, null);

        assertEquals("登录成功", ShadowToast.getTextOfLatestToast());
        String token = prefs(activity).getString("token", "");
        assertFalse(token.isEmpty());
        assertNotEquals(registered, token);
        assertEquals("bob", prefs(activity).getString("username", null));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void emptyFieldShowsItsMessageAndTypingHidesIt() throws Exception {
        assertError(submit("", "pw", null, null), "请输入用户名");
        assertError(submit("carol", "", null, null), "请输入密码");
        assertError(submit("carol", "pw", " ", "a"), "请输入密保问题");
        LoginActivity activity = submit("carol", "pw", "q", "");
        TextView error = assertError(activity, "请输入密保答案");

        find(activity.getWindow().getDecorView(), "密保答案").setText("a");
        assertEquals(View.GONE, error.getVisibility());
    }

    @Test
    public void serverRefusalAndUnreachableServerShowTheirMessage() throws Exception {
        submit("dave", "right", "q", "a");
        assertError(submit("dave", "wrong", null, null), "用户名或密码错误");

        server.stop(0);
        assertError(submit("dave", "right", null, null), "网络错误");
    }
}
