/*
 * Answers the two place endpoints from the seeded places array; any other path gives 404 with
 * INVALID_REQUEST.
 */
package com.zenlatia.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.MockResponse;

import static com.zenlatia.stubs.AppApiStub.fold;
import static com.zenlatia.stubs.AppApiStub.json;
import static com.zenlatia.stubs.AppApiStub.o;
import static com.zenlatia.stubs.AppApiStub.str;

/**
 * Stand-in for the place autocomplete and place details service that Api.MapsApi calls on
 * maps.googleapis.com: answers from the places of the seed (stubs/seed.json, "places").
 */
class PlacesStub {
    private final JsonArray places;

    PlacesStub(JsonObject seed) {
        places = seed.getAsJsonArray("places");
    }

    MockResponse dispatch(StubServers.HttpCall r) {
        HttpUrl url = r.getRequestUrl();
        if (url.queryParameter("key") == null || url.queryParameter("key").isEmpty())
            return json(200, o("status", "REQUEST_DENIED", "predictions", new JsonArray()));
        if (url.encodedPath().equals("/maps/api/place/autocomplete/json")) {
            String input = fold(url.queryParameter("input"));
            JsonArray predictions = new JsonArray();
            for (JsonElement e : places) {
                JsonObject p = e.getAsJsonObject();
                boolean all = !input.isEmpty();
                for (String w : input.split("[\\s,]+")) all &= fold(str(p, "description")).contains(w);
                if (all) predictions.add(o("description", p.get("description"), "place_id", p.get("place_id")));
            }
            return json(200, o("status", predictions.size() > 0 ? "OK" : "ZERO_RESULTS", "predictions", predictions));
        }
        if (url.encodedPath().equals("/maps/api/place/details/json")) {
            for (JsonElement e : places) {
                JsonObject p = e.getAsJsonObject();
                // Unlike the real details service, name and formatted_address both carry the same
                // seeded description.
                if (str(p, "place_id").equals(url.queryParameter("placeid")))
                    return json(200, o("status", "OK", "result", o("place_id", p.get("place_id"), "name", p.get("description"),
                            "formatted_address", p.get("description"), "geometry", o("location", o("lat", p.get("lat"), "lng", p.get("lng"))))));
            }
            return json(200, o("status", "NOT_FOUND"));
        }
        return json(404, o("status", "INVALID_REQUEST"));
    }
}
