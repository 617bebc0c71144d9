/*
 * Gson target for the server's list of available drivers: a status string plus one
 * AvailableDriverData per driver, each field filled from the JSON key named in its annotation.
 */
package com.raldaro.towaiter.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class AvailableDriverResponse {
    @SerializedName("status")
    public String status;
    @SerializedName("data")
    public List<AvailableDriverData> data;

    public static class AvailableDriverData {
        @SerializedName("id")
        public String id;
        @SerializedName("firstname")
        public String firstname;
        @SerializedName("lastname")
        public String lastname;
        @SerializedName("photo_url")
        public String photo_url;
        /**
         * Held as a float, so a missing key reads as 0 rather than null; distance below stays a
         * string exactly as received.
         */
        @SerializedName("average_rating")
        public float average_rating;
        @SerializedName("player_id")
        public String player_id;
        @SerializedName("company_name")
        public String company_name;
        @SerializedName("distance")
        public String distance;
    }
}
