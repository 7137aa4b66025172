/*
 * Models one map path: its id, name, letter and description, its list of positions, and display
 * state for the map (a color index, visibility, a marker and its pin options). The nested Gson
 * deserializer builds an instance from a JSON object whose "points" value is a single string. It
 * passes that string to parsePoints, which splits it into bracketed pairs and turns each pair into
 * a Position. setPointsFromString uses the same parser, so both routes read the same
 * "(first,second)" text format.
 */
package com.zenlatia.portal.model;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.zenlatia.portal.commons.PinMarkerOptions;
import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.services.commons.models.Position;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import unnamed.BaseMapRoute;

/**
 * A map path (trace) made of a list of positions, with its marker and display state.
 */
public class MapPath extends BaseMapRoute {
    @Expose
    private String name;

    public void setSummary(String summary) {
        this.summary = summary;
    }

    /**
     * Unique Id of the Map path.
     */
    @Expose
    private String pathId;
    /**
     * Points of the path
     */
    @Expose
    @SerializedName("points")
    private List<Position> points;
    /**
     * Letter of the path
     */
    @Expose
    private char letter;
    /**
     * Returned unchanged by getColor, so the base route sees this index as its color value; it
     * defaults to 0 and is set only through setIndex.
     */
    private int index;
    private PinMarkerOptions PinMarkerOptions;
    private Marker marker;
    @Expose
    private String description;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    private String title;


    public String getSummary() {
        return summary;
    }

    private String summary;
    private boolean visible = false;

    public MapPath() {


    }
    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Converts a JSON object whose points are given as a string into a MapPath.
     */
    public static class MapPathDeserializer implements JsonDeserializer {

        @Override
        public Object deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            return toMapPath(json, typeOfT, context);
        }

        /**
         * Each of the keys id, name, letter, description and points must be present and non-null:
         * a missing key makes get return null, and the getAs call then throws. Only the first
         * character of "letter" is kept. Title, summary, index and visibility keep their defaults.
         */
        public MapPath toMapPath(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            MapPath newMapPath = new MapPath();
            JsonObject jsonObject = json.getAsJsonObject();
            newMapPath.setPathId(jsonObject.get("id").getAsString());
            newMapPath.setName(jsonObject.get("name").getAsString());
            newMapPath.setLetter(jsonObject.get("letter").getAsCharacter());
            newMapPath.setDescription(jsonObject.get("description").getAsString());
            newMapPath.setPoints(parsePoints(jsonObject.get("points").getAsString()));
            return newMapPath;

        }
    }

    /**
     * Transform string points "(lat,lng)(lat,lng)..." to List<Position>
     *
     * @param stringPoints
     * @return Array of Position objects
     */
    private static List<Position> parsePoints(String stringPoints) {
        // Parentheses are rewritten as brackets, then the lazy pattern matches each bracketed
        // group on its own. Example: "(48.1,2.3)(48.2,2.4)" becomes "[48.1,2.3][48.2,2.4]" and
        // gives two Positions. For the first, 2.3 is passed as longitude and 48.1 as latitude,
        // since Mapbox's fromCoordinates takes longitude first. A string with no parentheses gives
        // an empty list; a group without a comma, or with non-numeric text, throws.
        List<Position> positions = new ArrayList<>();
        String formalizedString = stringPoints.replace("(", "[").replace(")", "]");
        Pattern pattern = Pattern.compile("\\[(.*?)\\]");
        Matcher matcher = pattern.matcher(formalizedString);
        while (matcher.find()) {
            String jointCoordinates = matcher.group();
            jointCoordinates = jointCoordinates.replace("[", "");
            jointCoordinates = jointCoordinates.replace("]", "");
            String[] coordinates = (jointCoordinates).split(",");
            positions.add(Position.fromCoordinates(Double.valueOf(coordinates[1]), Double.valueOf(coordinates[0])));
        }
        return positions;
    }

    public Marker getMarker() {
        return marker;
    }

    public void setMarker(Marker marker) {
        this.marker = marker;
    }

    public PinMarkerOptions getPinMarkerOptions() {
        return PinMarkerOptions;
    }

    public void setPinMarkerOptions(com.zenlatia.portal.commons.PinMarkerOptions pinMarkerOptions) {
        PinMarkerOptions = pinMarkerOptions;
    }

    @Override
    public int getColor() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    @Override
    public boolean isVisible() {
        return visible;
    }

    @Override
    public void setVisible(boolean isVisible) {
        this.visible = isVisible;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public char getLetter() {
        return letter;
    }

    public void setLetter(char letter) {
        this.letter = letter;
    }

    public String getPathId() {
        return pathId;
    }

    public void setPathId(String pathId) {
        this.pathId = pathId;
    }

    public List<Position> getPoints() {
        return points;
    }

    /**
     * Transform a points string to List<Position> points
     *
     * @param pointsMySQLstring
     */
    public void setPointsFromString(String pointsMySQLstring) {
        // Uses the same parsing as the deserializer; a null string throws from replace.
        this.points = parsePoints(pointsMySQLstring);
    }

    /**
     * Stores the given list itself, so later changes to that list show here.
     */
    public void setPoints(List<Position> points) {
        this.points = points;
    }


}
