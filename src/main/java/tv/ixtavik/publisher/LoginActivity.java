/*
 * Shows the sign-in screen and sends the user on to PushStreamActivity in one of three cases: a
 * non-empty stored token at creation, a successful two-step login, or a skip chosen from an
 * empty-field dialog. onCreate sets the layout and checks the token before installUI wires the
 * buttons and focus listeners. A login click validates both fields, disables the button and shows
 * a progress hud, then sends the credentials. An accepted reply replaces the stored user data and
 * chains an account-info request whose reply records the account type. Each failure re-enables the
 * button and hides the hud, and onStop blanks both fields.
 */
package tv.ixtavik.publisher;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;

import cz.msebera.android.httpclient.Header;

import io.fabric.sdk.android.Fabric;

import org.json.JSONException;
import org.json.JSONObject;

import tv.ixtavik.publisher.customviews.Hud;
import tv.ixtavik.publisher.data.UserInformationDataAccessor;
import tv.ixtavik.publisher.network.JsonResponseHandler;
import tv.ixtavik.publisher.network.LoginNet;
import tv.ixtavik.publisher.tools.ExitThisApp;
import tv.ixtavik.publisher.tools.LogManager;
import tv.ixtavik.publisher.tools.Tools;

/**
 * 登录界面
 */
