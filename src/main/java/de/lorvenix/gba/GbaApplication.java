/*
 * Starts the app process: it sets up Paper storage, its own event bus and the static references
 * that the upload helper and the API builder read. Then it registers itself and a ComponentLoader
 * on that bus. Settings come from resources, except the app id, name and icon, which an app switch
 * stores in the "appSwitch" book and which then take precedence. The device id and secret are
 * generated once and kept in the default book, together with the device info and token. resetApp
 * destroys every book and starts over at the splash screen. The remaining fields are in-memory
 * state that the screens set and read.
 */
package de.lorvenix.gba;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Toast;

import org.altbeacon.beacon.BeaconManager;
import org.matomo.sdk.Tracker;

import de.greenrobot.event.EventBus;
import de.tellavio.AppSwitchRequest;
import de.tellavio.webview.MediaUploadHandler;
import de.tellavio.webview.TempFileHelper;
import de.lorvenix.R;
import de.lorvenix.de.tellavio.api.chat.Tellavio;
import de.lorvenix.gba.component.SplashScreen;
import de.lorvenix.gba.component.loaders.ComponentLoader;
import de.lorvenix.portal.dto.AppColor;
import de.lorvenix.portal.dto.Beacon;
import de.lorvenix.portal.dto.Beacons;
import de.lorvenix.portal.dto.DeviceInfo;
import de.lorvenix.portal.dto.DeviceJWTToken;

import io.paperdb.Paper;

import java.io.File;
import java.util.UUID;

/**
 * The app frame: settings (res/values/settings.xml), device identity, event bus and the state the screens share.
 */
public class GbaApplication extends Application {

    /**
     * This is a separate bus, not the library's default one, so only objects registered through
     * getEventBus receive what is posted on it.
     */
    private EventBus eventBus;
    /**
     * Toasts and progress changes are posted through this handler, so callers may be on any
     * thread.
     */
    private final Handler mainThread = new Handler(Looper.getMainLooper());
    private MediaUploadHandler mediaUploadHandler;
    private HtmlLoader htmlLoader;
    private Tracker tracker;

    /**
     * These fields live only in memory and start as false, 0 or null until a screen sets them.
     * resetApp resets only adminMode.
     */
    private boolean activityStarted;
    private boolean adminMode;
    private boolean restart;
    private View globalProgress;
    private int appColor;
    private AppColor appColorDTO;
    private IGbaFragment activeFragment;
    private int screenWidth;
    private int screenHeight;
    private String portalUserName;
    private String portalPassword;

