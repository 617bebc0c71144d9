/*
 * Gson target holding two lists from one reply: makes under make_data with their own make_status,
 * and models under data beside the overall status.
 */
package com.raldaro.towaiter.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class MakeModelResponse {

    @SerializedName("status")
    public String status;
    @SerializedName("make_status")
    public String make_status;
    @SerializedName("make_data")
    public List<MakeData> make_data;
    @SerializedName("data")
    public List<ModelData> data;

    public static class MakeData implements Serializable {
        @SerializedName("id")
        public String id;
        @SerializedName("name")
        public String name;
    }

    /**
     * Each model carries a make_id as well as its own id; both nested classes are Serializable, so
     * instances can be put into an Intent or Bundle as extras.
     */
    public static class ModelData implements Serializable {
        @SerializedName("id")
        public String id;
        @SerializedName("make_id")
        public String make_id;
        @SerializedName("name")
        public String name;
        @SerializedName("title")
        public String title;
    }
}
