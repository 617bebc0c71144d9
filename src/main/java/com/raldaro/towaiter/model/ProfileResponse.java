/*
 * Gson target for an account reply: a status string and a list of UserData records. SigninActivity
 * reads only the first record after a "success" status, saves it to shared preferences and decides
 * from its utype whether the account belongs to a driver.
 */
package com.raldaro.towaiter.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ProfileResponse {
    @SerializedName("status")
    public String status;
    @SerializedName("data")
    public List<UserData> data;

    public static class UserData {
        @SerializedName("id")
        public String id;
        /**
         * SigninActivity treats the value "3" as a driver account and sends every other value to
         * the customer home screen.
         */
        @SerializedName("utype")
        public String utype;
        @SerializedName("password")
        public String password;
        @SerializedName("firstname")
        public String firstname;
        @SerializedName("lastname")
        public String lastname;
        @SerializedName("email")
        public String email;
        @SerializedName("phone")
        public String phone;
        @SerializedName("player_id")
        public String player_id;
        @SerializedName("lat")
        public double lat;
        @SerializedName("lon")
        public double lon;
        @SerializedName("photo_url")
        public String photo_url;
        /**
         * average_rating is a string here while avg_user_rating is a double, unlike the float
         * average_rating in the order and driver replies.
         */
        @SerializedName("average_rating")
        public String average_rating;
        @SerializedName("driver_license")
        public String driver_license;
        @SerializedName("company_name")
        public String company_name;
        @SerializedName("is_available")
        public String is_available;
        @SerializedName("company_id")
        public String company_id;
        @SerializedName("available_update_time")
        public String available_update_time;
        @SerializedName("avg_user_rating")
        public double avg_user_rating;
        @SerializedName("act")
        public String act;
        @SerializedName("logo_url")
        public String logo_url;
        @SerializedName("member_since")
        public String member_since;
        /**
         * location_enabled is a double and push_enabled an int; both read as 0 when the key is
         * missing.
         */
        @SerializedName("location_enabled")
        public double location_enabled;
        @SerializedName("push_enabled")
        public int push_enabled;
    }

}
