/*
 * Holds a group of nearby users with a count and a center point, and computeCenter sets that point
 * from the users' current positions.
 */
package net.dortenex.myfamily.view.other.markers;

import java.util.ArrayList;
import java.util.List;

import net.dortenex.myfamily.model.Model;
import net.dortenex.myfamily.model.entity.user.AbstractUser;

public class UserCluster {
    private double lat;
    private double lng;
    private int count;

    private List<AbstractUser> users = new ArrayList<AbstractUser>();

    public double getLat() {
        return lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public double getLng() {
        return lng;
    }

    public void setLng(double lng) {
        this.lng = lng;
    }

    public List<AbstractUser> getUsers() {
        return users;
    }

    public void setCount(int count) {
        this.count = count;
    }

    /**
     * If the master user from Model appears among the first 12 users, the center is that user's
     * position; otherwise it is the plain mean of the first 11 users' latitudes and longitudes.
     */
    public void computeCenter() {
        double averageLat = 0;
        double averageLng = 0;

        int i = 0;

        for(AbstractUser user : getUsers()){
            if(user.getPublicId() == Model.getInstance().master.getPublicId()){
                setLat(user.getPosition().Lat);
                setLng(user.getPosition().Lng);
                return;
            }

            // The master check runs before this break, so the 12th user is still checked as master
            // but never added into the sums.
            if(i > 10)
                break;

            averageLat = averageLat + user.getPosition().Lat;
            averageLng = averageLng + user.getPosition().Lng;

            i++;
        }

        // With no users i stays 0, and 0.0 / 0 gives NaN for both coordinates.
        averageLat = averageLat / i;
        averageLng = averageLng / i;

        setLat(averageLat);
        setLng(averageLng);
    }
}
