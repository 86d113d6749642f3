/*
 * Drives the login screen. On each resume it either sends an already logged-in user to the main
 * screen after a one-second splash, or shows the login form and first asks the selected server
 * whether ESIA login is offered. That check runs as AsyncCheckEsia, and its result decides which
 * of the plain login fields, the ESIA button or an unavailability message are shown; a failed
 * check reschedules itself every ten seconds until it gets a result or cancelRequestCheckEsia
 * drops it. Plain login runs as AsyncLogin with the FCM token saved by the Firebase callback,
 * while ESIA login goes through a separate activity and, on RESULT_OK, also ends in AsyncLogin
 * with null credentials. A server picked in DialogServers comes back through onServerChanged,
 * which stores it and restarts the ESIA check.
 */
package ru.obvevex.mydiary;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.messaging.FirebaseMessaging;

import ru.obvevex.mydiary.api.RequestCheckEsia;
import ru.obvevex.mydiary.api.RequestLogin;
import ru.obvevex.mydiary.api.ResultCheckEsia;
import ru.obvevex.mydiary.api.ResultLogin;
import ru.obvevex.mydiary.api.Server;
import ru.obvevex.mydiary.dialog.DialogDebugMode;
import ru.obvevex.mydiary.dialog.DialogError;
import ru.obvevex.mydiary.dialog.DialogServers;
import ru.obvevex.mydiary.manager.AuthManager;
import ru.obvevex.mydiary.manager.FcmManager;
import ru.obvevex.mydiary.manager.UserInfoManager;
import ru.obvevex.mydiary.tools.Logger;
import ru.obvevex.mydiary.tools.Tools;
import ru.obvevex.mydiary.view.ButtonRobotoLight;
import ru.obvevex.mydiary.view.ProgressHUD;

/**
 * Активность c формой логина.
 */
