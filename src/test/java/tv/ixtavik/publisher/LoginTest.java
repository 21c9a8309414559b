/*
 * Runs LoginActivity against the publisher service. An accepted login stores the token, user name
 * and account type in the USERDATA preferences and opens the push page logged in. A rejected login
 * and an unreachable service each show a toast. An empty account opens a dialog. The skip button
 * opens the push page logged out. A stored token that has not expired skips the login screen at
 * start.
 */
package tv.ixtavik.publisher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.Button;
import android.widget.EditText;

import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import tv.ixtavik.publisher.settings.ScreamConfiguration;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    private LoginActivity login;

    @Before
    public void setUp() throws Exception {
        Backend.start();
        // setup() takes the activity through create, start and resume to a visible state, as a
        // real launch would.
        login = Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    private void logIn(String email, String password) {
        ((EditText) login.findViewById(R.id.login_accountedittext)).setText(email);
        ((EditText) login.findViewById(R.id.login_passwordedittext)).setText(password);
        // The login request is asynchronous, so callers wait on the main looper for its outcome.
        login.findViewById(R.id.login_loginbutton).performClick();
    }

    private SharedPreferences userData() {
        // Mode 0 is MODE_PRIVATE; this is the preferences file that the activity writes.
        return login.getSharedPreferences("USERDATA", 0);
    }

    @Test
    public void acceptedLoginStoresTheUserAndOpensThePushPageLoggedIn() throws Exception {
        logIn("host@example.com", "secret1");
        // Waits until the response callback has started the next activity.
        Backend.loopUntil(() -> shadowOf(login).peekNextStartedActivity() != null);

        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(PushStreamActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(36, userData().getString("TOKEN", "").length());
        assertEquals("host@example.com", userData().getString("USER_NAME", ""));
        assertEquals(1, userData().getInt("ACCOUNTTPYE", 0));
        assertTrue(ScreamConfiguration.shareScreamConfiguration().isLoginStatus());

        // Building the push page from the same Intent shows the logged-in user's name on its
        // back-to-login button.
        PushStreamActivity page = Robolectric.buildActivity(PushStreamActivity.class, next).setup().get();
        assertEquals("host@example.com",
                ((Button) page.findViewById(R.id.pushstreamlayout_backtologinbutton)).getText().toString());
    }

    @Test
    public void rejectedLoginShowsTheServersMessage() throws Exception {
        logIn("host@example.com", "wrong");
        Backend.loopUntil(() -> ShadowToast.getTextOfLatestToast() != null);

        // The server's message is shown in the toast as it stands.
        assertEquals("用户名或密码错误", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(login).getNextStartedActivity());
        assertEquals("", userData().getString("TOKEN", ""));
        // After the failure the login button is enabled again, so the user can retry.
        assertTrue(login.findViewById(R.id.login_loginbutton).isEnabled());
    }

    @Test
    public void emptyAccountOpensTheDialogWhoseSkipButtonOpensThePushPage() {
        logIn("", "secret1");

        // The dialog is read without running the looper, so it opens synchronously on the click.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("用户名为空", shadowOf(dialog).getTitle().toString());
        // The negative button skips to the push page. idle() then runs the work the click posted
        // before the started activity is read.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(PushStreamActivity.class.getName(),
                shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void noServerShowsTheNetworkError() throws Exception {
        // With the service stopped, the login request cannot connect.
        Backend.stopService();
        try {
            logIn("host@example.com", "secret1");
            Backend.loopUntil(() -> ShadowToast.getTextOfLatestToast() != null);
            assertEquals("网络错误", ShadowToast.getTextOfLatestToast());
        } finally {
            // Restarted on the same port that the login URL holds, so the system properties stay
            // valid for later tests.
            Backend.startService(URI.create(System.getProperty("publisher.loginUrl")).getPort());
        }
    }

    @Test
    public void skipButtonOpensThePushPageLoggedOut() {
        login.findViewById(R.id.login_pushstreambutton).performClick();
        Intent next = shadowOf(login).getNextStartedActivity();
        PushStreamActivity page = Robolectric.buildActivity(PushStreamActivity.class, next).setup().get();

        // Logged out, the button invites a login, the address label carries no address, and the
        // address field can be edited.
        assertEquals("登录示例直播>>",
                ((Button) page.findViewById(R.id.pushstreamlayout_backtologinbutton)).getText().toString());
        assertEquals("推流地址:", ((android.widget.TextView) page.findViewById(R.id.pushscreamlayout_urlpathtextview)).getText().toString());
        assertTrue(page.findViewById(R.id.textView3).isEnabled());
    }

    @Test
    public void storedTokenSkipsLoginUntilItExpires() {
        // The expiry is stored as text in this pattern under EXPIRT_TIME_KEY.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // One hour ahead, so the token is still valid. commit() writes synchronously, before the
        // next activity reads the preferences.
        userData().edit().putString("TOKEN", "stored-token")
                .putString("EXPIRT_TIME_KEY", format.format(new Date(System.currentTimeMillis() + 3600000))).commit();
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals(PushStreamActivity.class.getName(),
                shadowOf(again).getNextStartedActivity().getComponent().getClassName());

        // One second in the past, so the token has expired and the login screen stays open.
        userData().edit().putString("EXPIRT_TIME_KEY", format.format(new Date(System.currentTimeMillis() - 1000))).commit();
        LoginActivity expired = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertNull(shadowOf(expired).getNextStartedActivity());
    }
}
