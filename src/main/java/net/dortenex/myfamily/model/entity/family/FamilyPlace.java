package net.dortenex.myfamily.model.entity.family;

import android.content.Context;
import android.location.Location;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.dortenex.myfamily.Navigator;
import net.dortenex.myfamily.model.Model;
import net.dortenex.myfamily.model.db.SQLite;
import net.dortenex.myfamily.model.entity.user.AbstractUser;
import net.dortenex.myfamily.model.entity.user.Position;
import net.dortenex.myfamily.model.entity.user.User;

/**
 * A named circle of a family, kept on this device (the sync sends it to the server). Members in
 * notifyIn are announced when they come in, members in notifyOut when they go out; the last seen
 * state (in or out) of each member is kept, so only a change is announced and the first sight of
 * a member never is.
 */
public class FamilyPlace {

    // placeId keys PlaceUpdate and PlaceDelete, so each place gets one above any id seen so far
    private static int lastPlaceId = 0;

    private int placeId;
    private long familyId;
    private String name;
    private double lat;
    private double lng;
    private int distance;
    private int iconResource;
    private List<User> notifyInUsers = new ArrayList<>();
    private List<User> notifyOutUsers = new ArrayList<>();
    private Map<Long, Boolean> currentStateUser = new HashMap<>();

    /**
     * distance is the radius in metres, icon the N of drawable/icon_N.
     */
    public FamilyPlace(String name, double lat, double lng, int distance, int icon) {
        this.name = name;
        this.lat = lat;
        this.lng = lng;
        this.distance = distance;
        this.iconResource = icon;
        setPlaceId(lastPlaceId + 1);
    }

    public void IsInPlace(Context context, Family family) {
        check(context, family, true);
    }

    public void IsOutPlace(Context context, Family family) {
        check(context, family, false);
    }

    /**
     * Looks at the members now on the given side of the border (in or out) and announces those
     * who were on the other side at the last check.
     */
    private void check(Context context, Family family, boolean in) {
        List<User> users = new ArrayList<>(notifyInUsers);
        users.addAll(notifyOutUsers);
        boolean changed = false;
        for (User user : users) {
            Position position = user.getPosition();
            if (position == null || (position.Lat == 0 && position.Lng == 0))
                continue;
            float[] metres = new float[1];
            Location.distanceBetween(lat, lng, position.Lat, position.Lng, metres);
            if ((metres[0] <= distance) != in)
                continue;
            Boolean last = currentStateUser.put(user.getPublicId(), in);
            if (last == null || last != in)
                changed = true;
            if (last == null || last == in)
                continue;
            if (in && notifyInUsers.contains(user))
                Navigator.notifyUserArrived(context, getName(), user, family);
            if (!in && notifyOutUsers.contains(user))
                Navigator.notifyUserLeft(context, getName(), user, family);
        }
        if (changed)
            SQLite.getInstance(context).PlaceUpdate(this);
    }

    public String getNotifyInUsersToString() {
        return usersToString(notifyInUsers);
    }

    public String getNotifyOutUsersToString() {
        return usersToString(notifyOutUsers);
    }

    public void setNotifyInUsersFromString(String ids) {
        notifyInUsers = usersFromString(ids);
    }

    public void setNotifyOutUsersFromString(String ids) {
        notifyOutUsers = usersFromString(ids);
    }

    /**
     * "publicId:1" for a member last seen in, "publicId:0" for out, comma separated.
     */
    public String getCurrentStateUserToString() {
        StringBuilder text = new StringBuilder();
        for (Map.Entry<Long, Boolean> state : currentStateUser.entrySet()) {
            if (text.length() > 0)
                text.append(',');
            text.append(state.getKey()).append(':').append(state.getValue() ? 1 : 0);
        }
        return text.toString();
    }

    public void setCurrentStateUserFromString(String states) {
        currentStateUser = new HashMap<>();
        if (states == null || states.isEmpty())
            return;
        for (String state : states.split(",")) {
            String[] pair = state.split(":");
            currentStateUser.put(Long.parseLong(pair[0]), pair[1].equals("1"));
        }
    }

    private static String usersToString(List<User> users) {
        StringBuilder text = new StringBuilder();
        for (User user : users) {
            if (text.length() > 0)
                text.append(',');
            text.append(user.getPublicId());
        }
        return text.toString();
    }

    /**
     * The lists are compared with contains, so the ids are resolved to the model's own User
     * objects; ids of users the model does not know are dropped.
     */
    private static List<User> usersFromString(String ids) {
        List<User> users = new ArrayList<>();
        if (ids == null || ids.isEmpty())
            return users;
        for (String id : ids.split(",")) {
            AbstractUser user = Model.getInstance().GetUserById(Long.parseLong(id));
            if (user instanceof User)
                users.add((User) user);
        }
        return users;
    }

    public int getPlaceId() {
        return placeId;
    }

    public void setPlaceId(int placeId) {
        this.placeId = placeId;
        lastPlaceId = Math.max(lastPlaceId, placeId);
    }

    public long getFamilyId() {
        return familyId;
    }

    public void setFamilyId(long familyId) {
        this.familyId = familyId;
    }

    public String getName() {
        return name;
    }

    public double getLat() {
        return lat;
    }

    public double getLng() {
        return lng;
    }

    public int getDistance() {
        return distance;
    }

    public int getIconResource() {
        return iconResource;
    }

    public List<User> getNotifyInUsers() {
        return notifyInUsers;
    }

    public List<User> getNotifyOutUsers() {
        return notifyOutUsers;
    }
}
