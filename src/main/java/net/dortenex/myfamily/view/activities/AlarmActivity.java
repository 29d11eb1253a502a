/*
 * Drives a one-button SOS alarm for one family, whose id arrives in the "familyId" intent extra;
 * with no matching family the screen finishes at once. Each click reads the alarm flag on
 * Model.getInstance().master and either starts the alarm (a 10-second countdown in sosText, flag
 * set, button blinking via Utils, AlarmService started with the family id) or stops it (countdown
 * cancelled, flag cleared, blinking ended, service stopped). onStart fetches the button's shape
 * drawable, which onResume, startAlarm and stopAlarm recolour, and onResume resumes blinking when
 * the flag is already set. The countdown timer is shared state, cancelled by stopAlarm and
 * onDestroy.
 */
package net.dortenex.myfamily.view.activities;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import net.dortenex.myfamily.BaseActivity;
import net.dortenex.myfamily.R;
import net.dortenex.myfamily.model.Model;
import net.dortenex.myfamily.model.entity.family.Family;
import net.dortenex.myfamily.model.log.Logger;
import net.dortenex.myfamily.model.utils.Utils;
import net.dortenex.myfamily.services.AlarmService;
import net.dortenex.myfamily.theme.ThemeManager;

public class AlarmActivity extends BaseActivity {

    /**
     * Resolved once in onCreate; startAlarm sends its id to AlarmService.
     */
    Family family;
    TextView sosText;
    RelativeLayout titleBorder;
    RelativeLayout centerBorder;
    RelativeLayout alarmButton;
    /**
     * Shape layer of the alarm button background, set in applyThemeColors; it stays null if that
     * lookup throws.
     */
    GradientDrawable alarmDrawable;
    /**
     * Non-null only while a countdown runs. startAlarm creates one only when this is null, so
     * repeated starts never stack timers; stopAlarm and onDestroy cancel it and reset it to null.
     */
    CountDownTimer countDownTimer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alarm);

        setupNavigationView();

        // Получаем номер семьи
        long familyId = getIntent().getLongExtra("familyId", 0);
        family = Model.getInstance().GetFamilyById(familyId);

        // Если нет семьи, то выходим
        if(family == null) { finish(); return; }

        titleBorder = (RelativeLayout) findViewById(R.id.border_title_alarm);
        centerBorder = (RelativeLayout) findViewById(R.id.border_center_alarm);
        alarmButton = (RelativeLayout) findViewById(R.id.btn_alarm_activity);
        sosText = (TextView) findViewById(R.id.alarm_sos_activity);

        // The branch follows the shared master flag rather than local state, so the button stops
        // an alarm that is already on when the screen opens.
        alarmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Включаем или выключаем тревогу
                try
                {
                    if (Model.getInstance().master.is_alarm()) {
                        stopAlarm();
                    }
                    else
                        startAlarm();
                }
                catch (Exception ex)
                {
                    // Exceptions are only printed, so a failure partway through start or stop
                    // leaves whatever steps already ran in effect.
                    ex.printStackTrace();
                }

            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        Logger.msg("AlarmActivity", "onStart");

        setupToolbar();

        // applyThemeColors also fetches alarmDrawable, which onResume, startAlarm and stopAlarm
        // depend on, so it has to run before onResume.
        applyThemeColors();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (countDownTimer != null)
        {
            countDownTimer.cancel();
            countDownTimer = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Включаем анимацию
        if (Model.getInstance().master.is_alarm())
        {
            // The flag outlives this activity, so on returning to the screen an alarm that is
            // still on gets its colour and blinking back; StopBlink is cleared first because
            // stopAlarm leaves it true.
            alarmDrawable.setColor(Color.rgb(255, 51, 51));
            Utils.StopBlink = false;
            Utils.Blink(alarmButton);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home arrow enabled in setupToolbar just closes the screen; the alarm state is left
        // untouched.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }
    @Override
    public void onUpdateView() {
        super.onUpdateView();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void setupToolbar() {
        // toolbar is a field inherited from BaseActivity.
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if(getSupportActionBar() != null) {
            getSupportActionBar().setTitle(getString(R.string.action_alarm));
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public void applyThemeColors() {
        super.applyThemeColors();

        try {
            titleBorder.setBackgroundColor(ThemeManager.currentTheme.primaryColor);
            centerBorder.setBackgroundColor(ThemeManager.currentTheme.primaryColor);
            // getCurrent resolves a state-based background to its current drawable, which must be
            // a LayerDrawable holding a GradientDrawable under R.id.btn_shape; any other shape
            // throws a ClassCastException that the catch below swallows.
            LayerDrawable layerDraw = ((LayerDrawable)alarmButton.getBackground().getCurrent());
            alarmDrawable = (GradientDrawable) layerDraw.findDrawableByLayerId(R.id.btn_shape);
            alarmDrawable.setColor(Color.rgb(255, 51, 51));
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void startAlarm() {
        try
        {
            // Стартуем обратный отсчет
            if (countDownTimer == null)
            {
                // Runs for 10000 ms with a tick every 1000 ms; integer division shows whole
                // seconds left, e.g. 9400 ms gives "9".
                countDownTimer = new CountDownTimer(10000, 1000) {
                    public void onTick(long millisUntilFinished) {
                        long time = millisUntilFinished / 1000;
                        sosText.setText(String.valueOf(time));
                    }

                    // When the countdown ends the alarm switches itself off, so a started alarm
                    // lasts about ten seconds unless stopped sooner by a click.
                    public void onFinish() {
                        sosText.setText(getString(R.string.alarm_sos_activity));
                        stopAlarm();
                    }
                }.start();
            }

            // Включаем тревогу
            Model.getInstance().master.setIs_alarm(true);

            // Переключаем кнопку
            alarmDrawable.setColor(Color.rgb(255, 51, 51));
            Utils.StopBlink = false;
            Utils.Blink(alarmButton);

            // Запускаем сервис
            Intent startIntent = new Intent(getApplicationContext(), AlarmService.class);
            // The family id is passed under the key "familyid".
            startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startIntent.putExtra("familyid", family.getFamilyID());
            getApplicationContext().startService(startIntent);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    private void stopAlarm()
    {
        try
        {
            // Если алярм уже включен то выключаем его
            sosText.setText(getString(R.string.alarm_sos_activity));
            if (countDownTimer != null)
            {
                countDownTimer.cancel();
                countDownTimer = null;
            }

            Model.getInstance().master.setIs_alarm(false);

            // Переключаем кнопку
            alarmDrawable.setColor(Color.rgb(255, 51, 51));
            // Setting StopBlink to true signals Utils to end the blinking; the button's alpha is
            // then restored separately below.
            Utils.StopBlink = true;

            // Выключаем анимацию
            final Handler handler = new Handler();
            // The Handler was created on the calling UI thread, so after the 500 ms sleep on a
            // background thread the posted runnable sets full opacity back on the UI thread, where
            // views may be changed.
            new Thread(new Runnable() {
                public void run() {
                    try {
                        Thread.sleep(500);
                    } catch (Exception ex) {

                    }
                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            alarmButton.setAlpha(1f);
                        }
                    });
                }
            }).start();

            // Останавливаем сервис тревоги
            getApplicationContext().stopService(new Intent(getApplicationContext(), AlarmService.class));
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }
}
