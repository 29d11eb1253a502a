package net.dortenex.myfamily.view.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v7.widget.AppCompatSpinner;
import android.support.v7.widget.SwitchCompat;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import net.dortenex.myfamily.Navigator;
import net.dortenex.myfamily.R;
import net.dortenex.myfamily.model.Model;
import net.dortenex.myfamily.model.db.SQLite;
import net.dortenex.myfamily.model.utils.MapTypeSpinner;
import net.dortenex.myfamily.theme.ThemeManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

/**
 * The settings screen's controls, each saved to the master and its database row.
 */
@RunWith(RobolectricTestRunner.class)
public class UiSettingsActivityTest extends UiTestBase {

    private SettingsActivity open(String device) throws Exception {
        switchDevice(device);
        Navigator.openSettings(app);
        return follow(SettingsActivity.class);
    }

    private static void select(AppCompatSpinner spinner, int position) {
        spinner.setSelection(position);
        spinner.getOnItemSelectedListener().onItemSelected(spinner, null, position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void themeSwatchSwitchesTheThemeAndRestarts() throws Exception {
        SettingsActivity settings = open("theme");
        int index = new ArrayList<>(ThemeManager.getInstance().themes.keySet()).indexOf("green");
        LinearLayout rows = (LinearLayout) settings.findViewById(R.id.change_color_div);
        ((ViewGroup) rows.getChildAt(index / 5)).getChildAt(index % 5).performClick();

        assertEquals("green", SQLite.getInstance(app).MasterSelect().getColor_theme());
        assertTrue(settings.isFinishing());
        settings = follow(SettingsActivity.class);
        assertEquals(ThemeManager.getInstance().themes.get("green"), ThemeManager.currentTheme);
        assertEquals(ThemeManager.currentTheme.primaryColor,
                ((ColorDrawable) settings.findViewById(R.id.toolbar).getBackground()).getColor());
    }

    @Test
    public void languageSpinnerSwitchesTheLanguageAndRestarts() throws Exception {
        SettingsActivity settings = open("language");
        select((AppCompatSpinner) settings.findViewById(R.id.lang_spinner), 6);

        assertEquals("de", SQLite.getInstance(app).MasterSelect().getLanguage());
        assertTrue(settings.isFinishing());
        follow(SettingsActivity.class);
    }

    @Test
    public void mapSpinnerChangesTheMapType() throws Exception {
        SettingsActivity settings = open("maptype");
        select((AppCompatSpinner) settings.findViewById(R.id.map_select_spinner), 3);

        assertEquals(MapTypeSpinner.MapType.OSMNormal, SQLite.getInstance(app).MasterSelect().getMap_type());
        Navigator.openMap(settings, 1, false);
        started(MapOSMActivity.class);
    }

    @Test
    public void intervalRadiosSaveTheIntervalAndKeepPremiumOnesForPremium() throws Exception {
        SettingsActivity settings = open("interval");
        settings.findViewById(R.id.time_10m).performClick();
        assertEquals(10, SQLite.getInstance(app).MasterSelect().getTime_interval());
        assertFalse(((RadioButton) settings.findViewById(R.id.time_15m)).isChecked());

        // one minute needs premium: the choice falls back to five minutes
        settings.findViewById(R.id.time_1m).performClick();
        assertEquals(5, SQLite.getInstance(app).MasterSelect().getTime_interval());
        assertTrue(((RadioButton) settings.findViewById(R.id.time_5m)).isChecked());
        assertFalse(((RadioButton) settings.findViewById(R.id.time_1m)).isChecked());
        assertFalse(((RadioButton) settings.findViewById(R.id.time_10m)).isChecked());
    }

    @Test
    public void kidModeIsSetWithAPasswordAndTurnedOffWithIt() throws Exception {
        SettingsActivity settings = open("kid");
        ViewGroup switchDiv = (ViewGroup) settings.findViewById(R.id.child_switch_div);
        ((SwitchCompat) switchDiv.getChildAt(0)).setChecked(true);
        shadowOf(Looper.getMainLooper()).idle();
        Fragment on = settings.getSupportFragmentManager().findFragmentById(R.id.root_page);
        ((EditText) on.getView().findViewById(R.id.txt_pass_1)).setText("secret1");
        ((EditText) on.getView().findViewById(R.id.txt_pass_2)).setText("secret1");
        ((EditText) on.getView().findViewById(R.id.txt_pass_email)).setText("parent@example.org");
        on.getView().findViewById(R.id.btn_kid_on).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(SQLite.getInstance(app).MasterSelect().is_child());

        ((SwitchCompat) switchDiv.getChildAt(0)).setChecked(false);
        shadowOf(Looper.getMainLooper()).idle();
        Fragment off = settings.getSupportFragmentManager().findFragmentById(R.id.root_page);
        ((EditText) off.getView().findViewById(R.id.txt_pass_1)).setText("secret2");
        off.getView().findViewById(R.id.btn_kid_off).performClick();
        assertTrue(Model.getInstance().master.is_child());
        ((EditText) off.getView().findViewById(R.id.txt_pass_1)).setText("secret1");
        off.getView().findViewById(R.id.btn_kid_off).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(SQLite.getInstance(app).MasterSelect().is_child());
        drain();
    }

    @Test
    public void deniedLocationPermissionOffersTheAppSettings() throws Exception {
        SettingsActivity settings = open("denied");
        settings.onRequestPermissionsResult(0,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        shadowOf(Looper.getMainLooper()).idle();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(settings.getString(R.string.settings_quality_location_deny_open_settings),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void repairRowsAskForWhatIsStillMissingAfterAFix() throws Exception {
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF);
        SettingsActivity settings = open("repair");

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        settings.findViewById(R.id.quality_location).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(settings.getString(R.string.no_geolocation_text),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());

        // the exemption granted and the alarm registered, nothing is left to ask for
        int shown = ShadowDialog.getShownDialogs().size();
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        settings.findViewById(R.id.quality_background).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }
}
