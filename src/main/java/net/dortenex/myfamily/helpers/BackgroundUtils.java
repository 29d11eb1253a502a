package net.dortenex.myfamily.helpers;

import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;

/**
 * Sets a view background with the call the running Android version has.
 */
public class BackgroundUtils {

    @SuppressWarnings("deprecation")
    public static void setBackground(View view, Drawable drawable) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            view.setBackground(drawable);
        } else {
            view.setBackgroundDrawable(drawable);
        }
    }
}
