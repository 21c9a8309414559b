/*
 * Follows the launch path: the splash screen starts nothing at once, then after two seconds of
 * idle time it starts the login screen and finishes itself. The login screen it leads to has its
 * account and password fields, its login button with the expected text, and its push button.
 */
package tv.ixtavik.publisher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import tv.ixtavik.publisher.common.SplashActivity;
import tv.ixtavik.publisher.common.SplashActivity_ViewBinding;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherShowsSplashThenLoginScreen() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertEquals(null, shadowOf(splash).getNextStartedActivity());
        // The bind field holds the generated view binding, which shows binding ran during setup.
        assertTrue(ReflectionHelpers.getField(splash, "bind") instanceof SplashActivity_ViewBinding);

        // Two seconds of main-looper time is enough for the splash's delayed start of the login
        // screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
        assertNotNull((EditText) login.findViewById(R.id.login_accountedittext));
        assertNotNull((EditText) login.findViewById(R.id.login_passwordedittext));
        assertEquals("登录", ((Button) login.findViewById(R.id.login_loginbutton)).getText().toString());
        assertNotNull((Button) login.findViewById(R.id.login_pushstreambutton));
    }
}
