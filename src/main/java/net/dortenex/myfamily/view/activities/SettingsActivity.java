/*
 * Shows the app's settings screen and stores every change in the shared master record held by
 * Model. onCreate only finds views and starts loading a rewarded video ad; onStart rebuilds every
 * control from the master record on each start, so the screen always matches the stored state and
 * current theme. applyThemeColors must run before the switches are built, because it creates the
 * themed contexts they are made from. Theme changes go through restart(), which saves the scroll
 * position into master so onStart can scroll back; onDestroy resets it. Rewarded video callbacks
 * extend the ad-free time stored through master.
 */
package net.dortenex.myfamily.view.activities;

import android.app.UiModeManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.view.ContextThemeWrapper;
import android.support.v7.widget.AppCompatSpinner;
import android.support.v7.widget.SwitchCompat;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TableRow;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

import java.util.ArrayList;
import java.util.Map;

import net.dortenex.myfamily.BaseActivity;
import net.dortenex.myfamily.Navigator;
import net.dortenex.myfamily.R;
import net.dortenex.myfamily.helpers.AlarmHelper;
import net.dortenex.myfamily.helpers.BackgroundUtils;
import net.dortenex.myfamily.helpers.QualityHelper;
import net.dortenex.myfamily.model.Model;
import net.dortenex.myfamily.model.db.SQLite;
import net.dortenex.myfamily.model.log.Logger;
import net.dortenex.myfamily.model.tasks.EditUserTask;
import net.dortenex.myfamily.model.utils.Lang;
import net.dortenex.myfamily.model.utils.MapTypeSpinner;
import net.dortenex.myfamily.model.utils.RadioGroupTableLayout;
import net.dortenex.myfamily.model.utils.SpinnerArrayAdapter;
import net.dortenex.myfamily.model.utils.Utils;
import net.dortenex.myfamily.theme.ThemeInfo;
import net.dortenex.myfamily.theme.ThemeManager;
import net.dortenex.myfamily.view.modal.KidOffFragment;
import net.dortenex.myfamily.view.modal.KidModeFragment;

/**
 * Also serves as the rewarded video listener, so ad callbacks arrive here and update the ad-free
 * time and the ad switch.
 */
public class SettingsActivity extends BaseActivity implements RewardedVideoAdListener {

    private static final String TAG = "SettingsActivity";

    /**
     * The border layouts get the theme's primary colour in applyThemeColors; the block layouts are
     * shown or hidden depending on premium, child mode or TV mode.
     */
    RelativeLayout borderTime, langBorder, qualityBorder, adBorder, blockChildMode, blockLocationUpdate,blockQuality, blockAd;
    LinearLayout changeColorDiv, childSwitchDiv, adSwitchDiv;
    RadioGroupTableLayout locationUpdateGroup;
    RadioButton radioInterval1m, radioInterval3m, radioInterval5m, radioInterval10m, radioInterval15m, radioInterval60m, radioInterval1day, radioIntervalNever;
    AppCompatSpinner langSpinner, mapTypeSpinner;
    TableRow qualityLocationRow, qualityBackgroundRow, qualityAccessRow;
    ImageView qualityLocationIcon, qualityBackgroundIcon, qualityAccessIcon;
    TextView qualityLocationRepair, qualityBackgroundRepair, qualityAccessRepair;
    RelativeLayout historyDiv;
    RelativeLayout boosterDiv;
    RelativeLayout mapSelectBorder;
    /**
     * Created in onCreate and paused, resumed and destroyed along with the activity in onPause,
     * onResume and onDestroy.
     */
    private RewardedVideoAd rewardedVideoAd;
    RelativeLayout childBorder;
    ScrollView scrollView;
    SwitchCompat childSwitch, adSwitch, historySwitch, boosterSwitch;
    RelativeLayout themeBorder;
    /**
     * Rebuilt on every onStart; an item's index in this list is its position in the spinner.
     */
    ArrayList<Lang> languages;
    ArrayList<MapTypeSpinner> mapTypes;
    ImageView themeCheckIcon;
    /**
     * Created in applyThemeColors from the current theme's style, and used to build the switches
     * so they take the theme's colours; they stay null until applyThemeColors has run.
     */
    ContextThemeWrapper themedContext, historyContext, boosterContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        setupToolbar();
        setupNavigationView();
        // Marks the menu item at index 3 of the navigation drawer as the current screen.
        navigationView.getMenu().getItem(3).setChecked(true);

