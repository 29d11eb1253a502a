package net.dortenex.myfamily.location;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.LocationManager;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

/**
 * Singleton that keeps the first Context it is given; later getInstance calls ignore their
 * argument.
 */
public class LocationStatus {

    @SuppressLint("StaticFieldLeak")
    private static LocationStatus instance;

    private Context context;
    private LocationManager locationManager;

    private LocationStatus(Context context) {
        this.context = context;
        this.locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
    }

    public static LocationStatus getInstance(Context context){
        if (instance == null){
            instance = new LocationStatus(context);
        }
        return instance;
    }

    public boolean isEnabled() {
        // From KitKat on the LOCATION_MODE setting decides; a missing setting stays 0 and counts
        // as off.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            int locationMode = 0;
            try {
                locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);
            } catch (Settings.SettingNotFoundException e) {
            }
            return locationMode != Settings.Secure.LOCATION_MODE_OFF;
        }
        // Before KitKat location counts as enabled when any provider is listed in the allowed
        // string.
        String locationProviders = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
        return !TextUtils.isEmpty(locationProviders);
    }
}
