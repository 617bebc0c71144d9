/*
 * Gson target for an upload reply: a status string and the photourl value.
 */
package com.raldaro.towaiter.model;

import com.google.gson.annotations.SerializedName;

public class UploadResponse {
    @SerializedName("status")
    public String status;
    @SerializedName("photourl")
    public String photourl;
}
