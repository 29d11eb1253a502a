/*
 * Holds the device owner's profile and app settings on top of the shared user fields, along with
 * the families and other users it tracks. The constructor fills the fields with defaults through
 * CreateUser, which takes the unique id and language from the Model singleton, so Model must be
 * usable when a Master is built. Most members are getters and setters over in-memory fields. The
 * last six methods instead read and write keys in the app's default SharedPreferences, so those
 * values live on the device apart from the object. Their readers fall back to zero or false and
 * log an error when the lookup throws.
 */
package net.dortenex.myfamily.model.entity;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.List;

import net.dortenex.myfamily.model.Model;
import net.dortenex.myfamily.model.entity.family.Family;
import net.dortenex.myfamily.model.entity.user.AbstractUser;
import net.dortenex.myfamily.model.entity.user.Position;
import net.dortenex.myfamily.model.entity.user.User;
import net.dortenex.myfamily.model.log.Logger;
import net.dortenex.myfamily.model.utils.MapTypeSpinner;

public class Master extends AbstractUser {

    /**
     * Public and also exposed through getter and setter. CreateUser never sets it, so a new Master
     * starts at 0.
     */
    public int currentVersion;
    private String uid;
    private String color_theme;
    private String language;
    /**
     * CreateUser leaves password_child and email_restore_child null, while most other strings get
     * "", so readers of these two must handle null.
     */
    private String password_child;
    private String push_token;
    private String email_restore_child;
    private boolean is_advice;
    /**
     * Master keeps its own alarm flag and overrides is_alarm/setIs_alarm, so AbstractUser's
     * private is_alarm is never read or written through a Master. CreateUser does not set it, so
     * it starts false.
     */
    private boolean is_alarm;
    private boolean is_first_sync;
    private MapTypeSpinner.MapType map_type;
    private List<Family> families;
    private ArrayList<User> users;
    /**
     * Not set by CreateUser, so it starts at 0.
     */
    private int currentScrollY;
    private int time_interval;
    private float current_zoom;
    private double current_positionX;
    private double current_positionY;
    private int sms_interval;
    private String sms_phone;
    private boolean is_booster;
    
    public Master(Context context) {
        CreateUser(context);
    }

    /**
     * Replaces every default set elsewhere, including the empty tracking list AbstractUser already
     * created. The calls are independent of each other, except that uid and language need a
     * working Model.
     */
    private void CreateUser(Context context) {
        setColor_theme("blue");
        setUid(Model.getInstance().GetUniqueId(context));
        setTime_interval(15);
        setIs_advice(true);
        setLanguage(Model.getInstance().GetLanguage());
        setFamilies(new ArrayList<Family>());
        setUsers(new ArrayList<User>());
        setPush_token("");
        setCurrent_zoom(10);
        setCurrent_positionX(0);
        setCurrent_positionY(0);
        setMap_type(MapTypeSpinner.MapType.GoogleNormal);
        setName("");
        // The public id is the creation time in milliseconds, so two Masters created in the same
        // millisecond get the same id.
        setPublicId(System.currentTimeMillis());
        setIs_location(true);
        setPosition(new Position());
        setTracking(new ArrayList<Position>());
        setIs_child(false);
        setPicIndex(0);
        setImageAvatar("");
        setIs_premium(false);
        setIs_history(true);
        setIs_first_sync(false);
        setSmsInterval(0);
        setSms_phone("");
        setIs_booster(false);
    }
    //getters & setters

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getColor_theme() {
        return color_theme;
    }

