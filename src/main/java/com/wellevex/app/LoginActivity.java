/*
 * Builds a login and registration form entirely in code and sends it to WellevexApi.
 * onPrimaryClick validates the visible fields, disables the form through setLoading, then calls
 * login or register. Both calls share one callback path: handleAuthSuccess and handleAuthError hop
 * to the UI thread. The success path pulls a token out of the JSON reply with extractToken and
 * closes the screen. The error path re-enables the form and shows the message in errorText.
 * registerMode is the shared state: toggleMode flips it, and the submit and success paths read it.
 * errorText is hidden again when any field is edited or the mode changes.
 */
package com.wellevex.app;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONObject;

/**
 * Login and registration screen built entirely in code. One form serves both modes, switched by
 * registerMode. On a token it stores token and username in WellevexApp and finishes with RESULT_OK.
 */
public class LoginActivity extends Activity {
    /**
     * Log tag used by the success, error and shutdown paths.
     */
    private static final String TAG = "WellevexLogin";

    // Palette
    private static final int COLOR_PRIMARY = 0xFF6366F1;
    private static final int COLOR_PRIMARY_LIGHT = 0xFFE0E7FF;
    private static final int COLOR_BG = 0xFFF5F3FF;
    private static final int COLOR_CARD = Color.WHITE;
    private static final int COLOR_RED = 0xFFEF4444;
    private static final int COLOR_TEXT_DARK = 0xFF1E1B4B;
    private static final int COLOR_TEXT_GRAY = 0xFF6B7280;
    private static final int COLOR_BORDER = 0xFFE5E7EB;

    private EditText usernameInput;
    private EditText passwordInput;
    private EditText securityQuestionInput;
    private EditText securityAnswerInput;
    private Button primaryButton;
    private Button secondaryButton;
    private TextView modeSwitchText;
    private TextView errorText;
    private ProgressBar progressBar;

    /**
     * Read by onPrimaryClick to pick the request and by handleAuthSuccess to pick the toast text.
     * Only toggleMode changes it.
     */
    private boolean registerMode = false;
    /**
     * Created in onCreate and shut down in onDestroy, so it lives exactly as long as the activity.
     */
    private WellevexApi api;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        api = new WellevexApi();

        // Runs before setContentView so the status bar matches COLOR_BG from the first frame.
        setupWindow();

        ScrollView scrollView = new ScrollView(this);
        scrollView.setBackgroundColor(COLOR_BG);
        // Stretches root to the full screen height when the form is shorter than the screen, so
        // the background and centring still cover the screen.
        scrollView.setFillViewport(true);
        scrollView.setVerticalScrollBarEnabled(false);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        root.setPadding(dp(24), dp(40), dp(24), dp(40));

        buildHeader(root);
        buildFormCard(root);

