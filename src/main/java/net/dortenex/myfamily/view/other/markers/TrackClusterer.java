/*
 * Turns a position history into map clusters for Google Maps, osmdroid and Yandex, each by the
 * same two stages. First filterReliable drops weak fixes, and the survivors are sorted and grouped
 * into one cluster per identical Date value. Then a merge pass joins clusters lying within 0.0015
 * degrees of each other on both axes, and the join carries on through chains of neighbours. The
 * three pipelines share filterReliable, sortByDate and DateComparator and keep no state between
 * calls.
 */
package net.dortenex.myfamily.view.other.markers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.dortenex.myfamily.model.entity.user.Position;

import ru.yandex.yandexmapkit.utils.GeoPoint;

public class TrackClusterer {

    //--------------- GOOGLE CLUSTER ----------------
    public static List<GoogleCluster> clusterByTime(List<Position> positions) {
        List<GoogleCluster> result = new ArrayList<GoogleCluster>();

        // filterReliable builds a new list, so the sort below reorders only that copy and never
        // the caller's list.
        positions = filterReliable(positions);
        sortByDate(positions);

        // Groups positions whose Date values are exactly equal; because the groups sit in a
        // HashMap, the clusters built from them come out in hash order, not date order.
        Map<Long, List<Position>> pointsSortedByTime = new HashMap<Long, List<Position>>();
        for(Position pos : positions) {
            Long date = pos.Date;

            if (pointsSortedByTime.get(date) == null) {
                pointsSortedByTime.put(date, new ArrayList<Position>());
            }

            pointsSortedByTime.get(date).add(pos);
        }

        for (Map.Entry<Long, List<Position>> entry : pointsSortedByTime.entrySet()) {
            result.add(new GoogleCluster(entry.getValue()));
        }

        return mergeTimeClusters(result);
    }

    /**
     * Each cluster i first looks for a merged entry whose subClusters already hold index i; if one
     * is found it joins that entry and raises its count, otherwise its own index becomes the key.
     * Every cluster j in range, i itself included, is then recorded under that key. Example:
     * A(0,0), B(0.001,0), C(0.002,0): A makes entry 0 holding A and B; B finds itself there (count
     * 2) and adds C; C finds itself (count 3). A and C end up together although they are 0.002
     * apart.
     */
    private static List<GoogleCluster> mergeTimeClusters(List<GoogleCluster> clusters) {

        Map<Integer,GoogleCluster> mergedTrackClusters = new HashMap<Integer, GoogleCluster>();
        int i = 0;
        for(GoogleCluster cluster : clusters) {
            double lat = cluster.lat;
            double lng = cluster.lng;

            // i and j are indexes into the input list, and these indexes are also the keys of
            // subClusters.
            int usedKey = i;

            for(Map.Entry<Integer,GoogleCluster> clusterEntry : mergedTrackClusters.entrySet()) {
                // If index i sits in several entries' subClusters, the first entry met in HashMap
                // iteration order wins.
                if(containsTimeClusterKey(i,mergedTrackClusters.get(clusterEntry.getKey()).subClusters)) {
                    usedKey = clusterEntry.getKey();
                    mergedTrackClusters.get(clusterEntry.getKey()).count++;
                    break;
                }
            }

            for (int j = 0; j < clusters.size(); j++) {
                double latThis = clusters.get(j).lat;
                double lngThis = clusters.get(j).lng;

                double latDiff = Math.abs(lat - latThis);
                double lngDiff = Math.abs(lng - lngThis);

                // The float widens to a double just above 0.0015; the test is a box, not a circle,
                // so diagonal neighbours up to about 0.0021 degrees apart also match.
                float range = 0.0015f;

                if (latDiff <= range && lngDiff <= range) {

                    // The first in-range j creates the entry, and j may be a lower index than i;
                    // the entry's positions are cluster j's alone, and the other members are
                    // reachable only through subClusters. count starts at 1 for cluster i.
                    if(!mergedTrackClusters.containsKey(usedKey)){
                        GoogleCluster newCluster = new GoogleCluster(clusters.get(j).positions);
                        newCluster.count = 1;

                        mergedTrackClusters.put(usedKey,newCluster);
                    }

                    // A put keyed by j replaces any earlier record, so each input cluster appears
                    // at most once in an entry's subClusters.
                    mergedTrackClusters.get(usedKey).subClusters.put(j, clusters.get(j));
                }
            }
            i++;
        }

        List<GoogleCluster> mergedTimeClusters = new ArrayList<GoogleCluster>();
        for(Map.Entry<Integer,GoogleCluster> clusterEntry : mergedTrackClusters.entrySet()) {
            mergedTimeClusters.add(clusterEntry.getValue());
        }

        return mergedTimeClusters;
    }

