/*
 * Saved place holding a coordinate text, a title, an id and a place name, mapped from the latlong,
 * place_title, _id and place_name keys. toJson writes it back under those keys, and toString
 * builds a readable block for display.
 */
package com.renvodor.renvodor.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class NotificationItem {


            /**
             * Text in the form "lat,long", split on the comma with latitude first, as
             * ShowPlaceActivity.drawPlace does.
             */
            @SerializedName("latlong")
            @Expose
            private String latLong;
            @SerializedName("place_title")
            @Expose
            private String title;
            @SerializedName("_id")
            @Expose
            private String id;
            @SerializedName("place_name")
            @Expose
            private String name;

            /**
             * 
             * @return
             *     The latLong
             */
            public String getLatLong() {
                return latLong;
            }

            /**
             * 
             * @param latLong
             *     The "lat,long" pair
             */
            public void setLatLong(String latLong) {
                this.latLong = latLong;
            }

            /**
             * 
             * @return
             *     The title
             */
            public String getTitle() {
                return title;
            }

            /**
             * 
             * @param title
             *     The title
             */
            public void setTitle(String title) {
                this.title = title;
            }

            /**
             * 
             * @return
             *     The id
             */
            public String getId() {
                return id;
            }

            /**
             * 
             * @param name
             *     The name
             */
            public void setName(String name) {
                this.name = name;
            }

            /**
             * 
             * @return
             *     The name
             */
            public String getName() {
                return name;
            }

        public String toJson() {
            // Uses the same key names Gson reads, so the output can be parsed back into this
            // class.
            return new com.google.gson.Gson().toJson(this);
        }

        @Override
        public String toString() {
                // The title is upper-cased with the default locale, and a null title prints as
                // "null". For example, title "gym" and name "Lake Road" give "\nPlace Name -
                // GYM\n\nAddress Lake Road.\n".
                return new StringBuilder ().append("\nPlace Name - ").append(title != null ? this.title.toUpperCase() :
                        this.title).append("\n\nAddress ").append(this.name).append(".\n").toString() ;
        }
}
