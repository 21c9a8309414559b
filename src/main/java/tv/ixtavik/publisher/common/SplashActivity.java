/*
 * Supplies its layout id, and from initViews posts one delayed task that starts the login screen
 * and then finishes this activity.
 */
package tv.ixtavik.publisher.common;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import tv.ixtavik.publisher.LoginActivity;
import tv.ixtavik.publisher.R;

/**
 * Launcher screen: shows the splash layout for a moment, then opens the login screen.
 */
public class SplashActivity extends BaseActivity {

    /**
     * 1500 ms, so the splash stays up for 1.5 seconds.
     */
    private static final long SPLASH_MILLIS = 1500;

    @Override
    public int getLayoutId() {
        return R.layout.activity_splash;
    }

    @Override
    public void initViews(Bundle savedInstanceState) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                startActivity(new Intent(SplashActivity.this, LoginActivity.class));
                // Finishing removes the splash from the back stack, so back from the login screen
                // does not return here.
                finish();
            }
        }, SPLASH_MILLIS);
    }
}