    @Override
    public void onCreate() {
        super.onCreate();
        // Paper has to be initialised before any book is read, including by the loader registered
        // below and by the settings getters.
        Paper.init(this);
        eventBus = new EventBus();
        TempFileHelper.application = this;
        // The API builder reads this reference on its first use, so it must be set before any
        // screen makes a call.
        Tellavio.application = this;
        mediaUploadHandler = new MediaUploadHandler(this);
        htmlLoader = new HtmlLoader();
        tracker = new Tracker();
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            // If the package lookup fails, the build number stays 0.
            Build.buildNumber = info.getLongVersionCode();
        } catch (PackageManager.NameNotFoundException e) {
            // no build number then
        }
        // Registering the application lets onEventMainThread receive AppSwitchRequest on the main
        // thread.
        eventBus.register(this);
        eventBus.register(new ComponentLoader(this));
    }

    /**
     * Switches to the app chosen by an admin login and starts over with it.
     */
    public void onEventMainThread(AppSwitchRequest request) {
        Paper.book("appSwitch").write("appId", request.getGroupId());
        // When there is no portal app name, the group id is used as the app name.
        Paper.book("appSwitch").write("appName", request.getPortalAppName() != null ? request.getPortalAppName() : request.getGroupId());
        Paper.book("appSwitch").write("appIconUrl", request.getAosIconUrl());
        Paper.book("appSwitch").write("enabled", true);
        // After the restart, getAppId, getAppName and getAppIconUrl return the stored values
        // instead of the resource values.
        request.getActivity().resetMenuIndexAndKillYourself();
    }

    public EventBus getEventBus() {
        return eventBus;
    }

    // settings

    public String getServerUrl() {
        return getString(R.string.server_url);
    }

    public String getCDNRootUrl() {
        return getString(R.string.cdn_root_url);
    }

    public String getGraphQLEndpointURL() {
        return getString(R.string.graphql_endpoint);
    }

    public String getChatServerUrl() {
        return getString(R.string.chat_server_url);
    }

    public String getTrustedServer() {
        return getString(R.string.trusted_server);
    }

    public String getAppId() {
        // An id stored by an app switch wins; otherwise the app id from resources is used.
        return Paper.book("appSwitch").read("appId", getString(R.string.app_id));
    }

    public boolean isAppSwitchEnabled() {
        return Paper.book("appSwitch").read("enabled", false);
    }

    public String getAppName() {
        return Paper.book("appSwitch").read("appName", getString(R.string.app_name));
    }

    public String getAppIconUrl() {
        // There is no resource fallback here, so this returns null until an app switch has stored
        // an icon url.
        return Paper.book("appSwitch").read("appIconUrl");
    }

    public boolean isPreviewApp() {
        return getResources().getBoolean(R.bool.preview_app);
    }

    public boolean isInvertedIcons() {
        return getResources().getBoolean(R.bool.inverted_icons);
    }

    public boolean isShowAppName() {
        return getResources().getBoolean(R.bool.show_app_name);
    }

    public boolean needsBeaconSupport() {
        return getResources().getBoolean(R.bool.beacon_support);
    }

    public boolean isRotationAllowed() {
        return getResources().getBoolean(R.bool.rotation_allowed);
    }

    public int getAnalyticsPageId() {
        return getResources().getInteger(R.integer.analytics_page_id);
    }

    public String getAppVersion() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // Returns an empty string when the package info cannot be read.
            return "";
        }
    }

    // device identity, made once and kept

    public String getTellavioDeviceId() {
        return keptValue("deviceId");
    }

    public String getSecret() {
        return keptValue("deviceSecret");
    }

    /**
     * Synchronized so that two first calls cannot each generate and write a different UUID.
     * Example: the first getSecret writes a random UUID, and every later call returns that same
     * value until resetApp destroys the default book.
     */
    private synchronized String keptValue(String key) {
        String value = Paper.book().read(key);
        if (value == null) {
            value = UUID.randomUUID().toString();
            Paper.book().write(key, value);
        }
        return value;
    }

    public DeviceInfo getDeviceInfo() {
        // SplashScreen writes this after a successful device load; it is null before that.
        return Paper.book().read("deviceInfo");
    }

    public String getConnectToken() {
        DeviceInfo deviceInfo = getDeviceInfo();
        // Null when no device info has been kept yet.
        return deviceInfo != null ? deviceInfo.getConnectToken() : null;
    }

    public DeviceJWTToken getJwtToken() {
        return Paper.book().read("jwtToken");
    }

    public void setJWTToken(DeviceJWTToken jwtToken) {
        // Passing null removes the kept token instead of writing null.
        if (jwtToken == null) {
            Paper.book().delete("jwtToken");
        } else {
            Paper.book().write("jwtToken", jwtToken);
        }
    }

    public Beacon findBeaconById(String id) {
        Beacons beacons = Paper.book("beacons").read("config");
        // Returns null when no beacon config is kept, when id is null, or when the id is not in
        // the map.
        return beacons != null && id != null ? beacons.map.get(id) : null;
    }

    public BeaconManager getBeaconManager() {
        return BeaconManager.getInstanceForApplication(this);
    }

    public Tracker getTracker() {
        return tracker;
    }

    public MediaUploadHandler getMediaUploadHandler() {
        return mediaUploadHandler;
    }

    public HtmlLoader getHtmlLoader() {
        return htmlLoader;
    }

    public Bitmap getAppIcon() {
        return BitmapFactory.decodeResource(getResources(), getResources().getIdentifier("appicon", "drawable", getPackageName()));
    }

    public boolean weAreOnline() {
        NetworkInfo info = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        // getActiveNetworkInfo is null when no network is active, which counts as offline.
        return info != null && info.isConnected();
    }

    public void showToast(Context ctx, String message, int gravity) {
        // Falls back to the application context when no context is given.
        Context context = ctx != null ? ctx : this;
        mainThread.post(() -> {
            Toast toast = Toast.makeText(context, message, Toast.LENGTH_LONG);
            toast.setGravity(gravity, 0, 0);
            toast.show();
        });
    }

    public void showGlobalProgress(boolean show) {
        mainThread.post(() -> {
            // The view is checked when the runnable runs, because no screen may have set it yet.
            if (globalProgress != null) {
                globalProgress.setVisibility(show ? View.VISIBLE : View.GONE);
            }
        });
    }

    /**
     * Clears all data the app keeps and starts it over.
     */
    public void resetApp() {
        // Paper keeps each book as a directory under the files dir. The default book's directory
        // is named "io.paperdb", so it is destroyed through Paper.book() rather than by its name.
        File[] books = getFilesDir().listFiles(File::isDirectory);
        if (books != null) {
            for (File book : books) {
                if ("io.paperdb".equals(book.getName())) {
                    Paper.book().destroy();
                } else {
                    Paper.book(book.getName()).destroy();
                }
            }
        }
        TempFileHelper.clear();
        adminMode = false;
        Intent intent = new Intent(this, SplashScreen.class);
        // Clearing the task removes all old screens. Because the default book is gone, the splash
        // screen's next reads generate a new device id and secret.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    // state shared by the screens

    public boolean isActivityStarted() {
        return activityStarted;
    }

    public void setActivityStarted(boolean activityStarted) {
        this.activityStarted = activityStarted;
    }

    public boolean isAdminMode() {
        return adminMode;
    }

    public void setAdminMode(boolean adminMode) {
        this.adminMode = adminMode;
    }

    public boolean isRestart() {
        return restart;
    }

    public void setRestart(boolean restart) {
        this.restart = restart;
    }

    public View getGlobalProgress() {
        return globalProgress;
    }

    public void setGlobalProgress(View globalProgress) {
        this.globalProgress = globalProgress;
    }

    public int getAppColor() {
        return appColor;
    }

    public void setAppColor(int appColor) {
        this.appColor = appColor;
    }

    public AppColor getAppColorDTO() {
        return appColorDTO;
    }

    public void setAppColorDTO(AppColor appColorDTO) {
        this.appColorDTO = appColorDTO;
    }

    public IGbaFragment getActiveFragment() {
        return activeFragment;
    }

    public void setActiveFragment(IGbaFragment activeFragment) {
        this.activeFragment = activeFragment;
    }

    public int getScreenWidth() {
        return screenWidth;
    }

    public void setScreenWidth(int screenWidth) {
        this.screenWidth = screenWidth;
    }

    public int getScreenHeight() {
        return screenHeight;
    }

    public void setScreenHeight(int screenHeight) {
        this.screenHeight = screenHeight;
    }

    /**
     * The API interceptor reads this on every request; while it is non-null, calls without their
     * own Authorization header get basic auth.
     */
    public String getPortalUserName() {
        return portalUserName;
    }

    public void setPortalUserName(String portalUserName) {
        this.portalUserName = portalUserName;
    }

    public String getPortalPassword() {
        return portalPassword;
    }

    public void setPortalPassword(String portalPassword) {
        this.portalPassword = portalPassword;
    }
}
