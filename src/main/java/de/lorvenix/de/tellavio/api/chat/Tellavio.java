package de.lorvenix.de.tellavio.api.chat;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import de.lorvenix.gba.GbaApplication;

import okhttp3.Credentials;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

/**
 * Access to the REST APIs of the tellavio server and the chat server, at the URLs the application is set to.
 */
public class Tellavio {
    public static GbaApplication application;

    private static GbaApplication builtFor;
    private static TellavioApi tellavioApi;
    private static ChatServerApi chatServerApi;

    public static TellavioApi getTellavioAPI() {
        build();
        return tellavioApi;
    }

    public static ChatServerApi getChatServerAPI() {
        build();
        return chatServerApi;
    }

    private static synchronized void build() {
        if (builtFor == application) {
            return;
        }
        // the portal credentials (admin sign-in) go along as basic auth where a call sets no authorization of its own
        OkHttpClient client = new OkHttpClient.Builder().addInterceptor(chain -> {
            Request request = chain.request();
            String user = application.getPortalUserName();
            if (user != null && request.header("Authorization") == null) {
                request = request.newBuilder().header("Authorization", Credentials.basic(user, String.valueOf(application.getPortalPassword()))).build();
            }
            return chain.proceed(request);
        }).build();
        Handler mainThread = new Handler(Looper.getMainLooper());
        // untyped answers (badge counts, unread count) carry whole numbers as Integer, as their readers expect
        Gson gson = new GsonBuilder().setObjectToNumberStrategy(in -> {
            String number = in.nextString();
            return number.matches("-?\\d{1,9}") ? (Number) Integer.valueOf(number) : Double.valueOf(number);
        }).create();
        tellavioApi = new Retrofit.Builder().baseUrl(application.getServerUrl() + "/").client(client)
                .callbackExecutor(mainThread::post)
                .addConverterFactory(GsonConverterFactory.create(gson)).build().create(TellavioApi.class);
        chatServerApi = new Retrofit.Builder().baseUrl(application.getChatServerUrl()).client(client)
                .callbackExecutor(mainThread::post)
                .addConverterFactory(ScalarsConverterFactory.create())
                .addConverterFactory(GsonConverterFactory.create(gson)).build().create(ChatServerApi.class);
        builtFor = application;
    }
}
