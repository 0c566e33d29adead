/*
 * Turns a place-search JSON response into a list of string maps, one for each element of its
 * "results" array, keyed place_name, vicinity, lat, lng, reference and icon. parseResults takes
 * the array, parsePlaces walks it, and parsePlace reads one object. Each level catches
 * JSONException and carries on, so bad input shrinks or empties the result instead of throwing.
 */
package com.renvodor.renvodor.Utility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlacesJsonParser {
    String query;

    public PlacesJsonParser(String query) {
        this.query = query;
    }

    public List<HashMap<String, String>> parseResults(JSONObject jObject) {
        JSONArray jsonArray = null;

        try {
            // A missing "results" key becomes an empty array, so the caller receives an empty
            // list.
            jsonArray = jObject.getJSONArray("results");
        } catch (JSONException e) {
            e.printStackTrace();
            jsonArray = new JSONArray();
        }

        return parsePlaces(jsonArray);
    }

    private List<HashMap<String, String>> parsePlaces(JSONArray jsonArray) {
        int placesCount = jsonArray.length();
        List<HashMap<String, String>> placesList = new ArrayList<HashMap<String, String>>();
        HashMap<String, String> place = null;

        for (int i = 0; i < placesCount; i++) {
            try {
                // parsePlace always returns a map, so every element that gets this far is added,
                // even one whose map came back empty.
                place = parsePlace((JSONObject) jsonArray.get(i));
                if (place != null) {
                    placesList.add(place);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return placesList;
    }

    private HashMap<String, String> parsePlace(JSONObject jsonObject) {

        // Optional fields: a missing or JSON-null name or vicinity becomes "-NA-", and a missing
        // icon becomes an empty string.
        String placeName = "-NA-";
        String vicinity = "-NA-";
        String latitude = "";
        String longitude = "";
        String reference = "";
        String icon = "";

        HashMap<String, String> hPlaceDetails = new HashMap<String, String>();

        try {
            if (!jsonObject.isNull("name")) {
                placeName = jsonObject.getString("name");
            }
            if (!jsonObject.isNull("vicinity")) {
                vicinity = jsonObject.getString("vicinity");
            }

            if (!jsonObject.isNull("icon")) {
                icon = jsonObject.getString("icon");
            }

            // geometry.location.lat, lng and reference are required: if any is missing, the
            // exception skips every put below and the place comes back as an empty map, not a
            // partial one. getString turns numeric coordinates into their text form.
            latitude = jsonObject.getJSONObject("geometry").getJSONObject("location").getString("lat");
            longitude = jsonObject.getJSONObject("geometry").getJSONObject("location").getString("lng");
            reference = jsonObject.getString("reference");

            hPlaceDetails.put("place_name", placeName);
            hPlaceDetails.put("vicinity", vicinity);
            hPlaceDetails.put("lat", latitude);
            hPlaceDetails.put("lng", longitude);
            hPlaceDetails.put("reference", reference);
            hPlaceDetails.put("icon", icon);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return hPlaceDetails;
    }
}
