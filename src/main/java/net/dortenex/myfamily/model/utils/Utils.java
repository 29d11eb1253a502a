package net.dortenex.myfamily.model.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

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
     * Set to true to end Blink.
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

    /**
     * Fades the view out and in, again and again, until StopBlink is set; the view then ends its
     * current fade and stays fully shown.
     */
    public static void Blink(View view) {
        AlphaAnimation blink = new AlphaAnimation(1f, 0.2f);
        blink.setDuration(400);
        blink.setRepeatMode(Animation.REVERSE);
        blink.setRepeatCount(Animation.INFINITE);
        blink.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                if (StopBlink)
                    animation.setRepeatCount(0);
            }
        });
        view.startAnimation(blink);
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
