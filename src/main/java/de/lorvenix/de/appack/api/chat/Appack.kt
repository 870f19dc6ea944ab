/*
 * Retrofit interface for the portal's JSON API. Every endpoint except getApps takes the app id as
 * a path segment. Each method returns a Call, and the callers shown run it with execute() on their
 * own background thread, because execute() blocks. getAppackAPI builds a new client with a Gson
 * converter on every call.
 */
package de.lorvenix.de.appack.api.chat

import com.google.gson.JsonElement

import de.lorvenix.R
import de.lorvenix.gba.GbaApplication
import de.lorvenix.gba.component.loaders.ComponentActivator
import de.lorvenix.portal.dto.DeviceInfo
import de.lorvenix.portal.dto.ProjectSpecification
import de.lorvenix.portal.dto.PushNotification

import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path

/**
 * The portal's REST API. Its base URL is the "portal_url" setting.
 */
interface Appack {
    @GET("apps/{appId}/spec.json")
    fun getSpec(@Path("appId") appId: String): Call<ProjectSpecification>

    @GET("apps/{appId}/deviceinfo.json")
    fun getDeviceInfo(@Path("appId") appId: String): Call<DeviceInfo>

    @GET("apps/{appId}/badges.json")
    fun getBadges(@Path("appId") appId: String): Call<Map<String, Int>>

    /**
     * The component comes back as raw JSON, and ComponentLoader converts it with Gson into the
     * class its event names.
     */
    @GET("apps/{appId}/components/{id}.json")
    fun getComponent(@Path("appId") appId: String, @Path("id") id: String): Call<JsonElement>

    /**
     * type is the trigger kind, such as "beacon". A null componentId in the answer means there is
     * nothing to open.
     */
    @GET("apps/{appId}/activations/{type}/{id}.json")
    fun activate(@Path("appId") appId: String, @Path("type") type: String, @Path("id") id: String):
        Call<ComponentActivator.ComponentActivatorResponse>

    /**
     * Gson serializes the body, so a message "Hallo" is sent as {"message":"Hallo"}.
     */
    @POST("apps/{appId}/push")
    fun sendPush(@Path("appId") appId: String, @Body notification: PushNotification): Call<Void>

    /**
     * Each map describes one app; the switcher shows "name", and GbaApplication reads "id", "name"
     * and "iconUrl" from the picked map.
     */
    @GET("apps.json")
    fun getApps(): Call<List<Map<String, String>>>

    companion object {
        // GbaApplication.instance must already be set by onCreate, since it is lateinit; Retrofit
        // also rejects a base URL whose path does not end in "/".
        fun getAppackAPI(): Appack = Retrofit.Builder()
            .baseUrl(GbaApplication.instance.getString(R.string.portal_url))
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(Appack::class.java)
    }
}
