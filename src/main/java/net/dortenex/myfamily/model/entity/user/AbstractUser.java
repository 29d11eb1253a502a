/*
 * Gathers the fields shared by the device owner (Master) and other users (User): identity, the
 * location, history, child, premium and alarm flags, avatar, battery, last position and a position
 * track. Every method is a plain getter or setter. tracking starts as an empty list, so
 * getTracking returns a list until someone replaces it, while position stays null until set.
 */
package net.dortenex.myfamily.model.entity.user;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractUser {
    private String name;
    private long publicId;
    private boolean is_location;
    /**
     * Public and never initialised here, so it is null until assigned from outside.
     */
    public ArrayList<String> listPhotoFromCamera;
    private boolean is_child;
    private boolean is_history;
    private boolean is_premium;
    private boolean is_alarm;
    private String imageAvatar;
    private int picIndex;
    /**
     * Holds whatever integer is passed in; no range is enforced here.
     */
    private int battary;
    private Position position;
    private List<Position> tracking = new ArrayList<>();

    public List<Position> getTracking() {
        return tracking;
    }

    public void setTracking(List<Position> tracking) {
        this.tracking = tracking;
    }

    public long getPublicId() {
        return publicId;
    }

    public void setPublicId(long publicId) {
        this.publicId = publicId;
    }


    public int getBattary() {
        return battary;
    }

    public void setBattary(int battary) {
        this.battary = battary;
    }

    public int getPicIndex() {
        return picIndex;
    }

    public void setPicIndex(int picIndex) {
        this.picIndex = picIndex;
    }

    /**
     * Returns the imageAvatar value set by setImageAvatar. It is null until set.
     */
    public String getImageUrl() {
        return imageAvatar;
    }

    public void setImageAvatar(String imageAvatar) {
        this.imageAvatar = imageAvatar;
    }
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean is_location() {
        return is_location;
    }

    public void setIs_location(boolean is_location) {
        this.is_location = is_location;
    }

    public boolean is_history() {
        return is_history;
    }

    public void setIs_history(boolean is_history) {
        this.is_history = is_history;
    }

    public boolean is_child() {
        return is_child;
    }

    public void setIs_child(boolean is_child) {
        this.is_child = is_child;
    }

    public boolean is_premium() {
        return is_premium;
    }

    public void setIs_premium(boolean is_premium) {
        this.is_premium = is_premium;
    }

    public Position getPosition() {
        return position;
    }

    public void setPosition(Position position) {
        this.position = position;
    }

    public boolean is_alarm() {
        return is_alarm;
    }

    public void setIs_alarm(boolean is_alarm) {
        this.is_alarm = is_alarm;
    }
}
