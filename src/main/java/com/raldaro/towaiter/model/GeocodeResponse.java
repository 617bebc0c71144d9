/*
 * Gson target for a geocoding reply: a status string and a list of results, of which only each
 * formatted_address is kept.
 */
package com.raldaro.towaiter.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class GeocodeResponse {
    @SerializedName("results")
    public List<FormattedAddress> results;
    @SerializedName("status")
    public String status;

    public static class FormattedAddress {
        @SerializedName("formatted_address")
        public String formatted_address;
    }
}
