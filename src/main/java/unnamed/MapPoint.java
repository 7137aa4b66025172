/*
 * Holds one map point: a name, coordinates, a description, credits and an optional order.
 * Coordinates come either as a "lat,lng" string or as two separate numbers.
 */
package unnamed;

public class MapPoint {
    private String name;
    private double latitude;
    private double longitude;
    private String description;
    private String credits;
    /**
     * Stays null until setOrder is called.
     */
    private Integer order;

    public MapPoint(String name, String coordinates, String description, String credits) {
        this.name = name;
        this.description = description;
        this.credits = credits;

        // Splits "lat,lng"; for "48.85,2.35", latitude is 48.85 and longitude is 2.35. A string
        // without a comma or with a non-number throws.
        this.latitude = Double.parseDouble(coordinates.split(",")[0]);
        this.longitude = Double.parseDouble(coordinates.split(",")[1]);
    }

    public MapPoint(String name, Double latitude, Double longitude, String description, String credits) {
        this.name = name;
        this.description = description;
        this.credits = credits;

        // Auto-unboxing means a null latitude or longitude throws here.
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public String getName() {
        return this.name;
    }

    public double getLatitude() {
        return this.latitude;
    }

    public double getLongitude() {
        return this.longitude;
    }

    public String getDescription() {
        return this.description;
    }

    public String getCredits() {
        return this.credits;
    }

    public void setOrder(Integer order) {
        this.order = order;
    }

    public Integer getOrder() { return order; }
}
