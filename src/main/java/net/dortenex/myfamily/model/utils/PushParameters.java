package net.dortenex.myfamily.model.utils;

import android.content.Intent;

/**
 * What a notification shows: title, text, small icon and the intent a tap opens. Vibration and
 * light are always on.
 */
public class PushParameters {
    private String title;
    private String message;
    private int icon;
    private Intent intent;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public int getIcon() {
        return icon;
    }

    public void setIcon(int icon) {
        this.icon = icon;
    }

    public Intent getIntent() {
        return intent;
    }

    public void setIntent(Intent intent) {
        this.intent = intent;
    }

    public boolean isVibrate() {
        return true;
    }

    public boolean isLight() {
        return true;
    }
}