public class LoginActivity extends Activity
{
    private Button screamButton;
    private Button loginButton;
    /**
     * Both input fields are read by the login listener and blanked by customOnStop; installUI
     * assigns them during onCreate, before the activity can be stopped.
     */
    private EditText accountEditText;
    private EditText passwordEditText;
    private View lineView;
    private ImageView logoImageView;

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LogManager.LogLoginActivityClass(this.getLocalClassName()+" has been destroied.");
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // customInitilizer must run first because it calls setContentView; without that layout,
        // installUI's findViewById calls would return null and the first setter would throw.
        customInitilizer();
        installUI();
    }

    @Override
    protected void onStop() {
        super.onStop();
        customOnStop();
    }

    private void customInitilizer()
    {
        setContentView(R.layout.login);
        // Registers the Crashlytics kit with Fabric for this activity before any other setup.
        Fabric.with(this, new Crashlytics());
        ExitThisApp.shareExitThisApp().addActivity(this);
        UserInformationDataAccessor dataAccessor = new UserInformationDataAccessor(this);
        // A non-empty stored token counts as an existing session, so PushStreamActivity is
        // launched at once; this activity is not finished, and onCreate still goes on to install
        // its UI.
        if (!dataAccessor.gainToken().equals("")){
            Intent intent = new Intent(this,PushStreamActivity.class);
            startActivity(intent);
        }
    }

    /**
     * Runs on every stop, including after PushStreamActivity is launched, so typed credentials are
     * gone when this screen is shown again.
     */
    private void customOnStop()
    {
        accountEditText.setText("");
        passwordEditText.setText("");
    }

    private void installUI()
    {
        lineView = findViewById(R.id.login_lineview);
        lineView.setBackgroundColor(Color.WHITE);
        // The cast requires lineView's layout params to be RelativeLayout params; any other parent
        // layout would throw ClassCastException here.
        RelativeLayout.LayoutParams relativeLayoutParams = (RelativeLayout.LayoutParams) lineView.getLayoutParams();
        // Height comes from the screen width and start margin from the screen height, multiplied
        // before the integer division; a 1080 by 1920 screen gives 1080*2/3 = 720 for the height
        // and 1920*3/8 = 720 for the margin.
        relativeLayoutParams.height = Tools.gainScreenWidth(this)*2/3;
        relativeLayoutParams.setMarginStart(Tools.gainScreenHeight(this)*3/8);
        lineView.setLayoutParams(relativeLayoutParams);

        //取得直播按钮
        screamButton = findViewById(R.id.login_pushstreambutton);
        screamButton.setOnClickListener(screamButtonListener);

        //登录按钮
        loginButton = findViewById(R.id.login_loginbutton);
        loginButton.setOnClickListener(loginButtonListener);

        //帐号输入框
        accountEditText = findViewById(R.id.login_accountedittext);
        accountEditText.setOnFocusChangeListener(accountEditTextFocusListener);

        //密码输入框
        passwordEditText = findViewById(R.id.login_passwordedittext);
        passwordEditText.setOnFocusChangeListener(passwordEditTextFocusListener);
    }

    /**
     * This button and both dialogs' skip choices go through jumpToConfigration, opening the
     * push-stream screen without any login.
     */
    View.OnClickListener screamButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            jumpToConfigration();
        }
    };

    View.OnClickListener loginButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The account is checked before the password and each check returns after its dialog,
            // so a click shows at most one dialog and the request is sent only when both fields
            // hold text.
            if (TextUtils.isEmpty(accountEditText.getText())){
                AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
                // The positive choice puts focus back on the empty field; the negative one drops
                // its focus and opens the push-stream screen without signing in.
                builder.setTitle("用户名为空").setMessage("请输入用户名").setPositiveButton("继续输入", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        accountEditText.requestFocus();
                    }
                }).setNegativeButton("跳过本次登录", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        accountEditText.clearFocus();
                        jumpToConfigration();
                    }
                }).show();
                return;
            }
            if (TextUtils.isEmpty(passwordEditText.getText())){
                AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
                builder.setTitle("密码为空").setMessage("请输入密码").setPositiveButton("继续输入", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        passwordEditText.requestFocus();
                    }
                }).setNegativeButton("跳过本次登录", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        passwordEditText.clearFocus();
                        jumpToConfigration();
                    }
                }).show();
                return;
            }
            // The button stays disabled, blocking repeat submissions, until a makeCommonSettings
            // call re-enables it on whichever reply ends the flow.
            loginButton.setEnabled(false);
            Hud.showIndetermineHud(LoginActivity.this);
            LoginNet.loginResquest(accountEditText.getText().toString(), passwordEditText.getText().toString(), new JsonResponseHandler(){
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    super.onSuccess(statusCode, headers, response);
                    try {
                        // The comparison lowercases the status first, so "Y" and "y" both count as
                        // accepted; a missing status key throws JSONException and goes to the
                        // catch below.
                        if (response.getString("status").toLowerCase().equals("y")){
                            final UserInformationDataAccessor dataAccessor = new UserInformationDataAccessor(LoginActivity.this);
                            // clearAllUser is called before the three writes, so the new expiry,
                            // token and typed account name are stored after the clear rather than
                            // removed by it.
                            dataAccessor.clearAllUser();
                            dataAccessor.writeExpirtTime(response.getString("expire_time"));
                            dataAccessor.writeToken(response.getString("token"));
                            dataAccessor.writeUserName(accountEditText.getText().toString());
                            // PushStreamActivity is opened after this reply even when account_type
                            // is missing, in which case only a toast shows the JSON error and no
                            // account type is written; if the request fails, the token stays
                            // stored but the user remains here.
                            LoginNet.accountInfoResquest(LoginActivity.this, new JsonResponseHandler(){
                                @Override
                                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                                    super.onSuccess(statusCode, headers, response);
                                    try {
                                        int accountType = response.getInt("account_type");
                                        dataAccessor.writeAccountType(accountType);
                                    } catch (JSONException e) {
                                        Toast.makeText(LoginActivity.this,e.getLocalizedMessage(),Toast.LENGTH_SHORT).show();
                                    }
                                    Intent intent = new Intent();
                                    intent.setClass(LoginActivity.this,PushStreamActivity.class);
                                    startActivity(intent);
                                    makeCommonSettings();
                                }

                                @Override
                                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                                    super.onFailure(statusCode, headers, throwable, errorResponse);
                                    Toast.makeText(LoginActivity.this,throwable.getLocalizedMessage(),Toast.LENGTH_SHORT).show();
                                    makeCommonSettings();
                                }

                                // Releases the button and hud held since the login click; both
                                // outcomes of the account-info reply call it.
                                private void makeCommonSettings(){
                                    loginButton.setEnabled(true);
                                    Hud.hideIndeterminedHud();
                                }
                            });
                            // The button and spinner wait for the account-info reply.
                            return;
                        } else {
                            // A rejected login clears stored user data and then shows the server's
                            // msg text; if msg is absent, getString throws and the catch clears
                            // the data a second time.
                            new UserInformationDataAccessor(LoginActivity.this).clearAllUser();
                            Toast.makeText(LoginActivity.this,response.getString("msg"),Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        Toast.makeText(LoginActivity.this,e.getLocalizedMessage(),Toast.LENGTH_SHORT).show();
                        new UserInformationDataAccessor(LoginActivity.this).clearAllUser();
                    }
                    // This runs on every outcome of the login reply except the accepted one, whose
                    // account-info request ends it instead.
                    makeCommonSettings();
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    super.onFailure(statusCode, headers, throwable, errorResponse);
                    // A status code of zero or less gets a fixed network-error toast, while a
                    // positive code shows the throwable's own message.
                    if (statusCode <= 0) {
                        Toast.makeText(LoginActivity.this,"网络错误",Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(LoginActivity.this,throwable.getLocalizedMessage(),Toast.LENGTH_SHORT).show();
                    }
                    makeCommonSettings();
                }

                private void makeCommonSettings(){
                    loginButton.setEnabled(true);
                    Hud.hideIndeterminedHud();
                }
            });
        }
    };

    /**
     * Switches the field background and its icon between the focused and normal resources; the
     * icon view is looked up again on each focus change.
     */
    View.OnFocusChangeListener accountEditTextFocusListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            ImageView accountImageView = findViewById(R.id.login_accountimageview);
            if (hasFocus){
                accountEditText.setBackgroundResource(R.drawable.login_edittextfocusstyle);
                accountImageView.setBackgroundResource(R.mipmap.login_usernamehighlight);
            } else {
                accountEditText.setBackgroundResource(R.drawable.login_edittextnormalstyle);
                accountImageView.setBackgroundResource(R.mipmap.login_usernamenormal);
            }
        }
    };

    View.OnFocusChangeListener passwordEditTextFocusListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            ImageView passwordImageView = findViewById(R.id.login_passwordimageview);
            if (hasFocus){
                passwordEditText.setBackgroundResource(R.drawable.login_edittextfocusstyle);
                passwordImageView.setBackgroundResource(R.mipmap.login_password_highlight);
            } else {
                passwordEditText.setBackgroundResource(R.drawable.login_edittextnormalstyle);
                passwordImageView.setBackgroundResource(R.mipmap.login_password_normal);
            }
        }
    };

    /**
     * Only starts PushStreamActivity; this activity is not finished here.
     */
    private void jumpToConfigration()
    {
        Intent intent = new Intent();
        intent.setClass(LoginActivity.this,PushStreamActivity.class);
        startActivity(intent);
    }
}
