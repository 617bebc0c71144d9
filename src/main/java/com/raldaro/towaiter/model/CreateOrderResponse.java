/*
 * Gson target whose "data" value, read as a string, becomes order_detail_id.
 */
package com.raldaro.towaiter.model;

import com.google.gson.annotations.SerializedName;

public class CreateOrderResponse {

    @SerializedName("status")
    public String status;
    @SerializedName("data")
    public String order_detail_id;
}