    private static boolean containsTimeClusterKey(Integer i, Map<Integer, GoogleCluster> subClusters) {
        if(subClusters.containsKey(i)){
            return true;
        }

        return false;
    }

    //------------------------ OSM CLUSTER ---------------------------

    public static List<OsmCluster> clusterByOsmPoint(List<Position> positions) {
        List<OsmCluster> result = new ArrayList<OsmCluster>();

        positions = filterReliable(positions);
        sortByDate(positions);

        Map<Long, List<Position>> pointsSortedByTime = new HashMap<Long, List<Position>>();
        for(Position pos : positions) {
            Long date = pos.Date;

            if (pointsSortedByTime.get(date) == null) {
                pointsSortedByTime.put(date, new ArrayList<Position>());
            }

            pointsSortedByTime.get(date).add(pos);
        }

        for (Map.Entry<Long, List<Position>> entry : pointsSortedByTime.entrySet()) {
            // The cluster is placed at the group's first position; positions in a group share one
            // Date but may differ in coordinates.
            result.add(new OsmCluster(entry.getValue(), new org.osmdroid.util.GeoPoint(entry.getValue().get(0).Lat,entry.getValue().get(0).Lng)));
        }

        return mergeOsmClusters(result);
    }

    /**
     * Same steps as mergeTimeClusters, with osmdroid clusters.
     */
    private static List<OsmCluster> mergeOsmClusters(List<OsmCluster> clusters) {
        Map<Integer,OsmCluster> mergedTrackClusters = new HashMap<Integer, OsmCluster>();
        int i = 0;
        for(OsmCluster cluster : clusters) {
            double lat = cluster.lat;
            double lng = cluster.lng;

            int usedKey = i;

            for(Map.Entry<Integer,OsmCluster> clusterEntry : mergedTrackClusters.entrySet()) {
                if(containsOsmClusterKey(i,mergedTrackClusters.get(clusterEntry.getKey()).subClusters)) {
                    usedKey = clusterEntry.getKey();
                    mergedTrackClusters.get(clusterEntry.getKey()).count++;
                    break;
                }
            }

            for (int j = 0; j < clusters.size(); j++) {
                double latThis = clusters.get(j).lat;
                double lngThis = clusters.get(j).lng;

                double latDiff = Math.abs(lat - latThis);
                double lngDiff = Math.abs(lng - lngThis);

                float range = 0.0015f;

                if (latDiff <= range && lngDiff <= range) {

                    if(!mergedTrackClusters.containsKey(usedKey)){
                        // A new merged entry is placed at the first of cluster j's positions.
                        OsmCluster newCluster = new OsmCluster(clusters.get(j).positions, new org.osmdroid.util.GeoPoint(clusters.get(j).positions.get(0).Lat,clusters.get(j).positions.get(0).Lng));
                        newCluster.count = 1;

                        mergedTrackClusters.put(usedKey,newCluster);
                    }

                    mergedTrackClusters.get(usedKey).subClusters.put(j, clusters.get(j));
                }
            }
            i++;
        }

        List<OsmCluster> mergedTimeClusters = new ArrayList<OsmCluster>();
        for(Map.Entry<Integer,OsmCluster> clusterEntry : mergedTrackClusters.entrySet()) {
            mergedTimeClusters.add(clusterEntry.getValue());
        }

        return mergedTimeClusters;
    }

    private static boolean containsOsmClusterKey(Integer i, Map<Integer, OsmCluster> subClusters) {
        if(subClusters.containsKey(i)){
            return true;
        }

        return false;
    }

    //------------------------ YANDEX CLUSTER ---------------------------

    public static List<YandexCluster> clusterByYandexPoint(List<Position> positions) {
        List<YandexCluster> result = new ArrayList<YandexCluster>();

        positions = filterReliable(positions);
        sortByDate(positions);

        Map<Long, List<Position>> pointsSortedByTime = new HashMap<Long, List<Position>>();
        for(Position pos : positions) {
            Long date = pos.Date;

            if (pointsSortedByTime.get(date) == null) {
                pointsSortedByTime.put(date, new ArrayList<Position>());
            }

            pointsSortedByTime.get(date).add(pos);
        }

        for (Map.Entry<Long, List<Position>> entry : pointsSortedByTime.entrySet()) {
            result.add(new YandexCluster(entry.getValue(), new GeoPoint(entry.getValue().get(0).Lat,entry.getValue().get(0).Lng), null));
        }

        return mergeYandexClusters(result);
    }

