package de.lorvenix.de.tellavio.api.chat;

import com.google.gson.JsonElement;

import de.tellavio.api.ApplicationComponent;
import de.tellavio.api.ResourceManagementComponent;
import de.lorvenix.portal.dto.Beacon;
import de.lorvenix.portal.dto.DeviceInfo;
import de.lorvenix.portal.dto.DeviceJWTToken;
import de.lorvenix.portal.dto.ProjectSpecification;
import de.lorvenix.portal.dto.component.ResourceUploadComponent;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * REST API of the tellavio server.
 */
public interface TellavioApi {

    /** Basic auth with the portal credentials stored on the application (added by {@link Tellavio}). */
    @POST("api/app/{appId}/admin/login")
    Call<DeviceInfo> adminLogin(@Path("appId") String appId);

    @GET("api/component/resourcemanagement/{ref}")
    Call<ResourceManagementComponent> loadResourceManagementComponent(@Path("ref") String componentRef, @Query("appId") String appId, @Query("deviceId") String deviceId);

    @GET("api/component/application/{ref}")
    Call<ApplicationComponent> loadApplicationComponent(@Path("ref") String componentRef, @Query("appId") String appId, @Query("deviceId") String deviceId);

    @GET("api/component/resourceupload/{ref}")
    Call<ResourceUploadComponent> loadResourceUploadComponent(@Path("ref") String componentRef);

    @GET("api/device/token")
    Call<DeviceJWTToken> getToken(@Query("secret") String secret);

    @GET("api/app/{appId}/badges")
    Call<Object> getBadges(@Path("appId") String appId);

    @GET("api/app/{appId}/beacons")
    Call<Beacon[]> loadBeacons(@Path("appId") String appId);

    @GET("api/app/{appId}/spec")
    Call<ProjectSpecification> loadProjectSpecification(@Path("appId") String appId);

    /** Registers the device on its first call, then returns its current device info. */
    @POST("api/app/{appId}/device")
    Call<DeviceInfo> loadDeviceInfo(@Path("appId") String appId, @Query("deviceId") String deviceId, @Query("secret") String secret);

    /** Loads the object of a LoadComponentEvent, kind being the simple name of its class. */
    @GET("api/app/{appId}/load/{kind}")
    Call<JsonElement> loadComponent(@Path("appId") String appId, @Path("kind") String kind, @Query("id") String id, @Query("deviceId") String deviceId, @Query("type") String type);
}
