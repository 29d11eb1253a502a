/*
 * Handles runtime permission work for the app. The request methods ask the system for groups of
 * permissions under fixed request codes, and the check methods report what is granted. An activity
 * must forward its results to onRequestPermissionsResult, which reacts to the answer by restarting
 * the activity or offering the app settings. Overlay and battery exemptions are not runtime
 * permissions, so for them it opens the matching system settings screen instead. A single lazily
 * created instance serves all callers.
 */
package net.dortenex.myfamily.helpers;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import net.dortenex.myfamily.BaseActivity;
import net.dortenex.myfamily.Navigator;
import net.dortenex.myfamily.R;
import net.dortenex.myfamily.model.log.Logger;

public class PermissionHelper {

    private static PermissionHelper instance = null;

    /**
     * These are private final ints with constant initializers, which makes them compile-time
     * constants usable as case labels in onRequestPermissionsResult. Each code must stay distinct
     * from the others for results to reach the right case.
     */
    private final int requestLocationCode = 0;
    private final int requestMicrophoneCode = 1;
    private final int requestStorageCode = 2;
    private final int requestCameraCode = 3;
    private final int requestSmsCode = 4;
    private final int requestContactsCode = 5;
    private final int requestBackgroundCode = 6;
    private final int requestPhoneStateCode = 7;
    private final int requestOverlayCode = 8;

