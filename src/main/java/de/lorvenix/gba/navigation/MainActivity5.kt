/*
 * Hosts the app's main screen with its toolbar and navigation drawer, and routes permission and
 * activity results to the rest of the app. onCreate reads the project specification and device
 * info from the launching intent, stores colours and screen size on the shared GbaApplication,
 * builds the drawer, registers on the event bus and posts startup events. Permission results reach
 * EasyPermissions, whose callbacks either post bus events or write the "push_messages_accepted"
 * flag to Paper. onActivityResult dispatches on the action or request code to camera, cropper,
 * web-view bridge or bus handlers. onResume refreshes the device token and cookies, and after a
 * restart marks every stored component dirty.
 */
package de.lorvenix.gba.navigation

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.Point
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import android.webkit.CookieManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.widget.Toolbar

import com.bumptech.glide.Glide
import com.google.zxing.integration.android.IntentIntegrator
import com.theartofdev.edmodo.cropper.CropImage

import de.tellavio.UpdateBadgeCountRequest
import de.tellavio.webview.TellavioWebViewBridge
import de.tellavio.webview.CookiesConfigurer
import de.tellavio.webview.WebViewJavascriptInterface
import de.lorvenix.R
import de.lorvenix.de.tellavio.api.chat.Tellavio
import de.lorvenix.gba.GbaApplication
import de.lorvenix.gba.component.itemtracker.GoogleMapsBasedItemTrackerFragment
import de.lorvenix.gba.event.LoadComponentEvent
import de.lorvenix.gba.event.LoadModuleIconsEvent
import de.lorvenix.gba.event.LoginConfirmationRequest
import de.lorvenix.gba.event.ProposeReviewEvent
import de.lorvenix.gba.event.RequestLocationEvent
import de.lorvenix.gba.event.ResumeEvent
import de.lorvenix.gba.event.SelectComponentEvent
import de.lorvenix.gba.event.WifiStateAccessGrantedEvent
import de.lorvenix.gba.utils.CameraHelper
import de.lorvenix.gba.utils.SpecialUrlHandler
import de.lorvenix.gba.utils.StringUtils
import de.lorvenix.portal.dto.Barcodes
import de.lorvenix.portal.dto.Beacon
import de.lorvenix.portal.dto.Beacons
import de.lorvenix.portal.dto.DeviceInfo
import de.lorvenix.portal.dto.DeviceJWTToken
import de.lorvenix.portal.dto.ProjectSpecification
import de.lorvenix.portal.dto.S3ObjectListing

import io.paperdb.Paper

import pub.devrel.easypermissions.AfterPermissionGranted
import pub.devrel.easypermissions.EasyPermissions

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Fills state inherited from MainActivityEventHandlers (mySpec, deviceInfo, appContext, toggle,
 * the drawer colour fields, selectComponentIdOnResume). Implementing PermissionCallbacks lets
 * EasyPermissions report grants and denials back to this activity.
 */
class MainActivity5 : MainActivityEventHandlers(), EasyPermissions.PermissionCallbacks {
    /**
     * Created near the end of onCreate. The camera and gallery result branches dereference it with
     * !!, so they rely on onCreate having run.
     */
    var cameraHelper: CameraHelper? = null

    /**
     * Taken from the layout in onCreate and exposed to other code; this class does not read it
     * again.
     */
    var fullscreenContainer: FrameLayout? = null


    /**
     * Only a notification denial is persisted. It stores false, the counterpart of the true
     * written on grant or when the permission is already held at startup.
     */
    override fun onPermissionsDenied(requestCode: Int, perms: MutableList<String>) {
        if (perms.contains(Manifest.permission.POST_NOTIFICATIONS)) {
            Paper.book().write("push_messages_accepted", false)
        }
    }

    override fun onPermissionsGranted(requestCode: Int, perms: MutableList<String>) {
        // nix
    }


    /**
     * Beacon monitoring starts only after this grant, by loading the beacon list from the server.
     */
    @AfterPermissionGranted(10001)
    fun coarseLocationGranted() {
        startBeaconMonitoring()
    }

    @AfterPermissionGranted(TellavioWebViewBridge.EXT_STORAGE_PERMISSION)
    fun onExtStoragePermissionGranted() {
        appContext.eventBus.post(TellavioWebViewBridge.ExtStorageAccessGrantedEvent())
    }

