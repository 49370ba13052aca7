package app.city;

/**
 * A stored city: its id, coordinates and three descriptive fields, as saved in one "::" line.
 */
public class CityRecord {
    public String id;
    public double latitude;
    public double longitude;
    public String name;
    public String state;
    public String country;

    public CityRecord(String id) {
        this.id = id;
    }

    public void setDetails(double latitude, double longitude, String name, String state, String country) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.name = name;
        this.state = state;
        this.country = country;
    }
}
