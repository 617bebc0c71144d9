/*
 * Gson target whose "data" value is read as an int into new_order_id.
 */
package com.raldaro.towaiter.model;

import com.google.gson.annotations.SerializedName;

public class PingResponse {
    @SerializedName("status")
    public String status;
    @SerializedName("data")
    public int new_order_id;

}
