package app.res;

/**
 * A named place: coordinates, its name and the area it belongs to.
 */
public class GeoPoint {
    public double latitude;
    public double longitude;
    public String name;
    public String areaName;

    public GeoPoint(double latitude, double longitude, String name) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.name = name;
        this.areaName = name;
    }
}
