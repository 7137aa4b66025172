/*
 * Holds static endpoint settings and the Retrofit service interfaces the app calls: a JSON-style
 * API under v3 paths, a SOAP membership service, a portal API and a place-search API. Each
 * interface only declares requests. A Retrofit instance created with a base URL, converters and an
 * RxJava call adapter turns them into clients. Methods returning Call hand back the raw body for
 * the caller to parse. Single and Completable methods are produced by the adapter and run when
 * subscribed.
 */
package com.zenlatia;

import com.zenlatia.model.Device;
import com.zenlatia.model.ListResponse;

import io.reactivex.Completable;
import io.reactivex.Single;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.Url;

import unnamed.SoapLoginEnvelope;
import unnamed.SoapForgotPasswordEnvelope;
import unnamed.SoapEnvelopeBase;
import unnamed.SoapEnvelope;

public class Api {
    public static boolean debugMode = false;

    /**
     * Inserted into the host names below only when the class initialises. The four URL fields are
     * computed once, so assigning environment afterwards leaves them unchanged unless they are
     * reassigned too. For example, with the default empty value the API host is the plain api
     * host.
     */
    public static String environment = "";

    public static String membershipBaseUrl = "https://rewards.hotelchain.example";

    /**
     * Has no initializer, so it stays null until assigned.
     */
    public static String customBaseUrl;

    public static String apiUrl = "https://api" + environment + ".hotelapp.example";
    public static String portalUrl = "https://portal" + environment + ".hotelapp.example";
    public static String staticUrl = "https://static" + environment + ".hotelapp.example";
    public static String portalHost = "portal" + environment + ".hotelapp.example";

    public interface LuApi {
        /**
         * Paths beginning with a slash are resolved against the host root, so any path segment in
         * the base URL is dropped for every endpoint declared with one.
         */
        @POST("/v3/membership/login")
        Call<ResponseBody> membershipLogin(@Body RequestBody requestBody);

        @POST("/v3/membership/create")
        Call<ResponseBody> membershipCreate(@Body RequestBody requestBody);

        @POST("/v3/membership/forgotPassword")
        Call<ResponseBody> membershipForgotPassword(@Body RequestBody requestBody);

        @POST("/v3/membership/webviewUrl")
        Call<ResponseBody> membershipWebviewUrl(@Body RequestBody requestBody);

        /**
         * ListResponse, Device and the map results need a converter factory on the Retrofit
         * instance that can read the JSON body into those types.
         */
        @POST("/v3/sites/search/text")
        Single<ListResponse> searchText(@Body RequestBody requestBody);

        @POST("/v3/user/login")
        Single<Object> userLogin(@Body RequestBody requestBody);

        @POST("/v3/events/login")
        Call<ResponseBody> eventLogin(@Body RequestBody requestBody);

        @POST("/v3/sites/welcome")
        Single<HashMap<String, Object>> userSites(@Body RequestBody requestBody);

        @POST("/v3/sites/login")
        Call<ResponseBody> siteLogin(@Body RequestBody requestBody);

        @POST("/v3/sites/logout")
        Single<Object> closeStay(@Body RequestBody requestBody);

        @POST("/v3/device/register")
        Single<Device> register(@Body RequestBody requestBody);

        @POST("/v3/device/user")
        Single<HashMap<String, Object>> registerDevice(@Body RequestBody requestBody);

        @POST("/v3/device/beacons")
        Call<ResponseBody> trackBeacons(@Body RequestBody requestBody);

        /**
         * A String result needs a converter that accepts plain strings.
         */
        @POST("/v3/device/update")
        Single<String> deviceUpdate(@Body RequestBody requestBody);

        /**
         * Completable ignores the response body and only signals completion or an error.
         */
        @POST("/v3/device/clearUser")
        Completable clearUser(@Body RequestBody requestBody);

        @POST("/v3/map/data")
        Call<ResponseBody> mapData(@Body RequestBody requestBody);

        @POST("/v3/booking/availableAround")
        Call<ResponseBody> bookingAvailable(@Body RequestBody requestBody);

        @POST("/v3/map/paths")
        Call<ResponseBody> mapPath(@Body RequestBody requestBody);

        @POST("/v3/map/georeverse")
        Call<ResponseBody> geoReverse(@Body RequestBody requestBody);

        @POST("/v3/sites/search/tree")
        Call<ResponseBody> searchTree(@Body RequestBody requestBody);

        @POST("/v3/sites/search/geo")
        Single<ListResponse> searchGeo(@Body RequestBody requestBody);

