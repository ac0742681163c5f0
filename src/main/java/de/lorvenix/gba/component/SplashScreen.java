/*
 * Chains three asynchronous calls: project specification, then device info, then token. Each
 * callback runs on the main thread through the API's callback executor. A missing or failed
 * specification or device answer falls back to the copies kept from an earlier run, while a failed
 * token call does not stop the start. startMain hands the specification and device info to the
 * main screen and forwards a component id and a beacon id from the launching intent.
 */
package de.lorvenix.gba.component;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import de.lorvenix.de.tellavio.api.chat.Tellavio;
import de.lorvenix.gba.GbaApplication;
import de.lorvenix.gba.navigation.MainActivity5;
import de.lorvenix.portal.dto.DeviceInfo;
import de.lorvenix.portal.dto.DeviceJWTToken;
import de.lorvenix.portal.dto.ProjectSpecification;

import io.paperdb.Paper;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Start of the app: loads the project specification, this device's info and token from the server, keeps them and
 * opens the main screen; without a connection the kept ones are used.
 */
public class SplashScreen extends Activity {

    private GbaApplication application;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        application = (GbaApplication) getApplicationContext();
        Tellavio.getTellavioAPI().loadProjectSpecification(application.getAppId()).enqueue(new Callback<ProjectSpecification>() {
            @Override
            public void onResponse(Call<ProjectSpecification> call, Response<ProjectSpecification> response) {
                // Retrofit also gives a null body for non-2xx answers, so an error status takes
                // the offline path too.
                if (response.body() == null) {
                    startOffline();
                } else {
                    loadDeviceInfo(response.body());
                }
            }

            @Override
            public void onFailure(Call<ProjectSpecification> call, Throwable t) {
                startOffline();
            }
        });
    }

    private void loadDeviceInfo(ProjectSpecification spec) {
        // The device id and secret are generated on their first read, so a fresh install sends new
        // values here.
        Tellavio.getTellavioAPI().loadDeviceInfo(application.getAppId(), application.getTellavioDeviceId(), application.getSecret()).enqueue(new Callback<DeviceInfo>() {
            @Override
            public void onResponse(Call<DeviceInfo> call, Response<DeviceInfo> response) {
                if (response.body() == null) {
                    startOffline();
                    return;
                }
                // The specification is kept only together with a device info, so the offline path
                // finds either both from one run or what an earlier run left.
                Paper.book("global").write("ProjectSpecification", spec);
                Paper.book().write("deviceInfo", response.body());
                loadToken(spec, response.body());
            }

            @Override
            public void onFailure(Call<DeviceInfo> call, Throwable t) {
                startOffline();
            }
        });
    }

    /** the web components need the device's token from the start */
    private void loadToken(ProjectSpecification spec, DeviceInfo deviceInfo) {
        Tellavio.getTellavioAPI().getToken(application.getSecret()).enqueue(new Callback<DeviceJWTToken>() {
            @Override
            public void onResponse(Call<DeviceJWTToken> call, Response<DeviceJWTToken> response) {
                // With no token in the answer, any previously kept token stays.
                if (response.body() != null) {
                    application.setJWTToken(response.body());
                }
                startMain(spec, deviceInfo);
            }

            @Override
            public void onFailure(Call<DeviceJWTToken> call, Throwable t) {
                startMain(spec, deviceInfo);
            }
        });
    }

    private void startOffline() {
        ProjectSpecification spec = Paper.book("global").read("ProjectSpecification");
        DeviceInfo deviceInfo = application.getDeviceInfo();
        // Both kept values are needed; on a first start without a connection, an error text
        // replaces the screen and the app stays there.
        if (spec != null && deviceInfo != null) {
            startMain(spec, deviceInfo);
        } else {
            TextView message = new TextView(this);
            message.setText("Keine Verbindung zum Server. Bitte prüfen Sie Ihre Internetverbindung und starten Sie die App neu.");
            setContentView(message);
        }
    }

    private void startMain(ProjectSpecification spec, DeviceInfo deviceInfo) {
        Intent main = new Intent(this, MainActivity5.class);
        // The splash screen and any earlier screens are removed, so back does not return to them.
        main.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        main.putExtra("projectSpec", spec);
        main.putExtra("deviceConfig", deviceInfo);
        if (getIntent().getStringExtra("componentId") != null) {
            // The extra is forwarded under a different key, selectedComponentId.
            main.putExtra("selectedComponentId", getIntent().getStringExtra("componentId"));
        }
        // hasExtra is checked rather than a null value, so a beacon id extra is forwarded whenever
        // it is present.
        if (getIntent().hasExtra("beaconId")) {
            main.putExtra("beaconId", getIntent().getStringExtra("beaconId"));
        }
        startActivity(main);
        finish();
    }
}