        scrollView.addView(root);
        setContentView(scrollView);
    }

    private void setupWindow() {
        // Status bar colour needs API 21; on older devices the system default stays.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(COLOR_BG);
        }
        // The light-status-bar flag (API 23+) asks for dark status icons so they stay visible on
        // the light background. The flag is ORed into the existing flags so other UI flags are not
        // cleared.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            View decor = getWindow().getDecorView();
            int flags = decor.getSystemUiVisibility();
            flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            decor.setSystemUiVisibility(flags);
        }
    }

    private void buildHeader(LinearLayout root) {
        TextView logo = new TextView(this);
        logo.setText("◉");
        logo.setTextSize(TypedValue.COMPLEX_UNIT_SP, 64);
        logo.setTextColor(COLOR_PRIMARY);
        logo.setTypeface(Typeface.DEFAULT_BOLD);
        logo.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams logoParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        logoParams.bottomMargin = dp(8);
        logo.setLayoutParams(logoParams);
        root.addView(logo);

        TextView title = new TextView(this);
        title.setText("痕迹");
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30);
        title.setTextColor(COLOR_TEXT_DARK);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setGravity(Gravity.CENTER);
        root.addView(title);

        TextView subtitle = new TextView(this);
        subtitle.setText("你的数字生活日记");
        subtitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        subtitle.setTextColor(COLOR_TEXT_GRAY);
        subtitle.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams subParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        subParams.bottomMargin = dp(32);
        subtitle.setLayoutParams(subParams);
        root.addView(subtitle);
    }

    private void buildFormCard(LinearLayout root) {
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        GradientDrawable cardBg = new GradientDrawable();
        cardBg.setColor(COLOR_CARD);
        cardBg.setCornerRadius(dp(24));
        card.setBackground(cardBg);
        card.setPadding(dp(22), dp(22), dp(22), dp(22));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Elevation draws a shadow only on API 21+; older devices show a flat card.
            card.setElevation(dp(2));
        }
        LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        card.setLayoutParams(cardParams);

        usernameInput = createEditText("用户名", false);
        card.addView(usernameInput);

        passwordInput = createEditText("密码", true);
        ((LinearLayout.LayoutParams) passwordInput.getLayoutParams()).topMargin = dp(14);
        card.addView(passwordInput);

        securityQuestionInput = createEditText("密保问题 (如: 你的第一只宠物?)", false);
        ((LinearLayout.LayoutParams) securityQuestionInput.getLayoutParams()).topMargin = dp(14);
        // Both security fields start hidden and are only shown by toggleMode while in register
        // mode.
        securityQuestionInput.setVisibility(View.GONE);
        card.addView(securityQuestionInput);

        securityAnswerInput = createEditText("密保答案", false);
        ((LinearLayout.LayoutParams) securityAnswerInput.getLayoutParams()).topMargin = dp(14);
        securityAnswerInput.setVisibility(View.GONE);
        card.addView(securityAnswerInput);

        primaryButton = new Button(this);
        primaryButton.setText("登录");
        primaryButton.setTextColor(Color.WHITE);
        primaryButton.setAllCaps(false);
        primaryButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        primaryButton.setTypeface(Typeface.DEFAULT_BOLD);
        GradientDrawable primaryBg = new GradientDrawable();
        primaryBg.setColor(COLOR_PRIMARY);
        primaryBg.setCornerRadius(dp(14));
        primaryButton.setBackground(primaryBg);
        LinearLayout.LayoutParams primaryParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        primaryParams.topMargin = dp(22);
        primaryButton.setLayoutParams(primaryParams);
        primaryButton.setPadding(dp(12), dp(14), dp(12), dp(14));
        primaryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Submits in whichever mode is current; see onPrimaryClick.
                onPrimaryClick();
            }
        });
        card.addView(primaryButton);

        secondaryButton = new Button(this);
        secondaryButton.setText("还没有账号？立即注册");
        secondaryButton.setTextColor(COLOR_PRIMARY);
        secondaryButton.setAllCaps(false);
        secondaryButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        secondaryButton.setTypeface(Typeface.DEFAULT_BOLD);
        GradientDrawable secondaryBg = new GradientDrawable();
        secondaryBg.setColor(COLOR_PRIMARY_LIGHT);
        secondaryBg.setCornerRadius(dp(14));
        secondaryButton.setBackground(secondaryBg);
        LinearLayout.LayoutParams secondaryParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        secondaryParams.topMargin = dp(10);
        secondaryButton.setLayoutParams(secondaryParams);
        secondaryButton.setPadding(dp(12), dp(12), dp(12), dp(12));
        secondaryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only switches the form between login and register; nothing is sent.
                toggleMode();
            }
        });
        card.addView(secondaryButton);

        modeSwitchText = new TextView(this);
        modeSwitchText.setText("已有账号？点击上方登录");
        modeSwitchText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        modeSwitchText.setTextColor(COLOR_TEXT_GRAY);
        modeSwitchText.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams modeParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        modeParams.topMargin = dp(14);
        modeSwitchText.setLayoutParams(modeParams);
        // Shown only in register mode, where toggleMode also sets its text.
        modeSwitchText.setVisibility(View.GONE);
        card.addView(modeSwitchText);

        // Loading indicator (hidden by default)
        progressBar = new ProgressBar(this);
        progressBar.setIndeterminate(true);
        LinearLayout.LayoutParams progParams = new LinearLayout.LayoutParams(dp(28), dp(28));
        progParams.topMargin = dp(18);
        progParams.gravity = Gravity.CENTER_HORIZONTAL;
        progressBar.setLayoutParams(progParams);
        progressBar.setVisibility(View.GONE);
        card.addView(progressBar);

        errorText = new TextView(this);
        errorText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        errorText.setTextColor(COLOR_RED);
        errorText.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams errorParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        errorParams.topMargin = dp(10);
        errorText.setLayoutParams(errorParams);
        // Stays hidden until showError. It is the last view built, which is why the text watchers
        // in createEditText check it for null.
        errorText.setVisibility(View.GONE);
        card.addView(errorText);

        root.addView(card);
    }

    /**
     * Returns a styled single-line field with MATCH_PARENT LinearLayout params, which the callers
     * rely on when they cast to add a top margin. Password fields get both the password input type
     * and a transformation method, so the keyboard and the on-screen text are both treated as a
     * password. Every field clears a visible error as soon as its text changes.
     */
    private EditText createEditText(String hint, boolean isPassword) {
        EditText et = new EditText(this);
        et.setHint(hint);
        et.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        et.setTextColor(COLOR_TEXT_DARK);
        et.setHintTextColor(COLOR_TEXT_GRAY);
        et.setSingleLine(true);
        et.setPadding(dp(14), dp(12), dp(14), dp(12));
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(0xFFF9FAFB);
        bg.setCornerRadius(dp(12));
        bg.setStroke(dp(1), COLOR_BORDER);
        et.setBackground(bg);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        et.setLayoutParams(params);
        if (isPassword) {
            et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            et.setTransformationMethod(PasswordTransformationMethod.getInstance());
        }
        et.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void afterTextChanged(Editable s) {
                // The null check covers any text change that fires before errorText has been
                // created during buildFormCard.
                if (errorText != null && errorText.getVisibility() == View.VISIBLE) {
                    errorText.setVisibility(View.GONE);
                }
            }
        });
        return et;
    }

    /**
     * Flips registerMode, then swaps button labels and the visibility of the security fields and
     * hint. Typed text in every field is kept across switches. Any visible error is cleared
     * because it may belong to the other mode.
     */
    private void toggleMode() {
        registerMode = !registerMode;
        if (registerMode) {
            primaryButton.setText("注册");
            secondaryButton.setText("已有账号？返回登录");
            securityQuestionInput.setVisibility(View.VISIBLE);
            securityAnswerInput.setVisibility(View.VISIBLE);
            modeSwitchText.setVisibility(View.VISIBLE);
            modeSwitchText.setText("注册后将自动登录");
        } else {
            primaryButton.setText("登录");
            secondaryButton.setText("还没有账号？立即注册");
            securityQuestionInput.setVisibility(View.GONE);
            securityAnswerInput.setVisibility(View.GONE);
            modeSwitchText.setVisibility(View.GONE);
        }
        errorText.setVisibility(View.GONE);
    }

    private void onPrimaryClick() {
        // The username is trimmed but the password is not, so leading or trailing spaces in a
        // password are sent as typed.
        final String username = usernameInput.getText().toString().trim();
        final String password = passwordInput.getText().toString();

        // Checks run in order: username, password, then the question and answer in register mode.
        // The first empty field shows its error and returns before anything is disabled or sent.
        if (username.length() == 0) {
            showError("请输入用户名");
            return;
        }
        if (password.length() == 0) {
            showError("请输入密码");
            return;
        }
        if (registerMode) {
            // These fields are trimmed, so a question or answer of only spaces counts as empty.
            String question = securityQuestionInput.getText().toString().trim();
            String answer = securityAnswerInput.getText().toString().trim();
            if (question.length() == 0) {
                showError("请输入密保问题");
                return;
            }
            if (answer.length() == 0) {
                showError("请输入密保答案");
                return;
            }
            // The form is disabled before the request so a second tap cannot send a duplicate.
            // Only the error paths re-enable it, because a successful login finishes the activity.
            setLoading(true);
            api.register(username, password, question, answer, new WellevexApi.Callback() {
                @Override
                public void onSuccess(JSONObject json) {
                    // The trimmed username captured above is what gets stored, not whatever the
                    // field holds when the reply arrives.
                    handleAuthSuccess(json, username);
                }

                @Override
                public void onError(String message) {
                    handleAuthError(message);
                }
            });
        } else {
            setLoading(true);
            api.login(username, password, new WellevexApi.Callback() {
                @Override
                public void onSuccess(JSONObject json) {
                    handleAuthSuccess(json, username);
                }

                @Override
                public void onError(String message) {
                    handleAuthError(message);
                }
            });
        }
    }

    private void handleAuthSuccess(final JSONObject json, final String username) {
        // The callback may arrive on any thread; runOnUiThread makes the view, toast and finish
        // calls happen on the main thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    String token = extractToken(json);
                    // A reply with no usable token is treated as a failure: the form is re-enabled
                    // and the activity stays open.
                    if (token == null || token.length() == 0) {
                        setLoading(false);
                        showError("登录失败：服务器未返回有效 token");
                        Log.w(TAG, "handleAuthSuccess: no valid token in response");
                        return;
                    }
                    // The token and username are stored in the application object before
                    // finishing, so whoever handles RESULT_OK can read them from there.
                    WellevexApp app = (WellevexApp) getApplication();
                    app.setToken(token);
                    app.setUsername(username);
                    // registerMode cannot have changed since the request was sent, because
                    // setLoading disabled the mode button.
                    Toast.makeText(LoginActivity.this,
                            registerMode ? "注册成功" : "登录成功",
                            Toast.LENGTH_SHORT).show();
                    setResult(RESULT_OK);
                    finish();
                } catch (Exception e) {
                    Log.e(TAG, "handleAuthSuccess error", e);
                    setLoading(false);
                    showError("登录异常: " + e.getMessage());
                }
            }
        });
    }

    private void handleAuthError(final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setLoading(false);
                // A null message falls back to a generic failure text so errorText is never blank.
                showError(message != null ? message : "请求失败");
            }
        });
    }

    /**
     * Tries each key name in order at the top level, then the same list inside a nested data
     * object. The first non-empty string wins. Example: {"data":{"access_token":"x"}} misses all
     * five top-level keys, finds data, and returns "x". It returns null when json is null or
     * nothing matches.
     */
    private String extractToken(JSONObject json) {
        if (json == null) return null;
        String[] keys = {"token", "accessToken", "access_token", "authToken", "auth_token"};
        for (String k : keys) {
            String v = json.optString(k, null);
            if (v != null && v.length() > 0) return v;
        }
        // 尝试嵌套 data
        JSONObject data = json.optJSONObject("data");
        if (data != null) {
            for (String k : keys) {
                String v = data.optString(k, null);
                if (v != null && v.length() > 0) return v;
            }
        }
        return null;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (api != null) {
            try {
                api.shutdown();
            } catch (Exception e) {
                Log.w(TAG, "api.shutdown error", e);
            }
        }
    }

    /**
     * Toggles every input and both buttons, including hidden security fields, so the form is fully
     * frozen or fully usable after one call.
     */
    private void setLoading(boolean loading) {
        progressBar.setVisibility(loading ? View.VISIBLE : View.GONE);
        primaryButton.setEnabled(!loading);
        secondaryButton.setEnabled(!loading);
        usernameInput.setEnabled(!loading);
        passwordInput.setEnabled(!loading);
        securityQuestionInput.setEnabled(!loading);
        securityAnswerInput.setEnabled(!loading);
    }

    /**
     * The message stays until a field is edited, the mode is toggled or another error replaces it.
     */
    private void showError(String message) {
        errorText.setText(message);
        errorText.setVisibility(View.VISIBLE);
    }

    /**
     * Converts density-independent pixels to physical pixels for the current screen, dropping any
     * fraction. Example: at density 2.0 dp(24) gives 48; at density 1.5 dp(1) gives 1.5, cast to
     * 1.
     */
    private int dp(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                getResources().getDisplayMetrics());
    }
}