        /**
         * Sits outside the v3 prefix shared by the other endpoints of this interface.
         */
        @POST("/feedback/push/track")
        Completable trackNotificationEvent(@Body RequestBody requestBody);
    }

    public interface MembershipApi {
        /**
         * The fixed headers send every envelope as XML. The envelope classes need a request
         * converter able to write them, since Retrofit serialises only its own body types without
         * one.
         */
        @Headers({"Content-Type: text/xml", "Accept-Charset: utf-8"})
        @POST("/jaxws-bwr/bwrLogin")
        Call<ResponseBody> login(@Body SoapLoginEnvelope requestEnvelope);

        @Headers({"Content-Type: text/xml", "Accept-Charset: utf-8"})
        @POST("/jaxws-bwr/bwrProfileDetailsGet")
        Call<ResponseBody> getProfile(@Body SoapEnvelopeBase requestEnvelope);

        @Headers({"Content-Type: text/xml", "Accept-Charset: utf-8"})
        @POST("/jaxws-bwr/bwrProfileSet")
        Call<ResponseBody> signin(@Body SoapEnvelope requestEnvelope);

        @Headers({"Content-Type: text/xml", "Accept-Charset: utf-8"})
        @POST("/jaxws-bwr/bwrProfilePasswordGet")
        Call<ResponseBody> lostPassword(@Body SoapForgotPasswordEnvelope requestEnvelope);
    }

    public interface PortalApi {

        @POST("/api/v1.1/portal")
        Call<ResponseBody> setLanguage(@Query("_lang") String lang);

        @GET("/api/v1.1/welcome")
        Call<ResponseBody> getHome();

        /**
         * The token is percent-encoded into the path, and the JSON text is sent as the body
         * through whichever converter handles String.
         */
        @POST("/api/v1.1/auth/{token}")
        Call<ResponseBody> getSessionId(@Path("token") String token, @Body String sessionInfosJson);

        @POST("/api/v1.1/georeverse")
        Call<ResponseBody> geoReverse(@Query("lat") double latitude, @Query("lng") double longitude);

        @FormUrlEncoded
        @POST
        Call<ResponseBody> callFreeUrl(@Url String url, @FieldMap Map<String, String> params);

        @GET
        Call<ResponseBody> callFreeUrl(@Url String url);

        @POST("/api/v1.1/conversations")
        Call<ResponseBody> getConversations(@Query("offset") int offset, @Query("limit") int limit);

        /**
         * A static query string written into the path is allowed and is sent on every call.
         */
        @POST("/api/v1.1/conversations?unread=1")
        Call<ResponseBody> getUnreadConversations();

        @POST("/api/v1.1/conversation")
        Call<ResponseBody> getConversationDetail(@Query("idconversation") int idconversation);

        /**
         * Three methods share this endpoint and differ only in which query parameters they send; a
         * null string such as survey_answer is simply omitted.
         */
        @POST("/api/v1.1/conversation/add")
        Call<ResponseBody> answerMessage(@Query("idconversation") int idconversation, @Query("body") String body);

        @POST("/api/v1.1/conversation/add")
        Call<ResponseBody> sendNewMessage(@Query("to") String to, @Query("body") String body);

        @POST("/api/v1.1/conversation/add")
        Call<ResponseBody> answerSurvey(@Query("idconversation") int idconversation,
                                        @Query("id_msg") int id_msg,
                                        @Query("id_survey") int id_survey,
                                        @Query("survey_answer") String survey_answer,
                                        @Query("body") String body);

        @GET("/api/v1.1/weather/{id}")
        Call<ResponseBody> getWeather(@Path("id") int linkid);

        /**
         * The integer is written into the path as its decimal text.
         */
        @POST("/api/v1.1/weather/saveUnits/{celsius}")
        Call<ResponseBody> saveUnits(@Path("celsius") int isCelsius);

        @GET("/api/v1.1/restaurant/list/{id}")
        Call<ResponseBody> getRestaurantList(@Path("id") int linkId);

        @GET("/api/v1.1/restaurant/restaurant/{linkid}/{id}")
        Call<ResponseBody> getRestaurantCard(@Path("linkid") int linkid, @Path("id") int restaurantId);

        @POST("/api/v1.1/restaurant/restaurant/slots/{linkid}/{id}")
        Call<ResponseBody> getRestaurantSlots(@Path("linkid") int linkid, @Path("id") int restaurantId);

        @POST("/api/v1.1/restaurant/book")
        Call<ResponseBody> getRestaurantBooking(
                @Query("linkid") int linkid,
                @Query("restaurantid") int restaurantId,
                @Query("guestscount") String guests,
                @Query("day") String day,
                @Query("time") String time,
                @Query("bookcomments") String bookcomments);

