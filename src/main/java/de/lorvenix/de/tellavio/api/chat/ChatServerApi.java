/*
 * Retrofit calls to the chat server, built on the shared client. Each call passes its own
 * Authorization header, so the client's interceptor leaves these calls without the portal basic
 * auth.
 */
package de.lorvenix.de.tellavio.api.chat;

import de.lorvenix.portal.dto.component.chat.ChatMessage;

import okhttp3.MultipartBody;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * REST API of the chat server.
 */
public interface ChatServerApi {

    /**
     * The string parts and the duration go through the scalars converter, which is registered
     * first, so they are sent as plain text values rather than JSON.
     */
    @Multipart
    @POST("chat/{chatId}/video")
    Call<ChatMessage> uploadVideo(@Header("Authorization") String authorization, @Path("chatId") String chatId,
                                  @Part MultipartBody.Part file, @Part MultipartBody.Part image,
                                  @Part("comment") String comment, @Part("duration") long duration,
                                  @Part("deviceId") String deviceId, @Part("appId") String appId);

    /**
     * The answer is untyped: whole numbers of up to nine digits come back as Integer, and other
     * numbers come back as Double.
     */
    @GET("chat/unread")
    Call<Object> getUnreadCount(@Header("Authorization") String authorization, @Query("appId") String appId);
}