public class ActivityLogin extends BaseActivity implements
        View.OnClickListener, DialogServers.OnServerChangeListener, DialogDebugMode.DialogDebugModeCallback {

    private static final String DEBUG_DIALOG_TAG = "debug_dialog";
    private static String TAG = "ActivityLogin";
    /**
     * Intent extra key; getIntent() puts false under it, while a launcher start carries no such
     * extra and so reads as true in onCreate.
     */
    private static String EXTRA_START_BY_ICON = "by_icon";
    private EditText mUrl;
    private EditText mLogin;
    private EditText mPassword;
    private ButtonRobotoLight mBtnLogin;
    private ButtonRobotoLight mBtnEsia;
    private View mView; // вью всей активности для вызова snackbar
    private boolean isEsiaProcessing; // флаг что сейчас идет вход через есиа
    private boolean isStartByIcon; // флаг что сейчас запуск по иконке приложения
    private TextView loginUnavailableError;
    private View loginMainContent;
    /**
     * Set true by AsyncCheckEsia.onPostExecute and reset on a failed check; while true,
     * makeRequestCheckEsia returns at once, so repeated resumes do not query the server again, and
     * onServerChanged clears it to force a new query.
     */
    private boolean esiaChecked = false;
    /**
     * The retry handler and its runnable are non-null only while a retry after a failed ESIA check
     * is pending; cancelRequestCheckEsia removes the runnable and nulls both.
     */
    private Handler handlerCheckEsiaRetry;
    private Runnable runCheckEsiaRetry;
    /**
     * Holds the pending move to the main screen after the splash; onPause drops it and the next
     * onResume posts it again.
     */
    private Handler handlerAutoLogin;
    /**
     * The latest ESIA check; makeRequestCheckEsia cancels it before starting a new one, and the
     * field is not cleared when the task completes.
     */
    private AsyncCheckEsia asyncCheckEsia = null;
    /**
     * Kept so a second triple tap does not stack another dialog while this one is visible.
     */
    private DialogDebugMode debugDialog;

    /**
     * Builds the intent for coming back to login from elsewhere: CLEAR_TOP removes activities
     * above an existing login instance, NEW_TASK allows a start from a non-activity context, and
     * the false extra marks the start as not by icon, so no splash animation plays.
     */
    public static Intent getIntent(final Context context) {
        final Intent intent = new Intent(context, ActivityLogin.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(EXTRA_START_BY_ICON, false);
        return intent;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mView = View.inflate(this, R.layout.activity_login, null);
        setContentView(mView);

        // A missing extra defaults to true, so only intents built by getIntent(Context) turn the
        // splash animation off.
        isStartByIcon = getIntent().getBooleanExtra(EXTRA_START_BY_ICON, true);
        isEsiaProcessing = false;

        // список нужных View
        mBtnLogin = findViewById(R.id.login_btnLogin);
        mBtnEsia = findViewById(R.id.login_btnEsia);
        loginMainContent = findViewById(R.id.login_main_content2);
        // The plain login fields start hidden; only a completed ESIA check in
        // AsyncCheckEsia.onPostExecute makes them visible.
        loginMainContent.setVisibility(View.GONE);
        loginUnavailableError = findViewById(R.id.login_unavailable_text);

        mBtnLogin.setOnClickListener(this);
        mBtnEsia.setOnClickListener(this);
        mLogin = findViewById(R.id.login_login);
        mPassword = findViewById(R.id.login_password);
        mUrl = findViewById(R.id.login_url);
        mUrl.setOnClickListener(this);
        fillFields();

        // A recreated activity, for example after a rotation on a tablet, skips the splash
        // animation.
        if (savedInstanceState != null) {
            isStartByIcon = false;
        }

        // На телефонах только портретная ориентация, на планшетах - любая
        if (Tools.isTablet()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // Asks the user to install or update Google Play services if needed; the returned task is
        // not awaited.
        GoogleApiAvailability.getInstance().makeGooglePlayServicesAvailable(this);

        // The token arrives asynchronously and is stored in FcmManager; AsyncLogin.onPreExecute
        // reads whatever id FcmManager holds at that moment.
        FirebaseMessaging.getInstance()
                .getToken()
                .addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(Task<String> task) {
                        if (!task.isSuccessful()) {
                            Logger.w(TAG, "getInstanceId failed:" + task.getException());
                        } else {
                            String token = task.getResult();
                            FcmManager.getInstance(ActivityLogin.this).storeRegistrationId(token);
                        }
                    }
                });

        // Keep the soft keyboard hidden on start.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        // Triple tap on the title opens the debug mode dialog
        findViewById(R.id.login_title).setOnTouchListener(new View.OnTouchListener() {
            private Handler handler = new Handler();
            private int numberOfTaps = 0;
            private long lastTapTimeMs = 0;
            private long touchDownMs = 0;

            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(final View v, final MotionEvent event) {
                // Returning true for every event consumes the whole gesture, so this listener gets
                // the ACTION_UP that follows each ACTION_DOWN.
                switch (event.getAction()) {

                    case MotionEvent.ACTION_DOWN:
                        touchDownMs = System.currentTimeMillis();
                        break;

                    case MotionEvent.ACTION_UP:
                        handler.removeCallbacksAndMessages(null);
                        // A hold longer than five tap timeouts counts as a press and resets the
                        // series; if the tap timeout is 100 ms, any hold over 500 ms resets it.
                        if (isPressGesture(touchDownMs)) {
                            numberOfTaps = 0;
                            lastTapTimeMs = 0;
                        } else {
                            // A tap within the double-tap timeout of the last one extends the
                            // series, otherwise a new series starts at one; with a 300 ms timeout,
                            // taps at 0, 200 and 400 ms count 1, 2, 3 and open the dialog.
                            if (isAnotherTap(numberOfTaps, lastTapTimeMs)) {
                                numberOfTaps++;
                            } else {
                                numberOfTaps = 1;
                            }
                            lastTapTimeMs = System.currentTimeMillis();
                            // The count drops to zero after the dialog opens, so the next tap
                            // fails isAnotherTap and starts a fresh series at one.
                            if (numberOfTaps == 3) {
                                showDebugDialog();
                                numberOfTaps = 0;
                            }
                            // The listener consumes the touch, so the click is fired here for
                            // accessibility services that expect one.
                            v.performClick();
                        }
                        break;

                    default:
                        break;
                }
                return true;
            }

            private boolean isPressGesture(final long touchDownMs) {
                final int tapTimeoutX5 = 5 * ViewConfiguration.getTapTimeout();
                return (System.currentTimeMillis() - touchDownMs > tapTimeoutX5);
            }

            private boolean isAnotherTap(final int numberOfTaps, final long lastTapTimeMs) {
                return numberOfTaps > 0
                        && System.currentTimeMillis() - lastTapTimeMs < ViewConfiguration.getDoubleTapTimeout();
            }
        });

    }

    private void showDebugDialog() {
        if (debugDialog != null && debugDialog.isVisible()) {
            return;
        }
        debugDialog = new DialogDebugMode();
        debugDialog.show(getSupportFragmentManager(), DEBUG_DIALOG_TAG);
    }

    /**
     * Callback from DialogDebugMode: only an exact match with the fixed password flips the
     * app-wide debugMode, so entering it twice returns to production; any other input is ignored
     * without feedback. The flag later picks the list variant in DialogServers.
     */
    @Override
    public void onDebugPasswordEntered(final String password) {
        if (password.equals("1q2w3e$R")) {
            App.instance.debugMode = !App.instance.debugMode;
            if (App.instance.debugMode) {
                Toast.makeText(this, getString(R.string.mode_changed_to_debug), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this, getString(R.string.mode_changed_to_prod), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Заполняет поля ввода данными.
     */
    private void fillFields() {
        String url = UserInfoManager.getServerUrl();
        String name = UserInfoManager.getServerName();
        final String login = UserInfoManager.getLogin();
        // The server field shows the stored name only when both the URL and the name are
        // non-empty; otherwise it keeps its layout text.
        if (url != null && url.length() > 0 && name != null && name.length() > 0) {
            mUrl.setText(name);
        }
        mLogin.setText(login);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The flag is set when the ESIA activity is launched and cleared only in login(), so
        // resumes after the ESIA activity returns skip auto-login and the ESIA check until a plain
        // login is tried.
        if (isEsiaProcessing) {
            return;
        }

        // Если пользователь уже залогинен, можно сразу идти на главное окно
        tryAutoLogin();
        // Cleared after the first resume, so the splash animation plays at most once per start by
        // icon.
        isStartByIcon = false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Drops the pending move to the main screen if the user leaves during the one-second
        // splash; tryAutoLogin on the next resume posts a new one.
        if (handlerAutoLogin != null) {
            handlerAutoLogin.removeCallbacksAndMessages(null);
        }
    }

    @Override
    protected void onDestroy() {
        // Removes a pending ESIA retry so its runnable does not run after the activity is
        // destroyed.
        cancelRequestCheckEsia();
        super.onDestroy();
    }

    /**
     * Попытка автоматического логина.
     */
    private void tryAutoLogin() {
        // This view is the one the splash fades in; it is separate from loginMainContent, which
        // the ESIA check toggles.
        final View mainContent = findViewById(R.id.login_main_content);
        final View splashIcon = findViewById(R.id.login_splash_icon);
        try {
            // Logged in: the splash stays up for one second, then ActivityMain opens and this
            // activity finishes.
            if (AuthManager.isLoggedIn()) {
                splashIcon.setVisibility(View.VISIBLE);
                handlerAutoLogin = new Handler();
                handlerAutoLogin.postDelayed(
                        new Runnable() {
                            @Override
                            public void run() {
                                final Intent intent = new Intent(
                                        ActivityLogin.this,
                                        ActivityMain.class
                                );
                                startActivity(intent);
                                // Stops a pending ESIA retry before finishing.
                                cancelRequestCheckEsia();
                                finish();
                            }
                        },
                        1000L
                );
            } else {
                // Проверяем доступность esia и показываем форму логина
                makeRequestCheckEsia(true);
                // Start by icon: after a one-second pause the splash shrinks to its centre over
                // one second while the form fades from transparent to opaque on the same timing,
                // so both run from 1000 to 2000 ms after start.
                if (isStartByIcon) {
                    splashIcon.setVisibility(View.VISIBLE);
                    ScaleAnimation scaleAnim = new ScaleAnimation(
                            1f, 0f, 1f, 0f,
                            Animation.RELATIVE_TO_SELF, 0.5f,
                            Animation.RELATIVE_TO_SELF, 0.5f
                    );
                    scaleAnim.setStartOffset(1000L);
                    scaleAnim.setDuration(1000L);
                    scaleAnim.setAnimationListener(new Animation.AnimationListener() {

                        @Override
                        public void onAnimationStart(final Animation animation) {
                        }

                        @Override
                        public void onAnimationRepeat(final Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(final Animation animation) {
                            // Hidden at the end because the shrink transform stops applying once
                            // the animation ends.
                            splashIcon.setVisibility(View.GONE);
                        }
                    });
                    splashIcon.startAnimation(scaleAnim);

                    AlphaAnimation alphaAnim = new AlphaAnimation(0f, 1f);
                    alphaAnim.setDuration(1000L);
                    alphaAnim.setStartOffset(1000L);
                    alphaAnim.setAnimationListener(new Animation.AnimationListener() {

                        @Override
                        public void onAnimationStart(final Animation animation) {
                            // The form is made visible from the listener so the view being faded
                            // in is actually drawn.
                            mainContent.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onAnimationRepeat(final Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(final Animation animation) {
                        }
                    });
                    mainContent.startAnimation(alphaAnim);
                } else {
                    // Not a start by icon: the form shows at once and the splash is hidden.
                    mainContent.setVisibility(View.VISIBLE);
                    splashIcon.setVisibility(View.GONE);
                }
            }
        } catch (Exception e) {
            // если что-то упало при инициализации
            // значит нужно заново попробовать залогиниться
            mainContent.setVisibility(View.VISIBLE);
            // On any exception, the form is shown instead of the splash and the stored password is
            // cleared, so the user has to log in again.
            splashIcon.setVisibility(View.GONE);
            UserInfoManager.setPassword(null);
            e.printStackTrace();
        }
    }

    /**
     * The ESIA and login buttons take the server URL from UserInfoManager, not from mUrl, which
     * shows only the server's name. The URL case falls through to default, which only breaks.
     */
    @SuppressWarnings("fallthrough")
    @Override
    public void onClick(final View v) {
        switch (v.getId()) {
            case R.id.login_btnEsia:
                loginEsia(UserInfoManager.getServerUrl());
                break;
            case R.id.login_btnLogin:
                login(UserInfoManager.getServerUrl(),
                        UserInfoManager.getServerName(),
                        mLogin.getText().toString(),
                        mPassword.getText().toString());
                break;
            case R.id.login_url:
                // The dialog's list depends on debugMode; the chosen server comes back through
                // onServerChanged.
                final DialogServers dialog = DialogServers.getInstance(App.instance.debugMode);
                dialog.show(getSupportFragmentManager(), "server_dialog");
            default:
                break;
        }
    }

    /**
     * @param url       - адрес для логина
     * @param title     - заголовок
     * @param username  - пользователь
     * @param userpass  - пароль пользователя
     */
    private void login(final String url, final String title,
                       final String username, final String userpass) {
        // начинаем вход по обычному логину
        UserInfoManager.setLoginTypeEsia(null);

        // The login type is cleared before any check, so even a rejected attempt removes an
        // earlier ESIA mark; when offline, only the snackbar shows and the fields are not checked.
        if (Tools.isOnline()) {
            // Данные корректно введены?
            if (isInputHostOk(url) && isInputLoginOk(username, userpass)) {
                // Clearing the flag lets later resumes run auto-login and the ESIA check again.
                isEsiaProcessing = false;

                // Логиним клиента
                new AsyncLogin(url, title, username, userpass).execute();
            }
        } else {
            Snackbar.make(mView, R.string.no_internet_connection, Snackbar.LENGTH_LONG).show();
        }
    }

    /**
     * Starts ESIA login by url.
     *
     * @param host - адрес для логина
     */
    private void loginEsia(final String host) {
        // начинаем вход через esia
        UserInfoManager.setLoginTypeEsia("esia");

        if (Tools.isOnline()) {
            // Данные корректно введены?
            if (isInputHostOk(host)) {
                // Set before the launch so the onResume that follows the ESIA activity does
                // neither auto-login nor a new ESIA check.
                isEsiaProcessing = true;

                Intent intent = new Intent(ActivityLogin.this, ActivityLoginESIA.class);
                intent.putExtra("host", host);
                // запускаем подключение к esia
                startActivityForResult(intent, ESIA_LOGIN_REQUEST);
                // The login screen is left for the ESIA flow, so a pending availability retry is
                // dropped.
                cancelRequestCheckEsia();
            }
        } else {
            Snackbar.make(mView, R.string.no_internet_connection, Snackbar.LENGTH_LONG).show();
        }
    }


    /**
     * Request code matched in onActivityResult to tell the ESIA result apart from any other.
     */
    static final int ESIA_LOGIN_REQUEST = 1;

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // Check which request we're responding to
        if (requestCode == ESIA_LOGIN_REQUEST) {
            // ESIA login passes null username and password, so on success AsyncLogin also stores
            // null as the login and password; any other result code leaves the form as it is.
            if (resultCode == RESULT_OK) {
                // всё прошло успешно, заходим
                // Логиним клиента
                new AsyncLogin(UserInfoManager.getServerUrl(),
                        UserInfoManager.getServerName(),
                        null,
                        null
                ).execute();
            }
            // если нет, то остаемся на форме логина
        }
    }

    /**
     * Проверяет URL на пустоту.
     */
    private boolean isInputHostOk(final String input) {
        // Clears an earlier error first, so valid input removes it; on success the blue arrow goes
        // back to the right side, where TextView shows its error icon.
        mUrl.setError(null);

        if (input == null || input.length() == 0) {
            mUrl.setError(getString(R.string.login_error_empty_fileds));
            return false;
        }

        mUrl.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.down_arrow_blue, 0);

        return true;
    }

    /**
     * Проверяет login и pass на пустоту
     **/
    private boolean isInputLoginOk(final String inputLogin, final String inputPass) {
        // Both errors are cleared, then only the first empty field, login before password, is
        // marked, and the check stops there.
        mLogin.setError(null);
        mPassword.setError(null);

        if (inputLogin == null || inputLogin.length() == 0) {
            mLogin.setError(getString(R.string.login_error_empty_fileds));
            return false;
        }

        if (inputPass == null || inputPass.length() == 0) {
            mPassword.setError(getString(R.string.login_error_empty_fileds));
            return false;
        }

        return true;
    }

    /**
     * Устанавливает данные сервера
     */
    private void setServerData(final String host, final String title) {
        // Stored through UserInfoManager so that later clicks, login and the ESIA check read this
        // server.
        UserInfoManager.setServerName(title);
        UserInfoManager.setServerURL(host);
    }

    public void showErrorLoginDialog(final String title, final String message) {
        // Skips a finishing activity; showing a fragment dialog after the state is saved throws
        // IllegalStateException, which is caught and logged, so no dialog appears.
        if (isFinishing()) {
            return;
        }
        try {
            final Bundle args = new Bundle();
            args.putString(DialogError.BUNDLE_TITLE, title);
            args.putString(DialogError.BUNDLE_MESSAGE, message);
            DialogError dialog = new DialogError();
            dialog.setArguments(args);
            dialog.show(getSupportFragmentManager(), "dialog_error_login");
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onServerChanged(final Server server) {
        // The field shows the name while the URL is stored; running isInputHostOk clears an
        // earlier empty-server error.
        mUrl.setText(server.getName());
        setServerData(server.getUrl(), server.getName());
        isInputHostOk(server.getUrl());
        // проверяем не поддерживает ли сервер ESIA
        esiaChecked = false;
        // With esiaChecked reset, this starts a fresh check for the new server and cancels any
        // check still running for the old one.
        makeRequestCheckEsia(true);
    }

    /**
     * Проверяет, доступна ли esia на выбранном сервере
     */
    private void makeRequestCheckEsia(final boolean showProgress) {
        // Once a result is known, no new request is made until onServerChanged or a failed check
        // resets the flag.
        if (esiaChecked) {
            return;
        }
        // The inner request and the task are both cancelled, so a cancelled AsyncTask calls
        // onCancelled instead of onPostExecute and a stale result cannot overwrite the UI for the
        // new server.
        if (asyncCheckEsia != null) {
            if (asyncCheckEsia.requestCheckEsia != null) {
                asyncCheckEsia.requestCheckEsia.cancelExecute();
            }
            asyncCheckEsia.cancel(true);
        }

        // Запрос выполняется только если сервер выбран
        String url = UserInfoManager.getServerUrl();
        // With no server stored, no check runs and the plain-login fields stay hidden as set in
        // onCreate.
        if (url != null) {
            asyncCheckEsia = new AsyncCheckEsia(showProgress);
            // The thread-pool executor runs the check in parallel instead of queuing it behind
            // tasks started with execute(), such as AsyncLogin, on the default serial executor.
            asyncCheckEsia.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Affects only a scheduled retry; an AsyncCheckEsia already running is handled in
     * makeRequestCheckEsia.
     */
    private void cancelRequestCheckEsia() {

        Logger.e(getClass().getSimpleName(), "------- cancelRequestCheckEsia --------");

        if (handlerCheckEsiaRetry != null) {
            handlerCheckEsiaRetry.removeCallbacks(runCheckEsiaRetry);
            handlerCheckEsiaRetry = null;
            runCheckEsiaRetry = null;

            Logger.e(getClass().getSimpleName(), "------- cancelRequestCheckEsia CANCELED --------");
        }
    }

    /**
     * Асинхронный логин.
     */
    private class AsyncLogin extends AsyncTask<Void, Void, ResultLogin> {
        private String login;
        private String password;
        private String host;
        private String serverName;
        /**
         * Read on the UI thread in onPreExecute, before the background request is built.
         */
        private String deviceToken;
        /**
         * Each AsyncLogin creates its own HUD, shown in onPreExecute and dismissed in
         * onPostExecute.
         */
        private ProgressHUD mProgressHUD;


        public AsyncLogin(final String url, final String name,
                          final String username, final String userpass) {
            host = url;
            login = username;
            password = userpass;
            serverName = name;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            deviceToken = FcmManager.getInstance(ActivityLogin.this).getRegistrationId();
            if (mProgressHUD == null || !mProgressHUD.isShowing()) {
                mProgressHUD = ProgressHUD.show(ActivityLogin.this);
            }
        }

        @Override
        protected ResultLogin doInBackground(final Void... params) {
            // The app's package name goes into the request along with the credentials and the
            // device token.
            final RequestLogin requestLogin = new RequestLogin(host, login, password, deviceToken, "ru.obvevex.mydiary");
            return AuthManager.login(requestLogin);
        }

        @Override
        protected void onPostExecute(final ResultLogin result) {
            super.onPostExecute(result);
            mProgressHUD.dismiss();
            // A null result means no usable response; the snackbar is shown and nothing is stored.
            if (result == null) {
                Snackbar.make(mView, R.string.error_get_data, Snackbar.LENGTH_LONG).show();
                return;
            }

            // A server message takes priority over the error object and is shown in a dialog.
            if (result.getMessage() != null) {
                showErrorLoginDialog(getString(R.string.error_login_error_title), result.getMessage());
                return;
            }

            // On success the credentials are stored first, then the server, then the password
            // field is emptied, and only after that do ActivityMain start and this activity
            // finish.
            if (result.getError() == null) {
                // успешно
                // запоминаем логин и пароль
                UserInfoManager.setLogin(login);
                UserInfoManager.setPassword(password);

                // запоминаем данные сервера
                setServerData(host, serverName);

                // Обнуляем пароль, чтобы в настройках пароль не отображался
                mPassword.setText("");

                final Intent intent = new Intent(ActivityLogin.this, ActivityMain.class);
                startActivity(intent);
                // Stops an ESIA retry before finishing so it does not fire on a finished activity.
                cancelRequestCheckEsia();
                finish();

            } else if (result.getError() != null) {
                // A non-empty error name is shown as a snackbar, with the SSL error code swapped
                // for localized text; an empty name falls back to the generic error dialog.
                String errorName = result.getError().getErrorName();
                if (!TextUtils.isEmpty(errorName)) {
                    // 789 - невалидный SSL-сертификат
                    if (result.getError().getErrorCode() == RequestLogin.ERROR_CODE_SSL_EXCEPTION) {
                        errorName = getString(R.string.notification_error_ssl_cert_invalid);
                    }
                    Snackbar.make(mView, errorName, Snackbar.LENGTH_LONG).show();
                } else {
                    // показать диалог с ошибкой
                    showErrorLoginDialog(getString(R.string.error_login_error_title),
                            getString(R.string.error_login_error_message));
                }
            }
        }
    }

    /**
     * Отсылает запрос о возможности входа по esia и показывает кнопку или сообщение о недоступности
     * сервиса esia
     */
    private class AsyncCheckEsia extends AsyncTask<Void, Void, ResultCheckEsia> {
        private ProgressHUD mProgressHUD;
        /**
         * Public so makeRequestCheckEsia can cancel the network request itself; set on the worker
         * thread in doInBackground and nulled once a result arrives.
         */
        public RequestCheckEsia requestCheckEsia;
        private final boolean showProgress;

        public AsyncCheckEsia(final boolean showProgress) {
            this.showProgress = showProgress;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Resets both buttons to their plain texts and hides the fields, the ESIA button and
            // the error text, so nothing from the previous server shows while the check runs.
            mBtnLogin.setText(R.string.login_enter);

            loginMainContent.setVisibility(View.GONE);
            mBtnEsia.setVisibility(View.GONE);
            mBtnEsia.setText(R.string.login_enter_esia);
            loginUnavailableError.setVisibility(View.GONE);
            // The first check passes true and shows a HUD; retries pass false and run without
            // blocking the screen.
            if (showProgress) {
                if (mProgressHUD == null || !mProgressHUD.isShowing()) {
                    mProgressHUD = ProgressHUD.show(ActivityLogin.this);
                }
            }
        }

        @Override
        protected ResultCheckEsia doInBackground(final Void... v) {
            requestCheckEsia = new RequestCheckEsia();
            return requestCheckEsia.execute();
        }

        @Override
        protected void onCancelled() {
            // Both cancel callbacks dismiss the HUD, because onPostExecute, which would otherwise
            // do it, is not called after cancel.
            super.onCancelled();

            if (mProgressHUD != null) {
                mProgressHUD.dismiss();
            }
        }

        @Override
        protected void onCancelled(final ResultCheckEsia resultCheckEsia) {
            super.onCancelled(resultCheckEsia);
            if (mProgressHUD != null) {
                mProgressHUD.dismiss();
            }
        }

        @Override
        protected void onPostExecute(final ResultCheckEsia result) {
            super.onPostExecute(result);
            // A finishing activity gets no UI update and esiaChecked stays false.
            if (isFinishing()) {
                return;
            }
            requestCheckEsia = null;
            // Set before the null check; the failure branch below sets it back to false.
            esiaChecked = true;
            if (mProgressHUD != null) {
                mProgressHUD.dismiss();
            }
            if (result != null) {
                // ESIA true shows the ESIA button, plus the plain fields unless ESIA-only; ESIA
                // false and ESIA-only shows the unavailability message; ESIA false otherwise shows
                // only the plain fields.
                if (result.getEsia()) {
                    mBtnEsia.setVisibility(View.VISIBLE);

                    if (!result.isEsiaOnly()) {
                        loginMainContent.setVisibility(View.VISIBLE);
                    }

                    // The new-interface flag changes only the button texts, each built from two
                    // string parts, and only when ESIA is on.
                    if (result.getNewInterface()) {
                        mBtnLogin.setText(
                                Tools.getSpan(
                                        getResources().getString(R.string.login_enter2_1),
                                        1f,
                                        getResources().getString(R.string.login_enter2_2),
                                        0.75f
                                )
                        );
                        mBtnEsia.setText(
                                Tools.getSpan(
                                        getResources().getString(R.string.login_enter_esia2_1),
                                        1f,
                                        getResources().getString(R.string.login_enter_esia2_2),
                                        1f
                                )
                        );
                    }
                } else {
                    if (result.isEsiaOnly()) {
                        mBtnEsia.setVisibility(View.GONE);
                        loginMainContent.setVisibility(View.GONE);
                        loginUnavailableError.setText(getString(R.string.login_unavailable));
                        loginUnavailableError.setVisibility(View.VISIBLE);
                    } else {
                        loginMainContent.setVisibility(View.VISIBLE);
                        mBtnEsia.setVisibility(View.GONE);
                    }
                }
            } else {
                // Попытаемся ещё раз запросить состояние
                esiaChecked = false;
                // A null result means the check failed: the error text shows, the fields stay
                // hidden from onPreExecute, and after 10 s a check runs again without a HUD; each
                // failure schedules the next one until a result arrives or cancelRequestCheckEsia
                // removes it.
                handlerCheckEsiaRetry = new Handler();
                loginUnavailableError.setText(getString(R.string.error_failed_to_login));
                loginUnavailableError.setVisibility(View.VISIBLE);
                runCheckEsiaRetry = new Runnable() {
                    @Override
                    public void run() {
                        makeRequestCheckEsia(false);
                    }
                };
                handlerCheckEsiaRetry.postDelayed(runCheckEsiaRetry, 10000);
            }
        }
    }
}
