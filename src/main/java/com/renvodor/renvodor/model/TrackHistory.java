/*
 * Gson targets for track history. Each LocationRecord is one tracked segment with start and end
 * coordinates, street texts, start and last-update times, a distance string, a moving flag and a
 * list of intermediate RoutePoint coordinates. Both are inner classes with read-only getters, so
 * their values come from parsing only.
 */
package com.renvodor.renvodor.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class TrackHistory {
    public class LocationRecord {
        /**
         * Returns total_distance as the text received, with no parsing or unit change.
         */
        public String getDistance() {
            return totalDistance;
        }

        public String getUpdateTime() {
            return lastDateTime;
        }

        public double getSourceLatitude() {
            return sourceLatitude;
        }

        public double getSourceLongitude() {
            return sourceLongitude;
        }

        public String getStartTime() {
            return dateTime;
        }

        public String getSourceAddress() {
            return sourceStreet;
        }

        public double getDestLatitude() {
            return destLatitude;
        }

        public double getDestLongitude() {
            return destLongitude;
        }

        public String getDestinationAddress() {
            return destStreet;
        }

        /**
         * Returns is_moving as the raw int, with no mapping to names.
         */
        public int getType() {
            return isMoving;
        }

        public List<RoutePoint> getRoutePoints() {
            return middleLatLangs;
        }

        @SerializedName("source_latitude")
        @Expose
        private double sourceLatitude;
        @SerializedName("source_longitude")
        @Expose
        private double sourceLongitude;
        @SerializedName("dest_latitude")
        @Expose
        private double destLatitude;
        @SerializedName("dest_longitude")
        @Expose
        private double destLongitude;
        @SerializedName("date_time")
        @Expose
        private String dateTime;
        @SerializedName("source_street")
        @Expose
        private String sourceStreet;
        @SerializedName("dest_street")
        @Expose
        private String destStreet;

        @SerializedName("last_date_time")
        @Expose
        private String lastDateTime;
        @SerializedName("total_distance")
        @Expose
        private String totalDistance;

        @SerializedName("is_moving")
        @Expose
        private int isMoving;

        /**
         * Points between source and destination. Null when the key is missing from the JSON.
         */
        @SerializedName("middle_latlang")
        @Expose
        private List<RoutePoint> middleLatLangs;

    }

    public class RoutePoint {

        /**
         * The JSON key lang holds the longitude, which getLongitude returns.
         */
        @SerializedName("lang")
        @Expose
        double lang;
        @SerializedName("lat")
        @Expose
        double lat;

        public double getLongitude() {
            return lang;
        }

        public double getLatitude() {
            return lat;
        }
    }
}
