/*
 * Diagnoses why tracking may not work and guides the user toward a fix. Each check method clears
 * its flags and recomputes them from PermissionHelper, LocationClientProvider and AlarmHelper.
 * Each show method runs its check and then opens at most one dialog, for the highest-priority
 * issue found; the dialog's button starts the matching repair. The flags live on one lazily
 * created instance and several are shared between checks, so the getters report whatever the most
 * recent check left, and false before any check has run.
 */
package net.dortenex.myfamily.helpers;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

import net.dortenex.myfamily.Navigator;
import net.dortenex.myfamily.R;
import net.dortenex.myfamily.helpers.location.LocationClientProvider;
import net.dortenex.myfamily.model.log.Logger;

public class QualityHelper {
    private static QualityHelper instance = null;

    /**
     * Set by checkLocationState both when location is switched off and when fine location
     * permission is missing, so the getter is true in either case.
     */
    private boolean geolocationDisabled = false;
    private boolean hasPermissionIssue = false;
    private boolean backgroundIssue = false;
    /**
     * Written by both checkLocationState and checkPermissionState, so whichever ran last decides
     * its value.
     */
    private boolean locationIssue = false;
    private boolean cameraIssue = false;
    private boolean storageIssue = false;
    private boolean sdCardIssue = false;
    private boolean smsIssue = false;
    private boolean microphoneIssue = false;
    /**
     * Written by both checkPermissionState and checkBackgroundState, so whichever ran last decides
     * its value.
     */
    private boolean dozeIssue = false;
    private boolean cameraBackgroundIssue = false;

    public static QualityHelper getInstance(){
        if (instance == null)
            instance = new QualityHelper();
        return instance;
    }

    private QualityHelper(){
        Logger.msg("QualityHelper", "QualityHelper Create");
    }

