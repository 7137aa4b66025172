/*
 * Read-only holder: each of its 21 fields has a getter and none has a setter or a constructor
 * parameter. The departure and arrival groups mirror each other field for field, and the two
 * temperatures are the only numbers.
 */
package unnamed;

/**
 * One flight as FlightDetails shows it. A missing text value is the string "null"; a missing
 * temperature is Integer.MIN_VALUE.
 * Nothing in this commit builds one (the flight screen is outside it): only the read side is here.
 */
public class FlightInfo {
    /**
     * Departure airport, city, day, hour, terminal, gate and weather icon are all kept as text.
     */
    private String departureAirport;
    private String departureCity;
    private String departureDay;
    private String departureHour;
    private String departureTerminal;
    private String departureGate;
    private String departureWeatherIcon;
    /**
     * The arrival fields mirror the departure fields above in the same order.
     */
    private String arrivalAirport;
    private String arrivalCity;
    private String arrivalDay;
    private String arrivalHour;
    private String arrivalTerminal;
    private String arrivalGate;
    private String arrivalWeatherIcon;
    private String company;
    private String manufacturer;
    /**
     * The duration is kept as text as given; nothing here computes it from the departure and
     * arrival times.
     */
    private String duration;
    /**
     * Both the status and its code are strings.
     */
    private String status;
    private String statusCode;
    /**
     * Integer.MIN_VALUE marks a missing temperature because 0 is a real reading; a reader must
     * test for it before showing a number.
     */
    private int departureTemperature = Integer.MIN_VALUE;
    private int arrivalTemperature = Integer.MIN_VALUE;

    public String getDepartureAirport() {
        return departureAirport;
    }

    public String getDepartureCity() {
        return departureCity;
    }

    public String getDepartureDay() {
        return departureDay;
    }

    public String getDepartureHour() {
        return departureHour;
    }

    public String getDepartureTerminal() {
        return departureTerminal;
    }

    public String getDepartureGate() {
        return departureGate;
    }

    public String getDepartureWeatherIcon() {
        return departureWeatherIcon;
    }

    public String getArrivalAirport() {
        return arrivalAirport;
    }

    public String getArrivalCity() {
        return arrivalCity;
    }

    public String getArrivalDay() {
        return arrivalDay;
    }

    public String getArrivalHour() {
        return arrivalHour;
    }

    public String getArrivalTerminal() {
        return arrivalTerminal;
    }

    public String getArrivalGate() {
        return arrivalGate;
    }

    public String getArrivalWeatherIcon() {
        return arrivalWeatherIcon;
    }

    public String getCompany() {
        return company;
    }

    public String getManufacturer() {
        return manufacturer;
    }

    public String getDuration() {
        return duration;
    }

    public String getStatus() {
        return status;
    }

    public String getStatusCode() {
        return statusCode;
    }

    public int getDepartureTemperature() {
        return departureTemperature;
    }

    public int getArrivalTemperature() {
        return arrivalTemperature;
    }
}
