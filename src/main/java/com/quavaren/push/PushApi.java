/*
 * Retrofit interface: each method names a path relative to the base URL, sends its model as the
 * body or its values as query parameters, and returns a Call that runs only when it is executed or
 * enqueued.
 */
package com.quavaren.push;

import com.quavaren.push.model.DeviceRegistration;
import com.quavaren.push.model.Event;
import com.quavaren.push.model.PushResponse;
import com.quavaren.push.model.SubscriptionUpdate;
import com.quavaren.push.model.TopicList;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

/**
 * The push API's calls, relative to the Builder's base URL.
 */
interface PushApi {

    @POST("devices")
    Call<PushResponse> registerDevice(@Body DeviceRegistration registration);

    @POST("subscriptions")
    Call<PushResponse> updateSubscriptions(@Body SubscriptionUpdate update);

    @POST("events")
    Call<PushResponse> logEvent(@Body Event event);

    /**
     * Both values are sent in the query string, and the reply is the topic list for this app and
     * device.
     */
    @GET("topics")
    Call<TopicList> getTopics(@Query("package_name") String packageName, @Query("device_id") String deviceId);
}