        mapSelectBorder = (RelativeLayout) findViewById(R.id.border_select_map);
        themeBorder = (RelativeLayout) findViewById(R.id.border_theme);
        childBorder = (RelativeLayout) findViewById(R.id.border_child);
        borderTime = (RelativeLayout) findViewById(R.id.border_time);
        langBorder = (RelativeLayout) findViewById(R.id.lang_border);
        qualityBorder = (RelativeLayout) findViewById(R.id.quality_border);
        adBorder = (RelativeLayout) findViewById(R.id.border_ad);
        changeColorDiv = (LinearLayout) findViewById(R.id.change_color_div);
        childSwitchDiv = (LinearLayout) findViewById(R.id.child_switch_div);
        adSwitchDiv = (LinearLayout) findViewById(R.id.ad_switch_div);
        scrollView = (ScrollView) findViewById(R.id.scroll_view_settings);
        langSpinner = (AppCompatSpinner) findViewById(R.id.lang_spinner);
        mapTypeSpinner = (AppCompatSpinner) findViewById(R.id.map_select_spinner);
        locationUpdateGroup = (RadioGroupTableLayout) findViewById(R.id.location_update_radio_group);
        radioInterval1m = (RadioButton) findViewById(R.id.time_1m);
        radioInterval3m = (RadioButton) findViewById(R.id.time_3m);
        radioInterval5m = (RadioButton) findViewById(R.id.time_5m);
        radioInterval10m = (RadioButton) findViewById(R.id.time_10m);
        radioInterval15m = (RadioButton) findViewById(R.id.time_15m);
        radioInterval60m = (RadioButton) findViewById(R.id.time_60m);
        radioInterval1day = (RadioButton) findViewById(R.id.time_1day);
        radioIntervalNever = (RadioButton) findViewById(R.id.time_never);
        // Non-premium users still see the 1- and 3-minute options, only dimmed;
        // setLocationInterval refuses them when they are picked.
        if (!Model.getInstance().master.is_premium()) {
            radioInterval1m.setAlpha(0.3f);
            radioInterval3m.setAlpha(0.3f);
        }
        blockLocationUpdate = (RelativeLayout) findViewById(R.id.block_location_update);
        blockChildMode = (RelativeLayout) findViewById(R.id.block_child_mode);
        blockQuality = (RelativeLayout) findViewById(R.id.block_quality);
        blockAd = (RelativeLayout) findViewById(R.id.block_ad);
        historyDiv = (RelativeLayout) findViewById(R.id.notify_history_div);
        boosterDiv = (RelativeLayout) findViewById(R.id.notify_good_location_div);
        qualityLocationRow = (TableRow) findViewById(R.id.quality_location);
        qualityBackgroundRow = (TableRow) findViewById(R.id.quality_background);
        qualityAccessRow = (TableRow) findViewById(R.id.quality_access);
        qualityLocationIcon = (ImageView) findViewById(R.id.quality_location_img);
        qualityBackgroundIcon = (ImageView) findViewById(R.id.quality_background_img);
        qualityAccessIcon = (ImageView) findViewById(R.id.quality_access_img);
        qualityLocationRepair = (TextView) findViewById(R.id.quality_location_repair);
        qualityBackgroundRepair = (TextView) findViewById(R.id.quality_background_repair);
        qualityAccessRepair = (TextView) findViewById(R.id.quality_access_repair);
        // Each change in the custom radio group is handed to setLocationInterval with the id of
        // the checked button, which saves it.
        locationUpdateGroup.setChangeListener(new RadioGroupTableLayout.ICheckedChange() {
            @Override
            public void onCheckedChange() {
                setLocationInterval(locationUpdateGroup.getCheckedRadioButtonId());
            }
        });
        // On a TV the whole child-mode section is hidden.
        if (((UiModeManager) getSystemService(UI_MODE_SERVICE)).getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION)  {
            blockChildMode.setVisibility(View.GONE);
        }
        // The listener is set before loading, so the load and reward callbacks reach this
        // activity.
        rewardedVideoAd = MobileAds.getRewardedVideoAdInstance(this);
        rewardedVideoAd.setRewardedVideoAdListener(this);
        loadRewardedVideo();
    }
    private void loadRewardedVideo() {
        rewardedVideoAd.loadAd(getString(R.string.ad_key_video), new AdRequest.Builder().build());
    }

    @Override
    protected void onStart() {
        // The order matters: applyThemeColors creates the themed contexts that setupAdSwitch and
        // setupChildSwitch use, and historyContext and boosterContext are created there too.
        super.onStart();
        Logger.msg(TAG, "onStart");
        setActionBarTitle();
        applyThemeColors();
        setupThemePicker();
        selectIntervalRadio(Model.getInstance().master.getTime_interval());
        setupAdSwitch();
        setupChildSwitch();
        setupLanguageSpinner();
        setupHistorySwitch();
        setupBoosterSwitch();
        setupMapSpinner();
        updateQualityStatus();
        // The stored offset is non-zero only when restart() saved it; post() delays the scroll
        // until the rebuilt views have been laid out, and a scroll made before that would have no
        // effect.
        if (Model.getInstance().master.getCurrentScrollY() > 0) {
            scrollView.post(new Runnable() {
                public void run() {
                    scrollView.scrollTo(0, Model.getInstance().master.getCurrentScrollY());
                }
            });
        }
    }
    /**
     * Builds a fresh switch on every onStart; removeAllViews keeps the switches from piling up
     * inside the div.
     */
    private void setupHistorySwitch() {
        historyDiv.removeAllViews();
        historySwitch = new SwitchCompat(historyContext);
        historySwitch.setChecked(Model.getInstance().master.is_history());
        historySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // A change is written to the master record and to SQLite, and then EditUserTask is
                // started.
                Model.getInstance().master.setIs_history(isChecked);
                SQLite.getInstance(activity).MasterUpdate(Model.getInstance().master);
                new EditUserTask().execute();
            }
        });
        historyDiv.addView(historySwitch);
    }
    /**
     * Follows the same rebuild pattern as setupHistorySwitch, but takes its styling from
     * boosterContext.
     */
    private void setupBoosterSwitch() {
        boosterDiv.removeAllViews();
        boosterSwitch = new SwitchCompat(boosterContext);
        boosterSwitch.setChecked(Model.getInstance().master.is_booster());
        boosterSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Model.getInstance().master.setIs_booster(isChecked);
                SQLite.getInstance(activity).MasterUpdate(Model.getInstance().master);
                // Alarms are restarted only when an interval is set, because an interval of 0 is
                // the "never" choice and must not schedule any.
                if (Model.getInstance().master.getTime_interval() > 0) {
                    AlarmHelper.restartAlarms(activity);
                }
            }
        });
        boosterDiv.addView(boosterSwitch);
    }

    @Override
    protected void onResume() {
        // The ad is resumed with the activity, and applyLanguage runs each time the screen comes
        // back to the front.
        rewardedVideoAd.resume(this);
        super.onResume();
        applyLanguage();
        Logger.msg(TAG, "onResume");
    }

    @Override
    protected void onPause() {
        rewardedVideoAd.pause(this);
        super.onPause();

    }

    @Override
    protected void onStop() {
        super.onStop();
        Logger.msg(TAG, "onStop ОЧИСТКА ПАМЯТИ");
    }

    @Override
    protected void onDestroy() {
        Logger.msg(TAG, "onDestroy");
        rewardedVideoAd.destroy(this);
        // Clears the saved scroll so that a fresh opening of the screen starts at the top;
        // restart() sets it again just before the activity is recreated.
        Model.getInstance().master.setCurrentScrollY(0);
        super.onDestroy();
    }

    @Override
    public void onUpdateView() {
        super.onUpdateView();
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void setActionBarTitle() {
        super.setActionBarTitle();
        // The title is set on every start, so it follows a language change.
        if (getSupportActionBar() != null) getSupportActionBar().setTitle(getString(R.string.menu_txt_settings));
    }

    @Override
    public void applyThemeColors() {
        super.applyThemeColors();
        try {
            // The ContextThemeWrapper wraps this activity with the current theme's style, so views
            // built from it take that theme.
            themedContext = new ContextThemeWrapper(this, ThemeManager.currentTheme.styleResId);
            mapSelectBorder.setBackgroundColor(ThemeManager.currentTheme.primaryColor);
            themeBorder.setBackgroundColor(ThemeManager.currentTheme.primaryColor);
            childBorder.setBackgroundColor(ThemeManager.currentTheme.primaryColor);
            borderTime.setBackgroundColor(ThemeManager.currentTheme.primaryColor);
            langBorder.setBackgroundColor(ThemeManager.currentTheme.primaryColor);
            qualityBorder.setBackgroundColor(ThemeManager.currentTheme.primaryColor);
            adBorder.setBackgroundColor(ThemeManager.currentTheme.primaryColor);
            int selectedColor = ThemeManager.currentTheme.primaryColor;
            int defaultColor = Color.DKGRAY;
            // Button tint lists need API 21, so on older devices the radio buttons keep their
            // default colours.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // ColorStateList uses the first state set that matches, so a checked button gets
                // the theme colour and any other enabled button gets dark grey.
                int[][] states = new int[][] {
                        new int[]{android.R.attr.state_checked},
                        new int[]{android.R.attr.state_enabled}
                };

                int[] colors = new int[] {
                        selectedColor,
                        defaultColor
                };

                ColorStateList csl = new ColorStateList(states, colors);
                radioInterval1m.setButtonTintList(csl);
                radioInterval3m.setButtonTintList(csl);
                radioInterval5m.setButtonTintList(csl);
                radioInterval10m.setButtonTintList(csl);
                radioInterval15m.setButtonTintList(csl);
                radioInterval60m.setButtonTintList(csl);
                radioInterval1day.setButtonTintList(csl);
                radioIntervalNever.setButtonTintList(csl);
            }
            historyContext = new ContextThemeWrapper(this, ThemeManager.currentTheme.styleResId);
            boosterContext = new ContextThemeWrapper(this, ThemeManager.currentTheme.styleResId);
        } catch (Exception e) {
            Logger.msg(TAG, e.getMessage());
        }
    }


    /**
     * Turns the checked radio id into minutes and stores it. min starts at 15, which covers
     * time_15m and any id not in the switch. For example, time_60m gives 60, so location is turned
     * on and the alarms are restarted; time_never gives 0, so is_location is set to false and no
     * alarm is restarted. UpdateMasterData then saves the record.
     */
    public void setLocationInterval(int buttonId) {
        int min = 15;
        switch (buttonId) {
            case R.id.time_1m:
                // Without premium, 1 and 3 minutes are refused: a toast is shown, the selection
                // moves to 5 minutes and the method returns before anything is saved.
                if (Model.getInstance().master.is_premium()) {
                    min = 1;
                } else {
                    showInfoToast(getString(R.string.toast_notify_no_vip_mode));
                    radioInterval1m.setChecked(false);
                    radioInterval5m.setChecked(true);
                    return;
                }
                break;
            case R.id.time_3m:
                if (Model.getInstance().master.is_premium()) {
                    min = 3;
                } else {
                    showInfoToast(getString(R.string.toast_notify_no_vip_mode));
                    radioInterval3m.setChecked(false);
                    radioInterval5m.setChecked(true);
                    return;
                }
                break;
            case R.id.time_5m:
                min = 5;
                break;
            case R.id.time_10m:
                min = 10;
                break;
            case R.id.time_15m:
                break;
            case R.id.time_60m:
                min = 60;
                break;
            case R.id.time_1day:
                min = 1440;
                break;
            case R.id.time_never:
                min = 0;
                break;
        }
        Model.getInstance().master.setTime_interval(min);
        // is_location is set to true first and cleared again just below when the interval is 0, so
        // it ends true only for a positive interval.
        Model.getInstance().master.setIs_location(true);
        if (Model.getInstance().master.getTime_interval() > 0) {
            AlarmHelper.restartAlarms(activity);
        } else {
            Model.getInstance().master.setIs_location(false);
        }
        Model.getInstance().UpdateMasterData(activity);
    }
    // Builds the theme colour picker, five swatches per row; the current theme gets a check mark.
    public void setupThemePicker() {
        changeColorDiv.removeAllViews();
        // y counts the rows built so far and it counts the swatches; because a row is created
        // before its first swatch, line_parent[y-1] is always the row being filled.
        byte y = 0;
        // Row slots are size/5+1. With 12 themes that gives 3 rows holding 5, 5 and 2 swatches.
        // With exactly 10 themes it also gives 3 slots, but only 2 are filled.
        final LinearLayout[] line_parent = new LinearLayout[ThemeManager.getInstance().themes.size()/5 + 1];
        final RelativeLayout[] part_parent;
        final ImageView[] img = new ImageView[ThemeManager.getInstance().themes.size()];
        part_parent = new RelativeLayout[ThemeManager.getInstance().themes.size()];
        // The swatch size is 24 dp converted to pixels; the margins below are raw pixel values.
        int dp = Utils.GetPxFromDp(this, 24);
        byte it = 0;
        for (Map.Entry<String, ThemeInfo> entry : ThemeManager.getInstance().themes.entrySet()) {
            // A new horizontal row starts at every fifth entry (0, 5, 10, …) and is added to the
            // container at once.
            if (it % 5 == 0) {
                line_parent[y] = new LinearLayout(this);
                LinearLayout.LayoutParams layoutParamsLinearLayout = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                layoutParamsLinearLayout.setMargins(0, 0, 0, 40);
                line_parent[y].setGravity(Gravity.CENTER_HORIZONTAL);
                line_parent[y].setLayoutParams(layoutParamsLinearLayout);
                line_parent[y].setOrientation(LinearLayout.HORIZONTAL);
                changeColorDiv.addView(line_parent[y]);
                y++;
            }
            part_parent[it] = new RelativeLayout(this);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // Weight 1 on every cell splits a row's width evenly among its swatches.
            layoutParams.weight = 1.0f;
            part_parent[it].setLayoutParams(layoutParams);
            part_parent[it].setGravity(Gravity.CENTER_HORIZONTAL);
            // The cell is made focusable and given the focusable drawable as its background, so
            // the picker can be moved through by focus as well as by touch.
            part_parent[it].setFocusable(true);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                part_parent[it].setBackground(ContextCompat.getDrawable(this, R.drawable.focusable));
            }
            RelativeLayout.LayoutParams cl = new RelativeLayout.LayoutParams(dp, dp);
            cl.setMargins(10, 0, 10, 0);

            img[it] = new ImageView(this);
            GradientDrawable drawable = new GradientDrawable();
            drawable.setCornerRadius(4);
            drawable.setColor(entry.getValue().primaryColor);
            BackgroundUtils.setBackground(img[it], drawable);
            img[it].setLayoutParams(cl);
            part_parent[it].addView(img[it]);
            // The check mark is a second image of the same size inside the same RelativeLayout, so
            // it is drawn on top of the current theme's swatch.
            if (Model.getInstance().master.getColor_theme().equals(entry.getKey())) {
                RelativeLayout.LayoutParams scl = new RelativeLayout.LayoutParams(dp, dp);
                scl.setMargins(10, 0, 10, 0);

                themeCheckIcon = new ImageView(this);
                themeCheckIcon.setImageResource(R.drawable.icon_check);
                themeCheckIcon.setLayoutParams(scl);
                part_parent[it].addView(themeCheckIcon);
            }
            line_parent[y-1].addView(part_parent[it]);
            // A final copy is needed so the anonymous click listener can capture this entry.
            final Map.Entry<String, ThemeInfo> entry_final = entry;
            part_parent[it].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the theme already in use does nothing. Any other swatch stores its
                    // theme key and restarts the activity, so that every view is rebuilt with the
                    // new theme.
                    if (Model.getInstance().master.getColor_theme().equals(entry_final.getKey())) {
                        return;
                    }
                    Model.getInstance().master.setColor_theme(entry_final.getKey());
                    Model.getInstance().UpdateMasterData(activity);
                    restart();
                }
            });
            it++;
        }
    }

    @Override
    public void restart() {
        // The scroll offset is saved before restarting, so onStart can return to the picker's
        // place after the activity is recreated.
        Model.getInstance().master.setCurrentScrollY(scrollView.getScrollY());
        super.restart();
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.settings, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The two menu items open the system app settings and the help screen; any other item goes
        // to the base class.
        if (id == R.id.action_settings_system) {
            Navigator.openAppSettings(activity);
            return true;
        }
        if (id == R.id.action_help) {
            Navigator.openHelp(activity);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Checks the button for a stored minute value and also records it in the group's
     * activeRadioButton field. A value with no case leaves every button as it was.
     */
    private void selectIntervalRadio(int minutes) {
        switch (minutes) {
            case 0:
                radioIntervalNever.setChecked(true);
                locationUpdateGroup.activeRadioButton = radioIntervalNever;
                break;
            case 1:
                radioInterval1m.setChecked(true);
                locationUpdateGroup.activeRadioButton = radioInterval1m;
                break;
            case 3:
                radioInterval3m.setChecked(true);
                locationUpdateGroup.activeRadioButton = radioInterval3m;
                break;
            case 5:
                radioInterval5m.setChecked(true);
                locationUpdateGroup.activeRadioButton = radioInterval5m;
                break;
            case 10:
                radioInterval10m.setChecked(true);
                locationUpdateGroup.activeRadioButton = radioInterval10m;
                break;
            case 15:
                radioInterval15m.setChecked(true);
                locationUpdateGroup.activeRadioButton = radioInterval15m;
                break;
            case 60:
                radioInterval60m.setChecked(true);
                locationUpdateGroup.activeRadioButton = radioInterval60m;
                break;
            case 1440:
                radioInterval1day.setChecked(true);
                locationUpdateGroup.activeRadioButton = radioInterval1day;
                break;
        }

    }
    /**
     * The ad block is hidden for premium users, but the switch is still built. A checked switch
     * means ads are shown. The ad-free end time is stored in seconds since the epoch.
     */
    public void setupAdSwitch() {

        try {
            if (Model.getInstance().master.is_premium()) {
                blockAd.setVisibility(View.GONE);
            } else  {
                blockAd.setVisibility(View.VISIBLE);
            }
            adSwitchDiv.removeAllViews();
            adSwitch = null;
            adSwitch = new SwitchCompat(themedContext);
            // Ads count as turned off while the stored end time is still in the future. The value
            // 0, written when ads are turned back on, is always in the past.
            boolean is_ad = Model.getInstance().master.GetTimeAdDisable(activity) > (System.currentTimeMillis() / 1000);
            adSwitch.setChecked(!is_ad);
            adSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean active) {

                    // Turning the switch off shows the loaded video, and the reward callbacks
                    // grant 1200000 s (about 13.9 days). If no video is loaded, 200000 s (about
                    // 2.3 days) is granted at once; for example, at 1000 s the end time becomes
                    // 201000.
                    if (!active) {
                        if (rewardedVideoAd.isLoaded()) {
                            rewardedVideoAd.show();
                        } else {
                            Model.getInstance().master.SetTimeAdDisable(activity, (System.currentTimeMillis() / 1000) + 200000);
                        }
                    } else {
                        Model.getInstance().master.SetTimeAdDisable(activity, 0);
                    }
                }
            });
            adSwitchDiv.addView(adSwitch);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * In child mode the location-interval block is hidden; otherwise both the location block and
     * the quality block are shown. The switch is rebuilt from the stored flag on every onStart.
     */
    public void setupChildSwitch() {

        try {
            if (Model.getInstance().master.is_child()) {
                blockLocationUpdate.setVisibility(View.GONE);
            } else  {
                blockLocationUpdate.setVisibility(View.VISIBLE);
                blockQuality.setVisibility(View.VISIBLE);
            }
            childSwitchDiv.removeAllViews();
            childSwitch = null;
            childSwitch = new SwitchCompat(themedContext);
            childSwitch.setChecked(Model.getInstance().master.is_child());
            childSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                    // The toggle does not change the flag itself. Based on the stored flag, it
                    // puts KidOffFragment or KidModeFragment into root_page.
                    if (Model.getInstance().master.is_child()) {
                        FragmentTransaction trunsaction = getSupportFragmentManager().beginTransaction();
                        trunsaction.replace(R.id.root_page, new KidOffFragment());
                        trunsaction.commit();
                    } else  {
                        FragmentTransaction trunsaction = getSupportFragmentManager().beginTransaction();
                        trunsaction.replace(R.id.root_page, new KidModeFragment());
                        trunsaction.commit();
                    }
                }
            });
            childSwitchDiv.addView(childSwitch);
        } catch (Exception e) {
            e.printStackTrace();
        }
        hideKeyboard();
    }
    private void setupLanguageSpinner() {
        // The order of these entries fixes their spinner positions; each entry holds a language
        // code, a display name and a flag icon.
        languages = new ArrayList<>();
        languages.add(new Lang("en", getString(R.string.en), R.drawable.icon_flag_us));
        languages.add(new Lang("ru", getString(R.string.ru), R.drawable.icon_flag_ru));
        languages.add(new Lang("es", getString(R.string.es), R.drawable.icon_flag_es));
        languages.add(new Lang("pt", getString(R.string.pt), R.drawable.icon_flag_pt));
        languages.add(new Lang("fr", getString(R.string.fr), R.drawable.icon_flag_fr));
        languages.add(new Lang("ar", getString(R.string.ar), R.drawable.icon_flag_ar));
        languages.add(new Lang("de", getString(R.string.de), R.drawable.icon_flag_de));
        languages.add(new Lang("it", getString(R.string.it), R.drawable.icon_flag_it));
        languages.add(new Lang("cs", getString(R.string.cz), R.drawable.icon_flag_cz));
        languages.add(new Lang("uk", getString(R.string.ua), R.drawable.icon_flag_ua));
        languages.add(new Lang("nl", getString(R.string.nl), R.drawable.icon_flag_nl));
        languages.add(new Lang("tr", getString(R.string.tr), R.drawable.icon_flag_tr));
        languages.add(new Lang("ko", getString(R.string.ko), R.drawable.icon_flag_ko));
        languages.add(new Lang("cn", getString(R.string.cn), R.drawable.icon_flag_cn));

        SpinnerArrayAdapter<Lang> spinnerArrayAdapter = new SpinnerArrayAdapter<Lang>(this, languages);
        langSpinner.setAdapter(spinnerArrayAdapter);
        // currentLang stays 0, the first entry, when no entry's code matches the stored language.
        int currentLang = 0;
        for(Lang l: languages) {
            if (l.getCode().equals(Model.getInstance().master.getLanguage())) {
                currentLang = languages.indexOf(l);
            }
        }
        // The false argument selects the position without animation.
        langSpinner.setSelection(currentLang, false);
        langSpinner.setFocusable(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            langSpinner.setBackground(ContextCompat.getDrawable(this, R.drawable.focusable));
        }
        langSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                try {
                    Lang selectedItem = (Lang) parentView.getItemAtPosition(position);
                    // Only a code different from the stored one is saved and applied, so reporting
                    // the item that is already selected changes nothing.
                    if (!selectedItem.getCode().equals(Model.getInstance().master.getLanguage())) {
                        Model.getInstance().master.setLanguage(selectedItem.getCode());
                        Model.getInstance().UpdateMasterData(activity);
                        applyLanguage();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override public void onNothingSelected(AdapterView<?> parentView) {}
        });
    }
    private void setupMapSpinner() {
        mapTypes = new ArrayList<>();
        mapTypes.add(new MapTypeSpinner(MapTypeSpinner.MapType.GoogleNormal, getString(R.string.settings_google_normal), R.drawable.icon_google_logo));
        mapTypes.add(new MapTypeSpinner(MapTypeSpinner.MapType.GoogleSputnik, getString(R.string.settings_google_sputnik), R.drawable.icon_google_logo));
        mapTypes.add(new MapTypeSpinner(MapTypeSpinner.MapType.GoogleGibrid, getString(R.string.settings_google_gibrid), R.drawable.icon_google_logo));
        mapTypes.add(new MapTypeSpinner(MapTypeSpinner.MapType.OSMNormal, getString(R.string.settings_osm_mapnik), R.drawable.icon_osm_logo));
        mapTypes.add(new MapTypeSpinner(MapTypeSpinner.MapType.OSMCicle, getString(R.string.settings_osm_velo), R.drawable.icon_osm_logo));
        // The three extra map types are listed only when the stored language is "ru", so other
        // languages offer five entries.
        if (Model.getInstance().master.getLanguage().equals("ru")) {
            mapTypes.add(new MapTypeSpinner(MapTypeSpinner.MapType.YandexNormal, getString(R.string.settings_yandex_normal), R.drawable.icon_yandex_logo));
            mapTypes.add(new MapTypeSpinner(MapTypeSpinner.MapType.YandexSputnik, getString(R.string.settings_yandex_sputnik), R.drawable.icon_yandex_logo));
            mapTypes.add(new MapTypeSpinner(MapTypeSpinner.MapType.YandexNarod, getString(R.string.settings_yandex_narod), R.drawable.icon_yandex_logo));
        }

        SpinnerArrayAdapter<MapTypeSpinner> spinnerArrayAdapter = new SpinnerArrayAdapter<MapTypeSpinner>(this, mapTypes);
        mapTypeSpinner.setAdapter(spinnerArrayAdapter);
        // If the stored type is not in the list, the spinner shows position 0.
        int currentType = 0;
        for(MapTypeSpinner l: mapTypes) {
            if (l.getType() == (Model.getInstance().master.getMap_type())) {
                currentType = mapTypes.indexOf(l);
            }
        }
        mapTypeSpinner.setSelection(currentType, false);
        mapTypeSpinner.setFocusable(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            mapTypeSpinner.setBackground(ContextCompat.getDrawable(this, R.drawable.focusable));
        }
        mapTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                try {
                    MapTypeSpinner selectedItem = (MapTypeSpinner) parentView.getItemAtPosition(position);
                    // As with the language spinner, a choice is saved only when it differs from
                    // the stored type.
                    if (!selectedItem.getType().equals(Model.getInstance().master.getMap_type())) {
                        Model.getInstance().master.setMap_type(selectedItem.getType());
                        Model.getInstance().UpdateMasterData(activity);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override public void onNothingSelected(AdapterView<?> parentView) {}
        });
    }


    private void updateQualityStatus() {
        // Every row is first reset to the OK icon with its repair text hidden. The three checks
        // then run, and each row that fails gets an error icon, a visible repair text and a click
        // that opens the matching dialogs.
        qualityAccessIcon.setImageResource(R.drawable.icon_ok);
        qualityLocationIcon.setImageResource(R.drawable.icon_ok);
        qualityBackgroundIcon.setImageResource(R.drawable.icon_ok);
        qualityAccessRepair.setVisibility(View.GONE);
        qualityBackgroundRepair.setVisibility(View.GONE);
        qualityLocationRepair.setVisibility(View.GONE);
        // The location check gets the application context, while the permission and background
        // checks get the activity.
        QualityHelper.getInstance().checkLocationState(getApplicationContext());
        QualityHelper.getInstance().checkPermissionState(activity);
        QualityHelper.getInstance().checkBackgroundState(activity);
        if (QualityHelper.getInstance().isGeolocationDisabled()) {
            qualityLocationIcon.setImageResource(R.drawable.icon_error);
            qualityLocationRepair.setVisibility(View.VISIBLE);
            qualityLocationRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    QualityHelper.getInstance().showLocationDialogs(activity);
                }
            });
        }
        if (QualityHelper.getInstance().hasPermissionIssue()) {
            qualityAccessIcon.setImageResource(R.drawable.icon_error);
            qualityAccessRepair.setVisibility(View.VISIBLE);
            qualityAccessRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    QualityHelper.getInstance().showPermissionDialogs(activity);
                }
            });
        }
        if (QualityHelper.getInstance().hasBackgroundIssue()) {
            qualityBackgroundIcon.setImageResource(R.drawable.icon_error);
            qualityBackgroundRepair.setVisibility(View.VISIBLE);
            qualityBackgroundRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    QualityHelper.getInstance().showBackgroundDialogs(activity);
                }
            });
        }
    }

    @Override
    public void onRewardedVideoAdClosed() {
        // Brings the switch back in line with the stored time when the video closes. If no reward
        // was granted, the end time is still in the past, so the switch goes back to checked (ads
        // on).
        boolean is_ad = Model.getInstance().master.GetTimeAdDisable(activity) > (System.currentTimeMillis() / 1000);
        if (adSwitch != null) {
            adSwitch.setChecked(!is_ad);
        }
    }

    @Override
    public void onRewarded(RewardItem reward) {
        // Sets the ad-free end to now plus 1200000 s. onRewardedVideoCompleted writes the same
        // value, and whichever runs last sets the final time.
        Model.getInstance().master.SetTimeAdDisable(activity, (System.currentTimeMillis() / 1000) + 1200000);
    }


    @Override
    public void onRewardedVideoAdLeftApplication() {
    }

    /**
     * No retry happens here, so while no video is loaded, turning the switch off falls back to the
     * direct 200000 s grant.
     */
    @Override
    public void onRewardedVideoAdFailedToLoad(int errorCode) {
    }

    @Override
    public void onRewardedVideoAdLoaded() {
    }

    @Override
    public void onRewardedVideoAdOpened() {}

    @Override
    public void onRewardedVideoStarted() {}

    @Override
    public void onRewardedVideoCompleted() {
        Model.getInstance().master.SetTimeAdDisable(activity, (System.currentTimeMillis() / 1000) + 1200000);
    }
}