    public void setColor_theme(String color_theme) {
        this.color_theme = color_theme;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public String getPassword_child() {
        return password_child;
    }

    public void setPassword_child(String password_child) {
        this.password_child = password_child;
    }

    public String getEmail_restore_child() {
        return email_restore_child;
    }

    public void setEmail_restore_child(String email_restore_child) {
        this.email_restore_child = email_restore_child;
    }

    public String getPush_token() {
        return push_token;
    }

    public void setPush_token(String push_token) {
        this.push_token = push_token;
    }

    public int getTime_interval() {
        return time_interval;
    }

    public void setTime_interval(int time_interval) {
        this.time_interval = time_interval;
    }

    public MapTypeSpinner.MapType getMap_type() {
        return map_type;
    }

    public void setMap_type(MapTypeSpinner.MapType map_type) {
        this.map_type = map_type;
    }

    public boolean is_advice() {
        return is_advice;
    }

    public void setIs_advice(boolean is_advice) {
        this.is_advice = is_advice;
    }

    @Override
    public boolean is_alarm() {
        return is_alarm;
    }

    @Override
    public void setIs_alarm(boolean is_alarm) {
        this.is_alarm = is_alarm;
    }

    public List<Family> getFamilies() {
        return families;
    }

    public void setFamilies(List<Family> families) {
        this.families = families;
    }

    /**
     * Returns the stored list itself, so changes made by a caller show up in this Master. The
     * setter accepts only an ArrayList.
     */
    public List<User> getUsers() {
        return users;
    }

    public void setUsers(ArrayList<User> users) {
        this.users = users;
    }

    public float getCurrent_zoom() {
        return current_zoom;
    }

    public void setCurrent_zoom(float current_zoom) {
        this.current_zoom = current_zoom;
    }

    public double getCurrent_positionX() {
        return current_positionX;
    }

    public void setCurrent_positionX(double current_positionX) {
        this.current_positionX = current_positionX;
    }

    public double getCurrent_positionY() {
        return current_positionY;
    }

    public void setCurrent_positionY(double current_positionY) {
        this.current_positionY = current_positionY;
    }

    public boolean is_first_sync() {
        return is_first_sync;
    }

    public void setIs_first_sync(boolean is_first_sync) {
        this.is_first_sync = is_first_sync;
    }

    public int getCurrentScrollY() {
        return currentScrollY;
    }

    public void setCurrentScrollY(int currentScrollY) {
        this.currentScrollY = currentScrollY;
    }

    public int getSmsInterval() {
        return sms_interval;
    }

    public void setSmsInterval(int sms_interval) {
        this.sms_interval = sms_interval;
    }

    public String getSms_phone() {
        return sms_phone;
    }

    public void setSms_phone(String sms_phone) {
        this.sms_phone = sms_phone;
    }

    public int getCurrentVersion() {
        return currentVersion;
    }

    public void setCurrentVersion(int currentVersion) {
        this.currentVersion = currentVersion;
    }

    public boolean is_booster() {
        return is_booster;
    }

    public void setIs_booster(boolean is_booster) {
        this.is_booster = is_booster;
    }


    /**
     * Reads the "disableAdTime" long, or 0 when the key is absent. If SharedPreferences throws,
     * for example a ClassCastException because the key holds another type, the error is logged and
     * 0 is returned.
     */
    public long GetTimeAdDisable(Context context) {
        long disableAdTime = 0;
        try {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            disableAdTime = preferences.getLong("disableAdTime", 0);
        } catch (Exception e) {
            Logger.msg("Error", "Error SharedPreferences");
        }
        return disableAdTime;
    }

    /**
     * apply() updates the in-memory preferences at once and writes them to disk in the background,
     * so GetTimeAdDisable sees the new value immediately. Unlike the getter, this method has no
     * try/catch, so exceptions reach the caller.
     */
    public void SetTimeAdDisable(Context context, long time) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("disableAdTime", time);
        editor.apply();
    }

    /**
     * Reads the "is_see" flag, defaulting to false when the key is absent or the lookup throws.
     */
    public boolean GetNotifyPremium(Context context) {
        boolean sucess = false;
        try {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            sucess =preferences.getBoolean("is_see", false);
        } catch (Exception e) {
            Logger.msg("Error", "Error SharedPreferences");
        }
        return sucess;
    }

    public void SetNotifyPremium(Context context, boolean value) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("is_see", value);
        editor.apply();
    }


    /**
     * Stores the value as given and does not increment it, so counting launches needs
     * getCount_started, plus one, then this call. The key is device-wide, so every Master instance
     * shares it.
     */
    public void setCount_started(Context context, int value) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("counter_launcher", value);
        editor.apply();
    }

    /**
     * Returns "counter_launcher", or 0 when the key is absent or the lookup fails.
     */
    public int getCount_started(Context context) {
        int count = 0;
        try {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            count = preferences.getInt("counter_launcher", 0);
        } catch (Exception e) {
            Logger.msg("Error", "Error SharedPreferences");
        }
        return count;
    }

}