        @GET("/api/v1.1/kiosk/{id}")
        Call<ResponseBody> getKioskList(@Path("id") int linkid);

        @GET("/api/v1.1/kiosk/{linkid}/{id}/token")
        Call<ResponseBody> getKioskToken(@Path("linkid") int linkid, @Path("id") int kioskId);

        @GET("/api/v1.1/sharengo/{linkid}/{id}")
        Call<ResponseBody> getRecommendation(@Path("linkid") int linkid, @Path("id") int recId);

        @GET("/api/v1.1/sharengo/{id}")
        Call<ResponseBody> getRecommendations(@Path("id") int linkid);

        @GET("/api/v1.1/games/{id}")
        Call<ResponseBody> getGames(@Path("id") int linkId);

        @GET("/api/v1.1/booking/{linkid}")
        Call<ResponseBody> getBooking(@Path("linkid") int linkid);

        @GET("/api/v1.1/timeline/{id}")
        Call<ResponseBody> getTimeline(@Path("id") int linkId);

        @GET("/api/v1.1/orderable/{id}")
        Call<ResponseBody> getOrderable(@Path("id") int linkId);

        @POST("/api/v1.1/orderable/add")
        Call<ResponseBody> addToCart(@Query("linkid") int linkid, @Query("id") int catid, @Query("quantity") int quantity, @Query("sub") String sub);

        @POST("/api/v1.1/orderable/clear")
        Call<ResponseBody> clearToCart(@Query("linkid") int linkid, @Query("id") String userid);

        /**
         * The list becomes one repeated parameter per element, so two dates give
         * halfday[]=d1&halfday[]=d2 in the query string.
         */
        @POST("/api/v1.1/orderable/confirmation")
        Call<ResponseBody> confirmOrderable(@Query("linkid") int linkid,
                                            @Query("halfday[]") List<String> selectedDate, @Query("halfday1") String idx_halfday,
                                            @Query("halfday2") String datehalfday, @Query("deliveryplace") String deliveryplace,
                                            @Query("deliveryhour") String deliveryhour, @Query("additional") String additional);

        @GET("/api/v1.1/flight/{linkid}")
        Call<ResponseBody> getFlight(@Path("linkid") int linkid);

        @POST("/api/v1.1/flight/deleteFlight/{id}")
        Call<ResponseBody> deleteFlight(@Path("id") int idflight);

        @POST("/api/v1.1/flight/addFlight/{linkid}/{date}/{idf}")
        Call<ResponseBody> addFlight(@Path("linkid") int linkid, @Path("date") String date, @Path("idf") String flightnumber);

        @GET("/api/v1.1/free/{linkid}/{pageid}")
        Call<ResponseBody> getFreeModule(@Path("linkid") int linkid, @Path("pageid") int pageid);

        @GET("/api/v1.1/form/{id}")
        Call<ResponseBody> getFreeForm(@Path("id") int pageid);

        @Multipart()
        @POST("/api/v1.1/form/{id}/upload")
        Call<ResponseBody> uploadImage(@Path("id") int fieldId,
                                       @Part("file\"; filename=\"t.png\" ") RequestBody file);

        /**
         * The header value comes from the argument, and a null value leaves the header out.
         */
        @POST("/api/v1.1/identification/editIdentificationInfos")
        Call<ResponseBody> editIdentificationInfos(@Header("X-ZenlaTia-Id") String zenlaTiaId);

        @POST("/api/v1.1/billing/{linkid}")
        Call<ResponseBody> getBillInfo(@Path("linkid") int linkid);

        @POST("/social/people")
        Call<ResponseBody> getSocialPeople();

        @POST("/social/changeSocialVisibility")
        Call<ResponseBody> changeSocialVisibility(@Query("visible") boolean visible);

        @GET("/api/v1.1/portal")
        Call<ResponseBody> portalInfos();

        /**
         * The JSON objects are written into the query through their toString, so they travel as
         * URL-encoded JSON text; the String argument becomes the request body.
         */
        @POST("/analytics/track")
        Completable track(@Query("event") String eventName, @Query("data") JSONObject data, @Query("info") JSONObject info,
                          @Body String lependu);
    }

    public interface MapsApi {

        /**
         * These are paths of the Google Places web service. The key is passed as a query parameter
         * on each call rather than set once on the client.
         */
        @GET("/maps/api/place/autocomplete/json")
        Call<ResponseBody> autocomplete(@Query("key") String apiKey, @Query("input") String search);

        @GET("/maps/api/place/details/json")
        Call<ResponseBody> placeDetails(@Query("key") String apiKey, @Query("placeid") String placeId);
    }
}