    @AfterPermissionGranted(TellavioWebViewBridge.CAMERA_PERMISSION)
    fun onCameraPermissionGranted() {
        appContext.eventBus.post(TellavioWebViewBridge.CameraAccessGrantedEvent())
    }

    @AfterPermissionGranted(10002)
    fun onPushNotificationsPermissionsGranted() {
        Paper.book().write("push_messages_accepted", true)
    }

    @AfterPermissionGranted(TellavioWebViewBridge.LOCATION_PERMISSION)
    fun onLocationPermissionGranted() {
        appContext.eventBus.post(RequestLocationEvent())
        // The callback is inherited state and may be null, in which case nothing is invoked. It
        // receives the stored origin with true and false.
        activeLocationPermissionsCallback?.invoke(activeLocationOrigin, true, false)
    }

    @AfterPermissionGranted(TellavioWebViewBridge.BACKGROUND_LOCATION_PERMISSION)
    fun onBackgroundLocationAccessGranted() {
        appContext.eventBus.post(GoogleMapsBasedItemTrackerFragment.BackgroundLocationAccessGranted())
    }

    @AfterPermissionGranted(9901)
    fun onWifiStateAccessGranted() {
        appContext.eventBus.post(WifiStateAccessGrantedEvent())
    }

    /**
     * Request code 142 skips EasyPermissions and posts BackgroundLocationAccessGranted for any
     * result. Every other code goes to EasyPermissions, which then calls
     * onPermissionsGranted/Denied and the annotated methods.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        if (requestCode == 142) {
            appContext.eventBus.post(GoogleMapsBasedItemTrackerFragment.BackgroundLocationAccessGranted())
        } else {
            EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this)
        }
    }



    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The activity must be started with extras holding "projectSpec" and "deviceConfig". A
        // missing bundle throws at the !!, and a value of the wrong type throws at the cast.
        val extras = intent.extras!!
        mySpec = extras.get("projectSpec") as ProjectSpecification
        deviceInfo = extras.get("deviceConfig") as DeviceInfo
        appContext = applicationContext as GbaApplication

        // appColor must be present. Example: r=0, g=120, b=215 gives the opaque colour 0xFF0078D7,
        // which is the default for the toolbar, the menu and the drawer header.
        val cc = mySpec.appColor!!
        val color = Color.rgb(
            (cc.r),
            (cc.g), (cc.b)
        )
        appContext.appColor = color
        // The display size is stored on the application so code outside this activity can read the
        // screen dimensions.
        val display = windowManager
            .defaultDisplay
        val size = Point()
        display.getSize(size)
        appContext.screenWidth = size.x
        appContext.screenHeight = size.y

        setContentView(R.layout.main_layout5)
        drawerLayout = findViewById(R.id.drawer_layout)
        navigationView = findViewById(R.id.navigationDrawer)
        navMenuContainer = navigationView.getHeaderView(0).findViewById<LinearLayout>(
            R.id.nav_menu_container
        )
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        fullscreenContainer = findViewById(R.id.fullscreen_custom_content)

        // Binds the toolbar's hamburger icon to the drawer. syncState makes the icon match the
        // drawer's current open or closed state.
        toggle = ActionBarDrawerToggle(
            this,
            drawerLayout,
            toolbar,
            R.string.drawer_open,
            R.string.drawer_close
        )
        drawerLayout.addDrawerListener(toggle)
        toggle.syncState()


        // Each colour block has its own try. An unparsable string such as "#12" makes
        // Color.parseColor throw, and only the rest of that block is skipped.
        try {
            if (StringUtils.isNotBlank(cc.aos_headerBgColor)) {
                toolbar.setBackgroundColor(Color.parseColor(cc.aos_headerBgColor))
            } else {
                toolbar.setBackgroundColor(color)
            }
        } catch (t: Throwable) {
            Log.e("Color", "Illegale Farbeinstellungen", t)
        }

        appContext.appColorDTO = cc

        appContext.globalProgress = findViewById(R.id.progress_spinner)
        sliderBackgroundColor = color
        // Fallback chain: the menu background defaults to the app colour, the selected-item
        // background to the menu background, and the selected-item colour to whatever
        // itemTextColor holds. A parse failure partway through leaves the later fields at their
        // earlier values.
        try{
            if (StringUtils.isNotBlank(cc.aos_menuBgColor))
                sliderBackgroundColor = Color.parseColor(cc.aos_menuBgColor)
            navigationView.setBackgroundColor(sliderBackgroundColor)
            if (StringUtils.isNotBlank(cc.aos_menuTextColor))
                itemTextColor = Color.parseColor(cc.aos_menuTextColor)
            if (StringUtils.isNotBlank(cc.aos_menuIconColor))
                itemIconColor = Color.parseColor(cc.aos_menuIconColor)
            aos_selectedItemBackgroundColor = sliderBackgroundColor
            if (StringUtils.isNotBlank(cc.aos_selectedItemBackgroundColor))
                aos_selectedItemBackgroundColor =
                    Color.parseColor(cc.aos_selectedItemBackgroundColor)
            aos_selectedItemColor = itemTextColor
            if (StringUtils.isNotBlank(cc.aos_selectedItemColor))
                aos_selectedItemColor = Color.parseColor(cc.aos_selectedItemColor)
        }catch (t:Throwable){
            Log.e("Color","Illegale Farbeinstellungen",t)
        }

        // The title text and the drawer arrow always share one colour, which is white when none is
        // configured.
        try {
            if (StringUtils.isNotBlank(cc.aos_headerTextColor)) {
                toolbar.setTitleTextColor(Color.parseColor(cc.aos_headerTextColor))
                toggle.drawerArrowDrawable.color = Color.parseColor(cc.aos_headerTextColor)
            } else {
                toolbar.setTitleTextColor(Color.WHITE)
                toggle.drawerArrowDrawable.color = Color.WHITE
            }
        } catch (t: Throwable) {
            Log.e("Color", "Illegale Farbeinstellungen", t)
        }


        // The header icon is looked up by the resource name "appicon" in this package's drawables.
        val navigationHeaderIcon =
            navigationView.getHeaderView(0).findViewById<View>(R.id.navigationHeaderIcon) as ImageView
        val appIconId = resources.getIdentifier(
            "appicon", "drawable",
            applicationContext.packageName
        )
        Glide.with(this).load(appIconId).into(navigationHeaderIcon)
        val appName = navigationView.getHeaderView(0).findViewById<View>(R.id.appname) as TextView

        // Preview apps show the name held on the application object; other apps use the manifest
        // label.
        if (appContext.isPreviewApp) {
            appName.text = appContext.appName
        } else {
            appName.text = getString(appContext.applicationInfo.labelRes)
        }

        if (!appContext.isShowAppName) {
            appName.visibility = View.GONE
        }

        // The guard keeps the activity from registering twice, for example when onCreate runs
        // again on the same application object.
        if (!appContext.eventBus.isRegistered(this)) {
            appContext.eventBus.register(this)
        }


        // Runs after the drawer colour fields and the bus registration are in place.
        setupNavigationDrawer()

        // The header colours are applied after setupNavigationDrawer. Without a configured header
        // background, the app colour is used.
        try {
            if (StringUtils.isNotBlank(cc.aos_menuHeaderTextColor)) {
                appName.setTextColor(Color.parseColor(cc.aos_menuHeaderTextColor))
            }
            if (StringUtils.isNotBlank(cc.aos_menuHeaderBgColor)) {
                navigationView.getHeaderView(0)
                    .setBackgroundColor(Color.parseColor(cc.aos_menuHeaderBgColor))
            } else {
                navigationView.getHeaderView(0).setBackgroundColor(color)
            }
        } catch (t: Throwable) {
            Log.e("Color", "Illegale Farbeinstellungen", t)
        }

        // With app switching enabled, the icon loaded from the URL and the stored app name replace
        // the header values set above.
        if (appContext.isAppSwitchEnabled) {
            Glide.with(this).load(appContext.appIconUrl).into(navigationHeaderIcon)
            appName.text = appContext.appName
        }


        supportActionBar?.setDisplayHomeAsUpEnabled(false)
        supportActionBar?.setHomeButtonEnabled(true)
        // Uses the framework fragmentManager and registers this activity as the back-stack
        // listener.
        fragmentManager.addOnBackStackChangedListener(this)


        appContext.eventBus.post(LoadModuleIconsEvent())
        cameraHelper = CameraHelper(this)
        appContext.eventBus.post(ProposeReviewEvent())

        // falls per Push-Nachricht eine zu bestaetigende Anfrage eingeht
        Paper.book("pushNotificationInput").read(
            "loginConfirmationUrl",
            ""
        ).also {
            // A login confirmation saved from a push message is posted only when both the message
            // and the URL are non-blank. The stored values are not cleared here.
            var msg = Paper.book("pushNotificationInput").read(
                "loginConfirmationMsg",
                ""
            )
            if (!msg.isBlank() && !it.isBlank()) {
                appContext.eventBus.post(LoginConfirmationRequest(msg, it))
            }
        }

        // POST_NOTIFICATIONS is a runtime permission only from Android 13 (TIRAMISU) on. On older
        // versions nothing is requested or written here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (!EasyPermissions.hasPermissions(this, Manifest.permission.POST_NOTIFICATIONS)) {
                EasyPermissions.requestPermissions(
                    this,
                    getString(R.string.pushnotification_rationale),
                    10002,
                    Manifest.permission.POST_NOTIFICATIONS
                )
            } else {
                Paper.book().write("push_messages_accepted", true)
            }
        }

    }


    override fun onResume() {
        super.onResume()
        // Runs on every resume and asynchronously, so the cookie update and the badge request
        // happen after onResume returns.
        Tellavio.getTellavioAPI().getToken(appContext.secret)
            .enqueue(object : Callback<DeviceJWTToken> {
                override fun onResponse(
                    call: Call<DeviceJWTToken>,
                    response: Response<DeviceJWTToken>
                ) {
                    // body() is null for an error status, so null is then passed to setJWTToken
                    // and to updateJWT.
                    val dt = response.body()
                    appContext.setJWTToken(dt)
                    CookiesConfigurer.updateJWT(
                        appContext,
                        CookieManager.getInstance(),
                        dt?.token
                    )
                    // Writes the cookie store to persistent storage, so the new token survives a
                    // process restart.
                    CookieManager.getInstance().flush()
                    appContext.eventBus.post(UpdateBadgeCountRequest())
                }

                override fun onFailure(call: Call<DeviceJWTToken>, t: Throwable) {
                    Log.e("resume", "onFailure: ", t)
                }
            })

        // The flag is reset before the events are posted, so only the first resume after a restart
        // reloads barcodes and the S3 listing.
        if (appContext.isRestart) {
            appContext.setRestart(false)
            appContext.eventBus.post(ResumeEvent())
            appContext.eventBus.post(LoadComponentEvent(Barcodes::class.java, "barcodes", true))
            appContext.eventBus.post(LoadComponentEvent(S3ObjectListing::class.java, "s3Listing", true))

            // Marks each component referenced by the stored device info as dirty in the
            // "dirtyFlags" book, keyed by its ref. Nothing is marked if no device info is stored.
            val di = Paper.book().read<DeviceInfo>("deviceInfo")
            if (di != null) {
                for (reference in di.components) {
                    Paper.book("dirtyFlags").write(reference.ref, true)
                }
            }
        }
        // Set by the fallback branch of onActivityResult, which runs before onResume when
        // returning from another activity. It is not cleared here, so each later resume posts it
        // again.
        if (this.selectComponentIdOnResume != null) {
            appContext.eventBus.post(SelectComponentEvent(this.selectComponentIdOnResume!!))
        }

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cleared for every result, including the ones ignored just below.
        appContext.isActivityStarted = false
        // Results that are not RESULT_OK stop here unless the request code is 2333.
        if (resultCode != Activity.RESULT_OK && requestCode != 2333) return

        // With no data the action is empty, so the request-code branches decide.
        val action = if (data != null) data.action else ""
        // A ZXing scan is recognised by its intent action, not its request code. Passing
        // IntentIntegrator.REQUEST_CODE makes parseActivityResult accept it whatever code the scan
        // was started with.
        if (action == "com.google.zxing.client.android.SCAN") {
            val result =
                IntentIntegrator.parseActivityResult(
                    IntentIntegrator.REQUEST_CODE, resultCode,
                    data
                )
            appContext.eventBus.post(result)
        } else if (requestCode == CropImage.PICK_IMAGE_CHOOSER_REQUEST_CODE) {
            // A picked image goes straight into the cropper, limited to 900x900 with rotation
            // allowed. The crop result comes back through the CROP_IMAGE_ACTIVITY_REQUEST_CODE
            // branch.
            val imageUri = CropImage.getPickImageResultUri(this, data)
            CropImage.activity(imageUri).setRequestedSize(900, 900)
                .setActivityTitle("Bild anpassen")
                .setAllowRotation(true).start(this)
        } else if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            val result = CropImage.getActivityResult(data)
            SpecialUrlHandler.processCameraResult(appContext, result)
        } else if (requestCode == CameraHelper.REQUEST_CODE_CAMERA) {
            cameraHelper!!.processCameraResult(data)
        } else if (requestCode == WebViewJavascriptInterface.CAMERA_RESULT) {
            WebViewJavascriptInterface.instance.processCameraResult(data)
        } else if (requestCode == WebViewJavascriptInterface.FILE_CHOOSER_RESULT) {
            WebViewJavascriptInterface.instance.processFileChooserResult(data)
        } else if (requestCode == WebViewJavascriptInterface.MEDIA_PICKER_RESULT) {
            WebViewJavascriptInterface.instance.onMediaPickerResult(data)
        } else if (requestCode == TellavioWebViewBridge.IMAGE_PICKER_RESULT) {
            appContext.eventBus.post(TellavioWebViewBridge.ImagePickerResultAvailableEvent(data))
        } else if (requestCode == TellavioWebViewBridge.VIDEO_PICKER_RESULT) {
            appContext.eventBus.post(TellavioWebViewBridge.VideoPickerResultAvailableEvent(data))
        } else if (requestCode == WebViewJavascriptInterface.FILE_ATTACHMENT_PICKER_RESULT) {
            WebViewJavascriptInterface.instance.processAttachmentPickerResult(data)
        } else if (requestCode == 6543) {
            SpecialUrlHandler.processSelectedImageResult(data)
        } else if (requestCode == 8112) {
            SpecialUrlHandler.processCameraResult(data)
        } else if (requestCode == TellavioWebViewBridge.CAMERA_RESULT) {
            appContext.eventBus.post(TellavioWebViewBridge.CameeraResultAvailableEvent(data))
        } else if (requestCode == CameraHelper.REQUEST_CODE_GALLERY) {
            cameraHelper!!.processGalleryResult(data)
        } else if (requestCode == WebViewJavascriptInterface.PICK_CONTACT_RESULT) {
            WebViewJavascriptInterface.instance.processContactPickerResult(data)
        } else if (requestCode == 1812) {
            // Request code 1812 posts ResumeEvent and nothing else.
            appContext.eventBus.post(ResumeEvent())
        } else {
            // the finished activity may name a component to select on resume
            if (data != null && data.extras != null) {
                val cId = data.getStringExtra("componentId")
                if (cId != null) {
                    this.selectComponentIdOnResume = cId
                }
            }
        }
    }


    /**
     * Loads the app's beacons from the server and replaces the locally stored beacon configuration
     * with them.
     */
    fun startBeaconMonitoring() {
        Tellavio.getTellavioAPI().loadBeacons(appContext.appId)
            .enqueue(object : Callback<Array<Beacon?>?> {
                override fun onResponse(
                    call: Call<Array<Beacon?>?>,
                    response: Response<Array<Beacon?>?>
                ) {
                    // an error status has no body: the kept beacons stay
                    val beaconList = response.body()?.asList() ?: return
                    // Reuses the stored config or a new Beacons, and empties both maps, so only
                    // beacons from this response remain.
                    val config = Paper.book("beacons").read("config", Beacons())
                    config?.map?.clear()
                    config?.extId2intIdMap?.clear()
                    for (beacon in beaconList) {
                        // Example: uuid "ab-cd", major 1, minor 2 gives the key "AB-CD/1/2". A
                        // null field appears as "null" in the key.
                        val extId = "${beacon?.uuid?.uppercase()}/${beacon?.majorVersion}/${beacon?.minorVersion}"
                        config!!.extId2intIdMap[extId] = beacon?.id
                        config.map[beacon?.id] = beacon
                    }
                    // The config is written even for an empty list, which clears the stored
                    // beacons. It is posted on the bus only when at least one beacon arrived.
                    Paper.book("beacons").write("config", config!!)

                    if (beaconList.size > 0)
                        appContext.eventBus.post(config)
                }

                override fun onFailure(call: Call<Array<Beacon?>?>, t: Throwable) {
                }
            })
    }

}
