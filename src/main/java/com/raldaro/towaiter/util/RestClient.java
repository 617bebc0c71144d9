/*
 * Hands out Retrofit proxies of ApiInterface, each built anew against the current baseURL over one
 * shared OkHttpClient. get() decodes replies as JSON into the model types, and getPlainText()
 * hands the raw body back as a String. The caller picks the proxy that matches the method it will
 * invoke.
 */
package com.raldaro.towaiter.util;

import com.raldaro.towaiter.model.AvailableDriverResponse;
import com.raldaro.towaiter.model.CreateOrderResponse;
import com.raldaro.towaiter.model.GeocodeResponse;
import com.raldaro.towaiter.model.MakeModelResponse;
import com.raldaro.towaiter.model.OrderResponse;
import com.raldaro.towaiter.model.PingResponse;
import com.raldaro.towaiter.model.ProfileResponse;
import com.raldaro.towaiter.model.ShopResponse;
import com.google.gson.GsonBuilder;

import java.util.List;

import okhttp3.OkHttpClient;
import retrofit2.Call;
import retrofit2.Converter;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Url;

/**
 * Every call passes its whole URL, so the hosts below are only read by the screens that build those
 * URLs. Retrofit is built on each call, so a changed baseURL takes effect at once.
 */
public class RestClient {

    /**
     * Retrofit.Builder.baseUrl rejects a base URL whose path does not end in a slash, so any value
     * assigned here must keep the trailing slash.
     */
    public static String baseURL = "http://127.0.0.1:8765/";
    public static String adminURL = "http://127.0.0.1:8765/admin/";
    /**
     * Host of the reverse-geocoding service used by LocationFragment.
     */
    public static String geocodeURL = "http://127.0.0.1:8765/";

    /**
     * Every Retrofit built below shares this client, so all calls use one connection pool and
     * dispatcher however many proxies are created.
     */
    private static final OkHttpClient client = new OkHttpClient();

    /**
     * JSON replies.
     */
    public static ApiInterface get() {
        // Lenient Gson accepts slightly malformed JSON, such as unquoted names or single-quoted
        // strings, instead of failing the call.
        return create(GsonConverterFactory.create(new GsonBuilder().setLenient().create()));
    }

    /**
     * Plain text replies.
     */
    public static ApiInterface getPlainText() {
        // Suits apiForgotpassword, whose Call<String> receives the body as-is. The scalar
        // converter has no conversion for the list and object replies of the other methods.
        return create(ScalarsConverterFactory.create());
    }

    private static ApiInterface create(Converter.Factory factory) {
        return new Retrofit.Builder()
                .baseUrl(baseURL)
                .client(client)
                .addConverterFactory(factory)
                .build()
                .create(ApiInterface.class);
    }

    public interface ApiInterface {
        /**
         * The password, already percent-encoded, goes in the form body, not in the URL.
         */
        @FormUrlEncoded
        @POST
        Call<List<ProfileResponse>> apiLoginUser(@Url String url, @Field(value = "password", encoded = true) String password);

        @GET
        Call<String> apiForgotpassword(@Url String url);

        /**
         * These calls take no body, so every value the server needs must already be in the URL's
         * query string.
         */
        @GET
        Call<List<ProfileResponse>> apiUpdatePlayerID(@Url String url);

        @GET
        Call<List<ProfileResponse>> apiGiveRating(@Url String url);

        @GET
        Call<List<MakeModelResponse>> apiLoadModelMake(@Url String url);

        @GET
        Call<List<CreateOrderResponse>> apiCreateOrderDetails(@Url String url);

        @GET
        Call<List<PingResponse>> apiPingToDriver(@Url String url);

        @GET
        Call<List<AvailableDriverResponse>> apiLoadAvailableDrivers(@Url String url);

        @GET
        Call<List<OrderResponse>> apiLoadOrders(@Url String url);

        @GET
        Call<List<OrderResponse>> apiGetOrderDetails(@Url String url);

        @GET
        Call<List<OrderResponse>> apiLoadOrderAgain(@Url String url);

        @GET
        Call<List<OrderResponse>> apiUpdateOrderStatus(@Url String url);

        @GET
        Call<List<ShopResponse>> apiLoadShops(@Url String url);

        @GET
        Call<GeocodeResponse> apiGetGeoCode(@Url String url);
    }
}
