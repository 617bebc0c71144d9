/*
 * Gson target for a status string and a list of shops, each with name, type, address, website and
 * a distance kept as a string exactly as received.
 */
package com.raldaro.towaiter.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ShopResponse {

    @SerializedName("status")
    public String status;
    @SerializedName("data")
    public List<ShopData> data;

    public static class ShopData {
        @SerializedName("name")
        public String name;
        @SerializedName("type")
        public String type;
        @SerializedName("distance")
        public String distance;
        @SerializedName("website_url")
        public String website_url;
        @SerializedName("address")
        public String address;
    }
}
