/*
 * Represents another user as this device sees them, built from server RUser data. Update copies
 * identity, avatar, flags, battery and position, and drops the old avatar from Picasso's cache
 * when its URL changes. It then appends the position to the in-memory track and to SQLite history,
 * but only when history is on and at least five minutes have passed since the last point. The
 * (publicId, name) constructor sets only those two fields, leaving position null.
 */
package net.dortenex.myfamily.model.entity.user;

import android.content.Context;
import android.util.Log;

import com.squareup.picasso.Picasso;

import java.io.Serializable;
import java.util.ArrayList;

import net.dortenex.myfamily.model.db.SQLite;
import net.dortenex.myfamily.model.network.Response.RUser;
import net.dortenex.myfamily.model.network.Response.RUserPosition;

public class User extends AbstractUser implements Serializable {
    private static String TAG =  "User";
    /**
     * Public and not set anywhere in this class.
     */
    public int distance;
    public boolean quality;
    public String os;

    public User(long publicId, String user_name) {
        setPublicId(publicId);
        setName(user_name);
    }

    /**
     * Alarm, history and location start true. Update then overwrites the history flag from the
     * server before tracking checks it.
     */
    public User(Context context, RUser user) {
        setTracking(new ArrayList<Position>());
        setIs_alarm(true);
        setIs_history(true);
        setIs_location(true);
        Update(context, user);
    }

    public void Update(Context context, RUser user) {
        setPublicId(user.PublicID);
        setName(user.Name);
        setPicIndex(user.Avatar);
        // The cache is invalidated only when an old URL exists, is not blank and differs from the
        // new one. On the first Update imageAvatar is null, so this is skipped. Invalidation
        // errors are printed and ignored.
        if (getImageUrl() != null && !getImageUrl().trim().equals("")) {
            if (!getImageUrl().equals(user.AvatarImg)) {

                try {
                    Picasso.with(context).invalidate(getImageUrl());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // Set only after the check above, because the check must compare against the previous URL.
        setImageAvatar(user.AvatarImg);
        setIs_child(user.IsChild > 0);
        setIs_history(user.IsHistory > 0);
        setBattary(user.Battary);
        this.quality = user.isQuality > 0;
        this.os = user.os;
        // Must run before UpdateTracking, which reads getPosition() for the new point.
        UpdatePosition(user.Position);
        UpdateTracking(context);
    }

    private void UpdatePosition(RUserPosition userPosition) {
        setPosition(
                ConvertPosition(userPosition)
        );
    }

    /**
     * If postion is null, the constructor call throws before the try block. The constructor's
     * current-time stamp is replaced by postion.Time.
     */
    private Position ConvertPosition(RUserPosition postion) {
        Position position= new Position(postion.Lat,postion.Lng,postion.Accuracy);
        try {
            position.Provider = postion.Provider;
            position.Satellites = postion.Satellites;
            position.Date = postion.Time;
        } catch (Exception e) {
            Log.d(TAG, e.toString());
        }
        return position;
    }

    private void UpdateTracking(Context context) {
        if (is_history() == false) {
            return;
        }
        if (getTracking() != null) {
            if (getTracking().size() > 0) {
                // The gap is in whole seconds, truncated. Example: last point at 1,000,000 ms and
                // new at 1,300,000 gives 300, so it is stored; a new point at 1,299,999 gives 299
                // and is skipped. An older fix gives a negative gap and is also skipped.
                long seconds =  (getPosition().Date - getTracking().get(getTracking().size() - 1).Date) / 1000;
                if (seconds >= 300) {
                    getTracking().add(getPosition());
                    SQLite.getInstance(context).InsertHistory(getPosition(), getPublicId());
                }
            } else {
                getTracking().add(getPosition());
                SQLite.getInstance(context).InsertHistory(getPosition(), getPublicId());
            }
        }
    }

    /**
     * Returns the name, which can be null.
     */
    @Override
    public String toString() {
        return this.getName();
    }
}
