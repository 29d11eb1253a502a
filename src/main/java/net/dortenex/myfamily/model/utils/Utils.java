package net.dortenex.myfamily.model.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.view.View;

import com.akexorcist.googledirection.model.Step;
import com.google.android.gms.maps.model.LatLng;

import java.net.NetworkInterface;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import net.dortenex.myfamily.R;

/**
 * Small helpers shared by the screens and the model.
 */
public class Utils {

    /**
     * Blink keeps fading the view out and in until this is set to true.
     */
    public static boolean StopBlink = false;

    public static int GetPxFromDp(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Upper-cases the first letter of every word: "my big family" gives "My Big Family".
     */
    public static String CapitalizeString(String text) {
        char[] chars = text.toCharArray();
        boolean wordStart = true;
        for (int i = 0; i < chars.length; i++) {
            if (wordStart && Character.isLetter(chars[i]))
                chars[i] = Character.toUpperCase(chars[i]);
            wordStart = Character.isWhitespace(chars[i]);
        }
        return new String(chars);
    }

    /**
     * Day and time of an epoch-millisecond moment, e.g. "5 March, 14:07".
     */
    public static String DateWithDayWrite(long time) {
        return new SimpleDateFormat("d MMMM, HH:mm", Locale.getDefault()).format(new Date(time));
    }

    /**
     * Time of day of an epoch-millisecond moment ("14:07"), with the date in front when withDate.
     */
    public static String Time(long time, boolean withDate) {
        return new SimpleDateFormat(withDate ? "dd.MM.yyyy HH:mm" : "HH:mm", Locale.getDefault()).format(new Date(time));
    }

    public static String GetDistanceText(Context context, int metres) {
        return metres + context.getString(R.string.distance_m);
    }

    /**
     * Shown in place of a member's name while the member has none.
     */
    public static String getDefaultName(Context context) {
        return context.getString(R.string.anonim);
    }

    public static void Blink(final View view) {
        view.animate().alpha(0.2f).setDuration(400).withEndAction(new Runnable() {
            @Override
            public void run() {
                view.animate().alpha(1f).setDuration(400).withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        if (!StopBlink)
                            Blink(view);
                    }
                });
            }
        });
    }

    /**
     * Appends the points of the step's path to positions.
     */
    public static void convertStepToPosition(Step step, ArrayList<LatLng> positions) {
        positions.addAll(step.getPolyline().getPointList());
    }

    /**
     * The Wi-Fi hardware address as "aa:bb:...", or null when the device does not give one.
     */
    public static String getMacAddr() {
        try {
            List<NetworkInterface> all = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface nif : all) {
                if (!nif.getName().equalsIgnoreCase("wlan0"))
                    continue;
                byte[] mac = nif.getHardwareAddress();
                if (mac == null || mac.length == 0)
                    return null;
                StringBuilder res = new StringBuilder();
                for (byte b : mac) {
                    if (res.length() > 0)
                        res.append(':');
                    res.append(String.format("%02X", b));
                }
                return res.toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The hardware serial number, or null when the system hides it.
     */
    @SuppressWarnings("deprecation")
    public static String getBuildId() {
        String serial = Build.SERIAL;
        return serial == null || serial.equals(Build.UNKNOWN) ? null : serial;
    }

    public static boolean isAppOnForeground(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();
        if (processes == null)
            return false;
        for (ActivityManager.RunningAppProcessInfo process : processes) {
            if (process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                    && process.processName.equals(context.getPackageName()))
                return true;
        }
        return false;
    }
}
