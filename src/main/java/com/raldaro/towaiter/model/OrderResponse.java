/*
 * Gson target for a status string and a list of orders, each OrderData flattening the order, its
 * coordinates, addresses, price and state together with company, name, phone, photo and rating
 * fields into one record. Only OrderData is Serializable, so a single order can be put into an
 * Intent extra while the outer response cannot. Every field is filled from the JSON key named in
 * its annotation.
 */
package com.raldaro.towaiter.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class OrderResponse {
    @SerializedName("status")
    public String status;
    @SerializedName("data")
    public List<OrderData> data;

    public static class OrderData implements Serializable {
        @SerializedName("id")
        public String id;
        @SerializedName("dt")
        public String dt;
        @SerializedName("user_id")
        public String user_id;
        @SerializedName("driver_id")
        public String driver_id;
        @SerializedName("car_make")
        public String car_make;
        @SerializedName("car_model")
        public String car_model;
        @SerializedName("car_year")
        public String car_year;
        @SerializedName("color")
        public String color;
        /**
         * lat/lon and pickup_lat/pickup_lon are separate coordinate pairs held as float; an absent
         * key leaves 0, which is a valid coordinate rather than a null.
         */
        @SerializedName("lat")
        public float lat;
        @SerializedName("lon")
        public float lon;
        @SerializedName("pickup_lat")
        public float pickup_lat;
        @SerializedName("pickup_lon")
        public float pickup_lon;
        @SerializedName("pickup_addr")
        public String pickup_addr;
        @SerializedName("destination")
        public String destination;
        @SerializedName("service_str")
        public String service_str;
        /**
         * price and eta stay strings exactly as the server sends them, so any arithmetic on them
         * needs parsing first.
         */
        @SerializedName("price")
        public String price;
        @SerializedName("company_id")
        public String company_id;
        @SerializedName("company_name")
        public String company_name;
        @SerializedName("eta")
        public String eta;
        @SerializedName("status")
        public String status;
        @SerializedName("player_id")
        public String player_id;
        @SerializedName("photo_url")
        public String photo_url;
        @SerializedName("firstname")
        public String firstname;
        @SerializedName("lastname")
        public String lastname;
        @SerializedName("phone")
        public String phone;
        /**
         * The two per-order ratings are ints and the averages floats; Gson leaves a primitive at 0
         * when its key is absent, so 0 also means not received.
         */
        @SerializedName("rate_to_user")
        public int rate_to_user;
        @SerializedName("rate_to_driver")
        public int rate_to_driver;
        @SerializedName("average_rating")
        public float average_rating;
        @SerializedName("avg_user_rating")
        public float avg_user_rating;
    }
}
