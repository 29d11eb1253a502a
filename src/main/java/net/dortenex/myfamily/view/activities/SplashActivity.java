/*
 * Shows a full-screen splash in the theme's primary color with the app version, then after one
 * second picks the first screen. That step raises a stored start counter by one and routes
 * accordingly. A counter of 1 opens the get-started screen; otherwise exactly one family opens
 * that family's map, and any other family count opens the main screen. Each branch also logs a
 * Firebase event. Because onStop drops the pending step and onStart posts it again, the counter
 * rises only when the step actually runs.
 */
package net.dortenex.myfamily.view.activities;

import android.os.Bundle;
import android.os.Handler;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import net.dortenex.myfamily.BaseActivity;
import net.dortenex.myfamily.Navigator;
import net.dortenex.myfamily.R;
import net.dortenex.myfamily.model.Model;
import net.dortenex.myfamily.model.log.Logger;
import net.dortenex.myfamily.theme.ThemeManager;

public class SplashActivity extends BaseActivity {

    FrameLayout splashBackground;
    ImageView logoImage;
    TextView versionText, infoText;
    // runs the delayed step to the next screen; onStop drops it and the next onStart posts it anew
    final Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Logger.msg("SplashActivity", "OnCreate");

        // The fullscreen flag hides the status bar while the splash shows.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_splash);

        splashBackground = (FrameLayout) findViewById(R.id.splash_color);
        logoImage = (ImageView) findViewById(R.id.imgSplash);
        versionText = (TextView) findViewById(R.id.splash_txt_version);
        infoText = (TextView) findViewById(R.id.splash_info);

        splashBackground.setBackgroundColor(ThemeManager.currentTheme.primaryColor);

        String version = Model.getInstance().getVersionApp(SplashActivity.this);
        versionText.setText(version);

    }

    @Override
    protected void onStart() {
        super.onStart();
        Logger.msg("SplashActivity", "onStart");

        handler.postDelayed(
                new Runnable() {
                    public void run() {
                        try {

                            // The counter is written before it is read back, so on the very first
                            // run 0 becomes 1 and the first branch opens get-started; a later run
                            // with, say, 4 becomes 5 and skips it.
                            Model.getInstance().master.setCount_started(getApplicationContext(), (Model.getInstance().master.getCount_started(getApplicationContext()) + 1));

                            if (Model.getInstance().master.getCount_started(getApplicationContext()) == 1) {
                                Navigator.openGetStarted(SplashActivity.this.activity);
                                // Analytics failures are caught on their own so they never affect
                                // the navigation already started.
                                try {
                                    Bundle bundle = new Bundle();
                                    bundle.putString("start_1", "Первый запуск!");
                                    firebaseAnalytics.logEvent("start_1", bundle);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } else if (Model.getInstance().master.getFamilies().size() == 1) {
                                // With exactly one family the map opens directly on that family's
                                // cache ID; zero or several families fall through to the main
                                // screen.
                                Navigator.openMap(SplashActivity.this.activity, Model.getInstance().master.getFamilies().get(0).getCacheID(), false);
                                try {
                                    Bundle bundle = new Bundle();
                                    bundle.putString("start", "Запуск!");
                                    firebaseAnalytics.logEvent("start", bundle);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } else {
                                try {
                                    Bundle bundle = new Bundle();
                                    bundle.putString("start", "Запуск!");
                                    firebaseAnalytics.logEvent("start", bundle);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                Navigator.openMain(SplashActivity.this.activity);
                            }
                        } catch (Exception ex) {
                            // Any failure while reading the model or navigating is only printed,
                            // leaving the splash on screen.
                            ex.printStackTrace();

                        }
                    }
                },
                1000);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Logger.msg("SplashActivity", "onResume");
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        handler.removeCallbacksAndMessages(null);
        Logger.msg("SplashActivity", "onStop ОЧИСТКА ПАМЯТИ");
    }

    @Override
    protected void onDestroy() {
        Logger.msg("SplashActivity", "onDestroy");
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }
}
