/*
 * Represents one location fix: provider, satellite count, coordinates, accuracy and a millisecond
 * timestamp. Both constructors stamp Date with the current time, and callers may overwrite it with
 * the fix's own time.
 */
package net.dortenex.myfamily.model.entity.user;

public class Position {

    public String Provider;
    public int Satellites;
    public double Lat;
    public double Lng;
    public float Accuracy;
    public long Date;

    public Position(double lat, double lng, float accuracy) {
        this.Lat = lat;
        this.Lng = lng;
        this.Accuracy = accuracy;
        this.Date = System.currentTimeMillis();
    }

    public Position() {
        this.Lat = 0;
        this.Lng = 0;
        this.Accuracy = 0;
        this.Date = System.currentTimeMillis();
    }
}
