/*
 * Splits a list of users into single users and UserCluster groups whose members lie within 0.0015
 * degrees of each other on both axes, and returns both kinds mixed in one list of Object. Every
 * user is compared with every other, so the work grows with the square of the list size. Once all
 * users are placed, each cluster gets its size as count and a computed center.
 */
package net.dortenex.myfamily.view.other.markers;

import java.util.ArrayList;
import java.util.List;

import net.dortenex.myfamily.model.entity.user.AbstractUser;

public class UserGrouper {

    /**
     * Callers must test each element with instanceof, since it is either an AbstractUser or a
     * UserCluster; an empty list gives an empty result.
     */
    public static ArrayList<Object> groupNearbyUsers(List<AbstractUser> list) {
        ArrayList<Object> usersAndClusters = new ArrayList<Object>();

        for (AbstractUser user : list) {
            boolean isSinglePoint = true;
            UserCluster userCluster = new UserCluster();

            double lat = user.getPosition().Lat;
            double lng = user.getPosition().Lng;

            boolean isSingleUser = true;

            for (AbstractUser user2 : list) {

                // Skips the user itself, and also any other user that equals() treats as the same.
                if (user.equals(user2)) {
                    continue;
                }

                double latFrend = user2.getPosition().Lat;
                double lngFrend = user2.getPosition().Lng;

                double latDiff = Math.abs(lat - latFrend);
                double lngDiff = Math.abs(lng - lngFrend);

                float range = 0.0015f;
                if (latDiff <= range && lngDiff <= range) {
                    for (Object clusterOrUser : usersAndClusters) {
                        if (clusterOrUser instanceof UserCluster) {
                            UserCluster cluster = (UserCluster) clusterOrUser;

                            // Once one neighbour is found in an earlier cluster, isSingleUser
                            // stays false for the rest of this user's neighbours, so none of them
                            // go into the new cluster.
                            if(cluster.getUsers().contains(user2)){
                                isSingleUser = false;
                                continue;
                            }

                            // A neighbour of a user already in an earlier cluster joins that
                            // cluster, unless it is already listed alone.
                            if(cluster.getUsers().contains(user) && !usersAndClusters.contains(user2)){
                                cluster.getUsers().add(user2);
                            }
                        }
                    }
                    if(isSingleUser) {
                        userCluster.getUsers().add(user2);
                    }
                }
            }

            // A user with neighbours in no earlier cluster gets a new cluster with them.
            if (userCluster.getUsers().size() > 0) {
                // Example: A at (0,0) and B at (0.001,0). For A, B is in range and no cluster
                // exists yet, so the new cluster becomes [B, A]. For B, A is found in that
                // cluster, so nothing new is built, and B is not listed alone because it is
                // already in it.
                userCluster.getUsers().add(user);
                usersAndClusters.add(userCluster);
                isSinglePoint = false;
            }

            // add single points in to list
            if (isSinglePoint) {
                isSinglePoint = true;
                for (Object clusterOrUser : usersAndClusters) {
                    if (clusterOrUser instanceof UserCluster) {
                        if(((UserCluster) clusterOrUser).getUsers().contains(user)){
                            isSinglePoint = false;
                        }
                    }
                }
            }

            if (isSinglePoint) {
                usersAndClusters.add(user);
            }
        }

        ArrayList<Object> finalArray = new ArrayList<Object>();

        // compute the center of each cluster
        for (Object clusterOrUser : usersAndClusters) {
            if (clusterOrUser instanceof UserCluster) {
                UserCluster cluster = (UserCluster)clusterOrUser;
                // Counts and centers are filled in only here, because the earlier loop can still
                // add members to a cluster after it is created.
                cluster.setCount(cluster.getUsers().size());
                cluster.computeCenter();
            }

            finalArray.add(clusterOrUser);
        }

        return finalArray;
    }
}