    /**
     * Same steps as mergeTimeClusters, with Yandex clusters.
     */
    private static List<YandexCluster> mergeYandexClusters(List<YandexCluster> clusters) {
        Map<Integer,YandexCluster> mergedTrackClusters = new HashMap<Integer, YandexCluster>();
        int i = 0;
        for(YandexCluster cluster : clusters) {
            double lat = cluster.lat;
            double lng = cluster.lng;

            int usedKey = i;

            for(Map.Entry<Integer,YandexCluster> clusterEntry : mergedTrackClusters.entrySet()) {
                if(containsYandexClusterKey(i,mergedTrackClusters.get(clusterEntry.getKey()).subClusters)) {
                    usedKey = clusterEntry.getKey();
                    mergedTrackClusters.get(clusterEntry.getKey()).count++;
                    break;
                }
            }

            for (int j = 0; j < clusters.size(); j++) {
                double latThis = clusters.get(j).lat;
                double lngThis = clusters.get(j).lng;

                double latDiff = Math.abs(lat - latThis);
                double lngDiff = Math.abs(lng - lngThis);

                float range = 0.0015f;

                if (latDiff <= range && lngDiff <= range) {

                    if(!mergedTrackClusters.containsKey(usedKey)){
                        // Here a new entry is placed at cluster j's own lat and lng fields, not at
                        // its first position as in the osmdroid pass.
                        YandexCluster newCluster = new YandexCluster(clusters.get(j).positions, new GeoPoint(clusters.get(j).lat,clusters.get(j).lng), null);
                        newCluster.count = 1;

                        mergedTrackClusters.put(usedKey,newCluster);
                    }

                    mergedTrackClusters.get(usedKey).subClusters.put(j, clusters.get(j));
                }
            }
            i++;
        }

        List<YandexCluster> mergedTimeClusters = new ArrayList<YandexCluster>();
        for(Map.Entry<Integer,YandexCluster> clusterEntry : mergedTrackClusters.entrySet()) {
            mergedTimeClusters.add(clusterEntry.getValue());
        }

        return mergedTimeClusters;
    }

    private static boolean containsYandexClusterKey(Integer i, Map<Integer, YandexCluster> subClusters) {
        if(subClusters.containsKey(i)){
            return true;
        }

        return false;
    }

    /**
     * Sorts in place into ascending Date order; equal dates keep their input order, since
     * Collections.sort is stable.
     */
    private static void sortByDate(List<Position> positions) {
        Collections.sort(positions, new DateComparator());
    }

    public static List<Position> filterReliable(List<Position> positions){
        List<Position> result = new ArrayList<Position>();

        float maxAccuracy = 100;
        int minSattelites = 4;

        for(Position pos : positions){
            // A fix is dropped when it comes from the "gps" provider with fewer than 4 satellites,
            // or when its accuracy is above 100 or NaN, because !(NaN <= 100) is true. Example:
            // gps with 3 satellites and accuracy 10 is dropped; network with 0 satellites and
            // accuracy 50 is kept; any provider with accuracy 150 is dropped. A null provider
            // skips the satellite test.
            if (((pos.Provider != null && (pos.Provider.equals("gps")) && pos.Satellites < minSattelites)) || !(pos.Accuracy <= maxAccuracy)) {
                continue;
            }

            result.add(pos);
        }

        return result;
    }

    /**
     * Raw Comparator: compare casts both arguments to Position, so a list holding anything else
     * throws ClassCastException.
     */
    private static class DateComparator implements Comparator
    {
        @Override
        public int compare(Object o1, Object o2) {
            return compareByDate((Position)o1, (Position)o2);
        }

        /**
         * Uses < and > and returns -1, 0 or 1 for ascending Date order; there is no subtraction,
         * so large date gaps cannot overflow the int result.
         */
        public int compareByDate(Position o1, Position o2){
            if (o1.Date > o2.Date) {
                return 1;
            } else if (o1.Date < o2.Date) {
                return -1;
            } else {
                return 0;
            }
        }
    }
}