    /**
     * Asking for fine and coarse together shows one location prompt. The result handler inspects
     * only the first entry, which is the fine permission.
     */
    private String[] locationPermissions = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    private String[] cameraPermissions = {Manifest.permission.CAMERA};
    private String[] microphonePermissions = {Manifest.permission.RECORD_AUDIO};
    private String[] storagePermissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
    private String[] smsPermissions = {Manifest.permission.SEND_SMS, Manifest.permission.RECEIVE_SMS};
    private String[] batteryPermissions = {Manifest.permission.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS};
    private String[] mediaPermissions = {Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    private String[] contactPermissions = {Manifest.permission.GET_ACCOUNTS, Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS};
    private String[] phoneStatePermissions = {Manifest.permission.READ_PHONE_STATE};

    private PermissionHelper(){ }

    public static PermissionHelper getInstance(){
        if (instance == null)
            instance = new PermissionHelper();
        return instance;
    }

    /**
     * The context must be a BaseActivity, because this cast is not guarded. The answer arrives in
     * that activity's result callback under code 0.
     */
    public void requestLocationPermission(Context context){
        ActivityCompat.requestPermissions((BaseActivity) context, this.locationPermissions, requestLocationCode);
    }

    public void requestCameraPermission(Context context){
        ActivityCompat.requestPermissions((BaseActivity)context, this.cameraPermissions, requestCameraCode);
    }

    public void requestMicrophonePermission(Context context) {
        ActivityCompat.requestPermissions((BaseActivity)context, this.microphonePermissions, requestMicrophoneCode);
    }

    public void requestStoragePermission(Context context) {
        ActivityCompat.requestPermissions((BaseActivity)context, this.storagePermissions, requestStorageCode);
    }

    /**
     * Below M, overlays need no grant, so nothing happens. From M on, the package URI opens the
     * settings page for this app only, and only when drawing over other apps is not yet allowed.
     */
    public void requestOverlayPermission(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(context))
                context.startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + context.getPackageName())));
        }
    }

    /**
     * Opens the general list of battery optimization settings, where the user must find the app.
     * Nothing is requested directly, and no result comes back.
     */
    public void requestBatteryOptimizationExemption(Context context) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
                context.startActivity(intent);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Results of this request arrive under requestBackgroundCode. That case only checks for an
     * empty result, so no restart or dialog follows.
     */
    public void requestMediaPermissions(Context context) {
        ActivityCompat.requestPermissions((BaseActivity)context, mediaPermissions, requestBackgroundCode);
    }

    /**
     * Any exception from the check is logged and counted as not granted.
     */
    public boolean hasPermission(Context context, String permission) {
        try {
            return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
        } catch (Exception ex) {
            Logger.msg("PermissionHelper", ex.getMessage());
        }
        return false;
    }

    /**
     * Reports true below M, where battery optimization does not apply, and also when the check
     * throws. It returns false only when the power manager says the app is still optimized.
     */
    public boolean isBatteryOptimizationIgnored(Context context) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                if (!powerManager.isIgnoringBatteryOptimizations(context.getPackageName()))
                    return false;
            }
        } catch (Exception ex) {
            Logger.msg("PermissionHelper", ex.getMessage());
        }
        return true;
    }

    /**
     * requestCode selects the case, and an unknown code passes through the switch with no effect.
     * Each case returns early on an empty array and otherwise decides from grantResults[0] alone.
     */
    public void onRequestPermissionsResult(final Context context, int requestCode, int[] grantResults){

        switch (requestCode){

            case requestLocationCode:
                //if request is cancelled, the result arrays are empty
                try {
                    if (grantResults.length == 0)
                        return;
                    // A grant restarts the activity so it rebuilds with the new access. On denial,
                    // the dialog's positive button opens this app's settings page, where the user
                    // can grant the permission by hand.
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
                        ((BaseActivity)context).restart();
                    else
                        Navigator.showDialogWithCancel(context, context.getString(R.string.settings_quality_location_deny_open_settings), context.getString(R.string.main_div_family_open), context.getString(R.string.cancel), context.getString(R.string.settings_quality_no_rights), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                Navigator.openAppSettings(context);
                            }
                        }, null);
                }
                catch (Exception ex) {
                    Logger.msg("PermissionHelper", ex.getMessage());
                }
                break;

            case requestCameraCode:
                //if request is cancelled, the result arrays are empty
                try {
                    if (grantResults.length == 0)
                        return;
                    // Same handling as location, with the camera denial text.
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
                      ((BaseActivity)context).restart();
                    else
                    Navigator.showDialogWithCancel(context, context.getString(R.string.settings_quality_camera_deny_open_settings), context.getString(R.string.main_div_family_open), context.getString(R.string.cancel), context.getString(R.string.settings_quality_no_rights), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            Navigator.openAppSettings(context);
                        }
                    }, null);
                }
                catch (Exception ex) {
                    Logger.msg("PermissionHelper", ex.getMessage());
                }
                break;

            case requestMicrophoneCode:
                //if request is cancelled, the result arrays are empty
                try {
                    if (grantResults.length == 0)
                        return;
                    // Same handling as location, with the microphone denial text.
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
                        ((BaseActivity)context).restart();
                    else
                        Navigator.showDialogWithCancel(context, context.getString(R.string.settings_quality_microphone_deny_open_settings), context.getString(R.string.main_div_family_open), context.getString(R.string.cancel), context.getString(R.string.settings_quality_no_rights), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                Navigator.openAppSettings(context);
                            }
                        }, null);
                }
                catch (Exception ex) {
                    Logger.msg("PermissionHelper", ex.getMessage());
                }
                break;

            case requestStorageCode:
                //if request is cancelled, the result arrays are empty
                try {
                    if (grantResults.length == 0)
                        return;
                    // Same handling as location, with the storage denial text.
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
                        ((BaseActivity)context).restart();
                    else
                        Navigator.showDialogWithCancel(context, context.getString(R.string.settings_quality_sd_deny_open_settings), context.getString(R.string.main_div_family_open), context.getString(R.string.cancel), context.getString(R.string.settings_quality_no_rights), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                Navigator.openAppSettings(context);
                            }
                        }, null);
                }
                catch (Exception ex) {
                    Logger.msg("PermissionHelper", ex.getMessage());
                }
                break;

            // A contacts grant restarts the activity, while a denial is accepted with no dialog.
            case requestContactsCode:
                try {
                    if (grantResults.length == 0)
                        return;
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
                        ((BaseActivity)context).restart();
                }
                catch (Exception ex) {
                    Logger.msg("PermissionHelper", ex.getMessage());
                }
                break;

            // This case ends with no action either way, so media results only get their
            // empty-array check.
            case requestBackgroundCode:
                //if request is cancelled, the result arrays are empty
                try {
                    if (grantResults.length == 0)
                        return;
                }
                catch (Exception ex) {
                    Logger.msg("PermissionHelper", ex.getMessage());
                }
                break;
        }
    }

    /**
     * Below M, overlay drawing needs no runtime grant, so true is returned. From M on, the system
     * setting decides.
     */
    public boolean canDrawOverlays(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.canDrawOverlays(context);
        return true;
    }
}