    /**
     * The else-if tests locationIssue first. When permission is denied, both flags are set, but
     * only the permission dialog appears; the location-services dialog shows only once the
     * permission is granted.
     */
    public void showLocationDialogs(Context context) {
        checkLocationState(context);
        if (this.locationIssue) {
            Navigator.showDialog(context, context.getString(R.string.settings_quality_location_access_request), context.getString(R.string.settings_quality_repair), context.getString(R.string.settings_quality_no_rights), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    PermissionHelper.getInstance().requestLocationPermission(context);
                }
            });
        } else if (this.geolocationDisabled) {
            // The settings button opens the system location sources screen. A failure to start it
            // only prints the stack trace, and the dialog stays dismissible through its cancel
            // button.
            Navigator.showDialogWithCancel(context, context.getString(R.string.no_geolocation_text), context.getString(R.string.no_geolocation_setting), context.getString(R.string.btn_cancel), context.getString(R.string.no_geolocation), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    try {
                        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        context.startActivity(intent);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }, null);
        }
    }

    /**
     * At most one dialog appears per call, chosen in the order location, doze, camera, storage,
     * overlay, microphone. Each button hands off to the matching PermissionHelper request.
     */
    public void showPermissionDialogs(Context context) {
        checkPermissionState(context);
        if (this.locationIssue) {
            Navigator.showDialog(context, context.getString(R.string.settings_quality_location_access_request), context.getString(R.string.settings_quality_repair), context.getString(R.string.settings_quality_no_rights), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    PermissionHelper.getInstance().requestLocationPermission(context);
                }
            });
        } else if (this.dozeIssue) {
            Navigator.showDialog(context, context.getString(R.string.settings_quality_doze_mode_access_request), context.getString(R.string.settings_quality_repair), context.getString(R.string.settings_quality_no_rights), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    PermissionHelper.getInstance().requestBatteryOptimizationExemption(context);
                }
            });
        }
        else if (this.cameraIssue) {
            Navigator.showDialog(context, context.getString(R.string.settings_quality_camera_access_request), context.getString(R.string.settings_quality_repair), context.getString(R.string.settings_quality_no_rights), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    PermissionHelper.getInstance().requestCameraPermission(context);
                }
            });
        }
        else if (this.storageIssue) {
            Navigator.showDialog(context, context.getString(R.string.settings_quality_sd_access_request), context.getString(R.string.settings_quality_repair), context.getString(R.string.settings_quality_no_rights), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    PermissionHelper.getInstance().requestStoragePermission(context);
                }
            });
        }
        else if (this.cameraBackgroundIssue) {
            Navigator.showDialog(context, context.getString(R.string.settings_quality_camera__background_access_request), context.getString(R.string.settings_quality_repair), context.getString(R.string.settings_quality_no_rights), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    PermissionHelper.getInstance().requestOverlayPermission(context);
                }
            });
        }
        else if (this.microphoneIssue) {
            Navigator.showDialog(context, context.getString(R.string.settings_quality_microphone_access_request), context.getString(R.string.settings_quality_repair), context.getString(R.string.settings_quality_no_rights), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    PermissionHelper.getInstance().requestMicrophonePermission(context);
                }
            });
        }
    }

    /**
     * Battery optimization is handled before the general background issue. A doze issue also sets
     * backgroundIssue, so the alarm dialog appears only when optimization is already ignored but
     * no location pending intent exists.
     */
    public void showBackgroundDialogs(Context context) {
        checkBackgroundState(context);
        if (this.dozeIssue) {
            Navigator.showDialog(context, context.getString(R.string.settings_quality_doze_mode_access_request), context.getString(R.string.settings_quality_repair), context.getString(R.string.settings_quality_no_rights), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    PermissionHelper.getInstance().requestBatteryOptimizationExemption(context);
                }
            });
        }
        else if (this.backgroundIssue) {
            Navigator.showDialogWithCancel(context, context.getString(R.string.settings_quality_background_text), context.getString(R.string.settings_quality_repair), context.getString(R.string.btn_cancel), context.getString(R.string.settings_quality_background_title), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // Rescheduling creates the pending intent that checkBackgroundState looks for,
                    // so once scheduling succeeds the next check stops reporting this issue.
                    AlarmHelper.restartAlarms(context);
                }
            }, null);
        }
    }

    /**
     * Both flags are reset first so a resolved problem stops being reported. The provider's state
     * is queried fresh on every call.
     */
    public void checkLocationState(Context context) {
        this.geolocationDisabled = false;
        this.locationIssue = false;
        if (!LocationClientProvider.with(context).state().isEnabled()) {
            this.geolocationDisabled = true;
        }
        if (!PermissionHelper.getInstance().hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)) {
            this.locationIssue = true;
            this.geolocationDisabled = true;
        }
    }

    public void checkPermissionState(Context context) {
        this.hasPermissionIssue = false;
        this.locationIssue = false;
        this.cameraIssue = false;
        this.storageIssue = false;
        this.microphoneIssue = false;
        this.dozeIssue = false;
        this.cameraBackgroundIssue = false;

        // The else-if chain stops at the first missing item, in the order fine location, camera,
        // external storage, microphone, overlay. At most one issue flag is set, and later gaps
        // surface only after earlier ones are granted. For example, with camera and microphone
        // both denied, only cameraIssue is set.
        if(!PermissionHelper.getInstance().hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)) {
            this.locationIssue = true;
            this.hasPermissionIssue = true;
        } else if (!PermissionHelper.getInstance().hasPermission(context, Manifest.permission.CAMERA)) {
            this.cameraIssue = true;
            this.hasPermissionIssue = true;
        } else if (!PermissionHelper.getInstance().hasPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            this.storageIssue = true;
            this.hasPermissionIssue = true;
        } else if (!PermissionHelper.getInstance().hasPermission(context, Manifest.permission.RECORD_AUDIO)) {
            this.microphoneIssue = true;
            this.hasPermissionIssue = true;
        } else if (!PermissionHelper.getInstance().canDrawOverlays(context)) {
            this.cameraBackgroundIssue = true;
            this.hasPermissionIssue = true;
        }
    }

    /**
     * backgroundIssue is set when no pending intent exists for either location service. If battery
     * optimization still applies, both flags are set, so hasBackgroundIssue covers both causes.
     */
    public void checkBackgroundState(Context context) {
        this.backgroundIssue = false;
        this.dozeIssue = false;
        if (!AlarmHelper.isLocationServiceRunning(context)
                && !AlarmHelper.isBoosterServiceRunning(context)) {
            this.backgroundIssue = true;
        }
        if (!PermissionHelper.getInstance().isBatteryOptimizationIgnored(context)) {
            this.dozeIssue = true;
            this.backgroundIssue = true;
        }
    }

    /**
     * Reflects the last call to checkLocationState.
     */
    public boolean isGeolocationDisabled() {
        return geolocationDisabled;
    }

    /**
     * True when the last checkPermissionState found any missing item.
     */
    public boolean hasPermissionIssue() {
        return hasPermissionIssue;
    }

    public boolean hasBackgroundIssue() {
        return backgroundIssue;
    }
}
