/*
 * Hosts the app's main screen: it reads the project spec and device info from the launching
 * intent, themes the toolbar and a side drawer from optional color strings, and swaps component
 * fragments into the content frame as drawer items are chosen. Navigation items are built once in
 * setupNavigationDrawer, and adjustMenuVisibility rebuilds the drawer from them whenever admin
 * mode or activation changes, with each item's position serving as both drawer identifier and list
 * index. Most work is driven by the application's event bus, so the activity registers before
 * building the drawer and unregisters on destroy. Badge counts live in a shared map filled on
 * resume and by the unread count request, then pushed into drawer items.
 */
package de.lorvenix.gba.navigation

import android.Manifest
import android.annotation.SuppressLint
import android.app.Fragment
import android.app.FragmentManager
import android.app.PendingIntent
import android.app.ProgressDialog
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Point
import android.graphics.drawable.BitmapDrawable
import android.location.Location
import android.os.Bundle
import android.os.Looper
import android.util.Log
import android.view.Display
import android.view.Gravity
import android.view.View
import android.webkit.GeolocationPermissions
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

import com.bumptech.glide.Glide
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.location.LocationAvailability
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.tasks.OnSuccessListener
import com.google.zxing.integration.android.IntentIntegrator
import com.mikepenz.materialdrawer.Drawer
import com.mikepenz.materialdrawer.DrawerBuilder
import com.mikepenz.materialdrawer.holder.BadgeStyle
import com.mikepenz.materialdrawer.holder.ImageHolder
import com.mikepenz.materialdrawer.holder.StringHolder
import com.mikepenz.materialdrawer.model.PrimaryDrawerItem
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem
import com.theartofdev.edmodo.cropper.CropImage

import de.tellavio.ActivateAdminModeEvent
import de.tellavio.UpdateBatchIconsEvent
import de.tellavio.UpdateChatUnreadCountEvent
import de.lorvenix.R
import de.lorvenix.de.tellavio.api.chat.Tellavio
import de.lorvenix.gba.GbaApplication
import de.lorvenix.gba.IGbaFragment
import de.lorvenix.gba.WebViewJavascriptInterface
import de.tellavio.webview.TellavioWebViewBridge
import de.lorvenix.gba.activities.ListDetailActivity
import de.lorvenix.gba.component.AppSwitcherFragment
import de.lorvenix.gba.component.GbaMainActivity
import de.lorvenix.gba.component.PushNotificationFragment
import de.lorvenix.gba.component.SplashScreen
import de.lorvenix.gba.component.WebViewContainer
import de.lorvenix.gba.component.loaders.ComponentActivator
import de.lorvenix.gba.event.CameraAccessGrantedEvent
import de.lorvenix.gba.event.ExtStorageAccessGrantedEvent
import de.lorvenix.gba.event.LoadComponentEvent
import de.lorvenix.gba.event.LoadModuleIconsEvent
import de.lorvenix.gba.event.LocationUpdateEvent
import de.lorvenix.gba.event.NavigationItemSelectedEvent
import de.lorvenix.gba.event.RequestLocationEvent
import de.lorvenix.gba.event.ResumeEvent
import de.lorvenix.gba.event.SelectComponentEvent
import de.lorvenix.gba.event.StopLocationTrackingEvent
import de.lorvenix.gba.event.UpdateModuleIconsEvent
import de.lorvenix.gba.event.WifiStateAccessGrantedEvent
import de.lorvenix.gba.push.PushCommand
import de.lorvenix.gba.utils.CameraHelper
import de.lorvenix.gba.utils.OpenListDetailEvent
import de.lorvenix.gba.utils.ShowIntermediateProgressEvent
import de.lorvenix.gba.utils.SpecialUrlHandler
import de.lorvenix.gba.utils.StringUtils
import de.lorvenix.portal.dto.Barcodes
import de.lorvenix.portal.dto.Beacon
import de.lorvenix.portal.dto.DeviceInfo
import de.lorvenix.portal.dto.ProjectSpecification
import de.lorvenix.portal.dto.PushNotification
import de.lorvenix.portal.dto.S3ObjectListing
import de.lorvenix.portal.dto.component.ComponentReference
import de.lorvenix.portal.dto.component.ComponentType
import de.lorvenix.portal.dto.component.ListComponent

import io.paperdb.Paper

import java.net.URL

import okhttp3.Credentials

import org.apache.commons.io.IOUtils

import pub.devrel.easypermissions.AfterPermissionGranted
import pub.devrel.easypermissions.EasyPermissions

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Besides its own screen, the activity is the back stack listener for the framework fragment
 * manager, so onBackStackChanged keeps the title in step with the top fragment.
 */
class MainActivity4 : AppCompatActivity(), FragmentManager.OnBackStackChangedListener, GbaMainActivity {


    companion object {
        /**
         * Badge counts keyed by component ref (or name when a component has no ref), plus an
         * optional "totalCount" entry; being in the companion object, the map is shared by every
         * instance and survives the activity being recreated.
         */
        var badges: MutableMap<String, Int> = linkedMapOf()

        /**
         * Origin of a pending web view geolocation request; it must be set whenever
         * activeLocationPermissionsCallback is set, because onLocationPermissionGranted reads it
         * without a check and an unset lateinit throws.
         */
        lateinit var activeLocationOrigin: String
        @JvmField var activeLocationPermissionsCallback: GeolocationPermissions.Callback? = null
    }

    lateinit var mySpec: ProjectSpecification
    lateinit var deviceInfo: DeviceInfo
    lateinit var appContext: GbaApplication
    var activeFragment: IGbaFragment? = null
    var cameraHelper: CameraHelper? = null

    /**
     * The component ref carried on each drawer item is what the badge handlers compare against the
     * keys of badges.
     */
    data class GbaPrimaryDrawerItem(val componentRef: String) : PrimaryDrawerItem()

    lateinit var drawer: Drawer
    val googleApiClient: GoogleApiClient? = null
    var intermediateProgress: ProgressDialog? = null
    val pendingLocationTrackingIntent: PendingIntent? = null
    /**
     * Component name stored by onActivityResult and turned into a SelectComponentEvent in
     * onResume; SelectComponentEvent handling resets it to null so it fires once.
     */
    var selectComponentIdOnResume: String? = null
    /**
     * Menu colors default to white and are overridden in onCreate only when the matching optional
     * color string is not blank.
     */
    var itemIconColor: Int = Color.WHITE
    var itemTextColor: Int = Color.WHITE
    var aos_selectedItemColor: Int = Color.WHITE
    var aos_selectedItemBackgroundColor: Int = Color.WHITE

    /**
     * Filled in setupNavigationDrawer with component name to ref, falling back to the name itself
     * when the ref is null.
     */
    var componentRefMappings: MutableMap<String, String> = HashMap()
    /**
     * Each item's position equals its index in this list, because positions are handed out in the
     * same order items are added; navigate and the icon update rely on that.
     */
    var navigationItems: MutableList<NavigationItem> = ArrayList()

    /**
     * Receives the periodic updates requested in the RequestLocationEvent handler; the same
     * instance is passed to removeLocationUpdates, which is why it is kept as a field.
     */
    var myLocationCallback: LocationCallback = object : LocationCallback() {
        override fun onLocationResult(locationResult: LocationResult) {
            // Results without a last location are dropped so listeners only ever get a non-null
            // Location.
            if (locationResult.lastLocation == null) {
                return
            }

            appContext.eventBus.post(LocationUpdateEvent(locationResult.lastLocation))
        }

        override fun onLocationAvailability(availability: LocationAvailability) {
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val b = intent.extras

        // Both extras are required: a missing bundle fails on the !! and a missing key fails on
        // the cast.
        mySpec = b!!["projectSpec"] as ProjectSpecification
        deviceInfo = b!!["deviceConfig"] as DeviceInfo

        appContext = applicationContext as GbaApplication
        val sysColor = mySpec.appColor
        // The base app color built from the spec's RGB parts is the fallback for toolbar, menu
        // background and drawer header whenever a more specific color string is blank.
        val appColor = Color.rgb(sysColor.r, sysColor.g, sysColor.b)
        appContext.setAppColor(appColor)

        val wm = getWindowManager()
        val display: Display = wm.getDefaultDisplay()
        val size = Point()
        display.getSize(size)
        appContext.setScreenWidth(size.x)
        appContext.setScreenHeight(size.y)

        setContentView(R.layout.main_layout4)
        val toolbar = findViewById(R.id.toolbar) as Toolbar
        setSupportActionBar(toolbar)

        if (StringUtils.isNotBlank(mySpec.appColor.aos_headerBgColor)) {
            // Color.parseColor throws IllegalArgumentException on a string it cannot parse, so a
            // malformed non-blank color stops onCreate here and in the similar checks below.
            val c = Color.parseColor(mySpec.appColor.aos_headerBgColor)
            toolbar.setBackgroundColor(c)
        } else {
            toolbar.setBackgroundColor(appColor)
        }


        // perform current project color here
        appContext.setAppColorDTO(mySpec.appColor)
        appContext.globalProgress = findViewById(R.id.progress_spinner)

        // The menu background uses aos_menuBgColor when set, otherwise the app color; it also
        // becomes the default for the selected item background below.
        val menuBgColor = if (!StringUtils.isNotBlank(mySpec.appColor.aos_menuBgColor)) appColor else Color.parseColor(mySpec.appColor.aos_menuBgColor)

        if (StringUtils.isNotBlank(mySpec.appColor.aos_menuTextColor)) {
            itemTextColor = Color.parseColor(mySpec.appColor.aos_menuTextColor)
        }

        if (StringUtils.isNotBlank(mySpec.appColor.aos_menuIconColor)) {
            itemIconColor = Color.parseColor(mySpec.appColor.aos_menuIconColor)
        }

        // Selected item background falls back to the menu background, e.g. with only
        // aos_menuBgColor set, selected and unselected items share that background.
        aos_selectedItemBackgroundColor = menuBgColor
        if (StringUtils.isNotBlank(mySpec.appColor.aos_selectedItemBackgroundColor)) {
            aos_selectedItemBackgroundColor = Color.parseColor(mySpec.appColor.aos_selectedItemBackgroundColor)
        }

        // Set after itemTextColor has taken its override, so an unset selected item color matches
        // the final menu text color rather than the white default.
        aos_selectedItemColor = itemTextColor
        if (StringUtils.isNotBlank(mySpec.appColor.aos_selectedItemColor)) {
            aos_selectedItemColor = Color.parseColor(mySpec.appColor.aos_selectedItemColor)
        }

        // The drawer must exist before setupNavigationDrawer runs, because adjustMenuVisibility
        // clears and refills it.
        drawer = DrawerBuilder()
                .withActivity(this)
                .withToolbar(toolbar)
                .withActionBarDrawerToggle(true)
                .withActionBarDrawerToggleAnimated(true)
                .withCloseOnClick(true)
                .withSelectedItem(0)
                .withTranslucentStatusBar(false)
                .withDisplayBelowStatusBar(false)
                .withSliderBackgroundColor(menuBgColor)
                .withHeader(R.layout.appheader)
                .withCloseOnClick(true)
                .withOnDrawerItemClickListener(object : Drawer.OnDrawerItemClickListener {
                    // Drawer identifiers are item positions, so the identifier is also the index
                    // navigate expects in navigationItems.
                    override fun onItemClick(view: View?, position: Int, drawerItem: IDrawerItem<*>): Boolean {
                        navigate(drawerItem.identifier.toInt())
                        return true
                    }
                })
                .build()


        if (StringUtils.isNotBlank(mySpec.appColor.aos_headerTextColor)) {
            val headerTextColor = Color.parseColor(mySpec.appColor.aos_headerTextColor)
            toolbar.setTitleTextColor(headerTextColor)
            // The hamburger arrow takes the header text color too, so it stays readable against a
            // custom toolbar background.
            drawer.actionBarDrawerToggle!!.drawerArrowDrawable.setColor(headerTextColor)
        } else {
            toolbar.setTitleTextColor(Color.WHITE)
        }


        val headerIcon: ImageView = drawer.header!!.findViewById(R.id.navigationHeaderIcon)
        // The header icon is resolved by resource name at runtime; the app switch branch below may
        // replace it with a remote icon.
        Glide.with(this).load(getResources().getIdentifier("appicon", "drawable", getApplicationContext().getPackageName())).into(headerIcon)

        // Preview apps show the app name from the application object, other builds use the
        // manifest label.
        if (appContext.isPreviewApp()) {
            val t = drawer.header!!.findViewById(R.id.appname) as TextView
            t.setText(appContext.appName)
        } else {
            val name = getString(appContext.getApplicationInfo().labelRes)
            val t = drawer.header!!.findViewById(R.id.appname) as TextView
            t.setText(name)
        }

        // Hiding the name only changes visibility; the text and color set before and after still
        // apply if it is shown again.
        if (!appContext.isShowAppName()) {
            val t = drawer.header!!.findViewById(R.id.appname) as TextView
            t.setVisibility(View.GONE)
        }

        // Registration comes before setupNavigationDrawer because that method posts events
        // (beacon, icon and selection events) that this activity itself handles; without it they
        // would be missed on first start.
        if (!appContext.getEventBus().isRegistered(this)) {
            appContext.getEventBus().register(this)
        }

        setupNavigationDrawer()

        if (StringUtils.isNotBlank(mySpec.appColor.aos_menuHeaderTextColor)) {
            val t = drawer.header!!.findViewById(R.id.appname) as TextView
            t.setTextColor(Color.parseColor(mySpec.appColor.aos_menuHeaderTextColor))
        }

        if (StringUtils.isNotBlank(mySpec.appColor.aos_menuHeaderBgColor)) {
            drawer.header!!.setBackgroundColor(Color.parseColor(mySpec.appColor.aos_menuHeaderBgColor))
        } else {
            drawer.header!!.setBackgroundColor(appColor)
        }


        // With app switching enabled the header icon and name are overwritten, after the label
        // logic above, with the values of the switched-to app.
        if (appContext.isAppSwitchEnabled()) {
            Glide.with(this).load(appContext.appIconUrl).into(headerIcon)
            val t = drawer.header!!.findViewById(R.id.appname) as TextView
            t.setText(appContext.appName)
        }


        getSupportActionBar()?.setDisplayHomeAsUpEnabled(false)
        getSupportActionBar()?.setHomeButtonEnabled(true)
        // From here on every fragment transaction that changes the back stack calls
        // onBackStackChanged.
        getFragmentManager().addOnBackStackChangedListener(this)


        // Beacon monitoring needs Bluetooth and coarse location; when permission is missing the
        // request uses code 10001, which matches the @AfterPermissionGranted(10001) method so
        // monitoring starts once the user agrees.
        if (appContext.needsBeaconSupport()) {
            if (verifyBluetooth()) {
                if (EasyPermissions.hasPermissions(this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    startBeaconMonitoring()
                } else {
                    EasyPermissions.requestPermissions(this, "Um iBeacons in der Nähe orten zu können, wird Standort Zugriff benötigt", 10001, Manifest.permission.ACCESS_COARSE_LOCATION)
                }
            }
        }



        // Icon downloads are triggered by the bus; the resulting UpdateModuleIconsEvent updates
        // icons of the drawer items built above.
        appContext.getEventBus().post(LoadModuleIconsEvent())

        cameraHelper = CameraHelper(this)

    }

    @SuppressLint("MissingSuperCall")
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        return EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this)
    }

    @AfterPermissionGranted(10001)
    fun coarseLocationGranted() {
        startBeaconMonitoring()
    }

    @AfterPermissionGranted(TellavioWebViewBridge.EXT_STORAGE_PERMISSION)
    fun onExtStoragePermissionGranted() {
        appContext.getEventBus().post(ExtStorageAccessGrantedEvent())
    }

    @AfterPermissionGranted(TellavioWebViewBridge.CAMERA_PERMISSION)
    fun onCameraPermissionGranted() {
        appContext.getEventBus().post(CameraAccessGrantedEvent())
    }

    @AfterPermissionGranted(TellavioWebViewBridge.LOCATION_PERMISSION)
    fun onLocationPermissionGranted() {
        // A pending web view geolocation request is answered directly.
        if (activeLocationPermissionsCallback != null) {
            // Grants the web page's geolocation request for the stored origin without asking the
            // system to remember the decision (retain is false).
            activeLocationPermissionsCallback?.invoke(MainActivity4.activeLocationOrigin, true, false)
        } else {
            // Without a pending web view request, the grant is turned into a location request on
            // the bus.
            appContext.getEventBus().post(RequestLocationEvent())
        }
    }

    @AfterPermissionGranted(9901)
    fun onWifiStateAccessGranted() {
        appContext.getEventBus().post(WifiStateAccessGrantedEvent())
    }


    /**
     * Builds navigationItems from the spec, appends the admin-only items, fills the drawer and
     * opens the initial screen; it runs once from onCreate.
     */
    fun setupNavigationDrawer() {
        for (ref in deviceInfo.components) {
            if (ref.ref != null) {
                componentRefMappings.put(ref.name, ref.ref)
            } else {
                componentRefMappings.put(ref.name, ref.name)
            }
        }

        // i only advances for items that are kept, so skipped Workbook components and items
        // without a fragment class leave no gaps in positions.
        var i = 0
        var selectedDrawerIndex: Int? = null
        // A launch intent may name a component to open first; it is matched by component name, not
        // by drawer row.
        var selectedComponentId: String? = getIntent().getStringExtra("selectedComponentId")

        for (ref in mySpec.components) {
            if (ref.type == ComponentType.Workbook) {
                continue
            }

            val item = createNavigationItemFromComponentRef(ref, i)
            if (item.fragmentClazz == null) {
                continue
            }

            navigationItems.add(item)
            if (selectedComponentId != null && selectedComponentId == ref.name) {
                selectedDrawerIndex = i
            }
            i++
        }

        // The app switcher exists only in preview apps and, like the push item, is an admin item
        // that adjustMenuVisibility hides outside admin mode.
        if (appContext.isPreviewApp) {
            val item = NavigationItem("switcher",
                    "App-Schalter",
                    this.resources.getDrawable(R.drawable.windows), "default", "windows.png", "App-Schalter", i)
            item.fragmentClazz = AppSwitcherFragment::class.java
            item.adminItem = true
            navigationItems.add(item)
            i++
        }

        // The push item is always appended last and takes the current value of i, which is its
        // index in navigationItems.
        val item = NavigationItem("pushNotify",
                "Push Nachricht",
                this.resources.getDrawable(R.drawable.chat), "material", "chat_bubble_outline.png", "Push Nachricht", i)
        item.fragmentClazz = PushNotificationFragment::class.java
        item.adminItem = true
        navigationItems.add(item)

        // Example: intent asks for the component at index 3 of five items, so selectedPos is 3 and
        // pos becomes 3; with no request and no visible item, pos stays -1 and navigate returns
        // without showing anything.
        var pos = adjustMenuVisibility()
        val selectedPos = selectedDrawerIndex ?: pos
        if (selectedPos < navigationItems.size) {
            pos = selectedPos
        }


        // When the launch names a known beacon, the beacon is posted for activation instead and no
        // initial screen is opened here.
        if (getIntent().hasExtra("beaconId")) {
            val beaconId = getIntent().getStringExtra("beaconId")
            val beacon = appContext.findBeaconById(beaconId)
            if (beacon != null) {
                appContext.getEventBus().post(beacon)
                return
            }
        }

        navigate(pos)
    }

    /**
     * Rebuilds the drawer from navigationItems and returns the position of the first visible item,
     * or -1 when none is visible; callers use that as the default screen.
     */
    fun adjustMenuVisibility(): Int {

        drawer.removeAllItems()

        val visibleItems = navigationItems.filter {

            // Admin items are shown only in admin mode; ordinary items need a component ref on the
            // device.
            if (it.adminItem && appContext.isAdminMode()) {
                return@filter true
            } else if (it.adminItem) {
                return@filter false
            }
            // Items whose name has no component ref on the device are hidden.
            var componentRef = deviceInfo.getComponentRefByName(it.name) ?: return@filter false
            if (componentRef.state == ComponentReference.ComponentState.PUBLIC) {
                return@filter true
            }
            // Draft components are visible only on admin devices; public ones are visible to
            // everyone, any other state stays hidden.
            if ((deviceInfo.adminDevice) && componentRef.state == ComponentReference.ComponentState.DRAFT) {
                return@filter true
            }
            return@filter false
        }

        visibleItems.forEach {


            // Each drawer item is a GbaPrimaryDrawerItem, which the badge handlers rely on when
            // they cast drawer items.
            drawer.addItem(
                    GbaPrimaryDrawerItem(it.getRef())
                            .withIdentifier(it.position.toLong())
                            .withName(it.title).withIconTintingEnabled(true)
                            .withTextColor(itemTextColor)
                            .withIconColor(itemIconColor)
                            .withSelectedColor(aos_selectedItemBackgroundColor)
                            .withSelectedTextColor(aos_selectedItemColor)
                            .withSelectedIconColor(aos_selectedItemColor)
                            .withBadgeStyle(BadgeStyle().withTextColor(Color.WHITE).withColorRes(R.color.md_red_700))
            )
        }

        // Rebuilt items lose their downloaded icons, so an icon refresh is requested right away.
        appContext.getEventBus().post(UpdateModuleIconsEvent())
        // This returns the position of the first visible item and is used as the default
        // selection, or -1 if no item passes the filter.
        return visibleItems.firstOrNull()?.position ?: -1
    }

    /**
     * Applies badges to drawer items: items with an entry get its count, the rest have their badge
     * removed.
     */
    fun onEventMainThread(evt: UpdateBatchIconsEvent) {
        if (badges.isEmpty()) {
            return
        }

        val totalCount = badges.get("totalCount")
        // A "totalCount" of exactly zero skips the update, leaving current badges as they are; a
        // missing totalCount does not.
        if (totalCount != null && totalCount == 0) {
            return
        }

        drawer.drawerItems.forEach { it ->
            val item = it as GbaPrimaryDrawerItem
            if (badges.containsKey(item.componentRef)) {
                val itemCount = badges.get(item.componentRef)
                drawer.updateBadge(it.identifier, StringHolder(itemCount!!.toString()));
            } else {
                item.withBadge(null as StringHolder?);
                drawer.updateItem(it);
            }
        }
    }

    /**
     * Selecting an item counts as reading it: its badge is cleared and its key removed from the
     * shared map so later badge updates do not restore it.
     */
    fun onEventMainThread(evt: NavigationItemSelectedEvent) {
        if (badges.isEmpty()) {
            return
        }
        if (!badges.containsKey(evt.item.ref)) {
            return
        }

        drawer.drawerItems.forEach { it ->
            val item = it as GbaPrimaryDrawerItem
            if (item.componentRef == evt.item.ref) {
                item.withBadge(null as StringHolder?);
                drawer.updateItem(it);

                badges.remove(evt.item.ref)
            }
        }

    }

    /**
     * Shows the fragment for the item at index pos, reusing one already held by the fragment
     * manager under the item's tag or creating it with the component ref, name and title as
     * arguments; an out of range pos, such as -1, does nothing.
     */
    fun navigate(pos: Int) {
        val prevPos = drawer.currentSelection
        var item = navigationItems.getOrNull(pos) ?: return
        var f = getFragmentManager().findFragmentByTag(item.getRef())

        if (f == null) {

            val args = Bundle()
            args.putString("componentRef", item.ref)
            args.putString("componentName", item.name)
            args.putString("componentTitle", item.title)

            f = Fragment.instantiate(this, item.fragmentClazz.name, args)
        }

        // Each navigation is added to the back stack under the item's ref, which
        // onBackStackChanged uses to restore the title.
        getFragmentManager().beginTransaction().replace(R.id.content_frame, f, item.ref).addToBackStack(item.ref).commit()

        // The drawer selection read before this navigation is stored as "lastPos", together with
        // the name of the component now shown.
        Paper.book().write("lastPos", prevPos.toInt())
        Paper.book().write("lastComponent", item.name)
        // Listeners, including this activity's badge handler, learn which item was opened.
        appContext.getEventBus().post(NavigationItemSelectedEvent(item))

        window.navigationBarColor = Color.BLACK;

        drawer.closeDrawer()
    }

    /**
     * Back first closes an open drawer, then lets a web view fragment go back in its own history,
     * and only then pops the fragment back stack.
     */
    override fun onBackPressed() {
        if (drawer.isDrawerOpen) {
            drawer.closeDrawer()
            return
        }

        if (activeFragment is WebViewContainer) {
            val wvContainer = activeFragment as WebViewContainer

            if (wvContainer.handleBackPressed()) {
                return
            }
        }

        val fm = getFragmentManager()
        // popBackStack is queued, so the count read right after still includes the entry being
        // popped; with one entry left, back leaves through userExit.
        fm.popBackStack()

        if (fm.getBackStackEntryCount() == 1) {
            userExit()
        }
    }


    /**
     * Downloads menu icons missing from the local cache and stores the raw bytes per icon set,
     * then asks for the drawer icons to be refreshed.
     */
    fun onEventBackgroundThread(event: LoadModuleIconsEvent) {

        val genericServerIcon = this.getResources().getDrawable(R.drawable.info)

        for (ref in mySpec.components) {
            val lastIconSet = ref.iconSet
            // Components without an icon set use "default", and that choice is recorded per
            // component name.
            val iconSet: String = if (lastIconSet != null) lastIconSet else "default"

            Paper.book("iconSet").write(ref.name, iconSet)

            // Components with no icon, or whose icon is already cached in that set's book, are
            // skipped, so each icon is fetched at most once per icon set.
            if (ref.icon == null
                    || StringUtils.isBlank(ref.icon)
                    || Paper.book("iconset-" + iconSet).contains(ref.icon)) {
                continue
            }


            // Example: icon set "default" and icon "star.png" give CDN root +
            // "/assets/menuicons/default/android/star.png".
            var iconUrl =
                    appContext.getCDNRootUrl() + "/assets/menuicons/" +
                            iconSet + "/android/" + ref.icon

            try {
                Log.d("START", "Ref: " + ref.name + ": preloading icon " + iconUrl)
                val iconStream = URL(iconUrl).openStream()
                val iconData = iconStream.use { IOUtils.toByteArray(it) }


                Paper.book("iconset-" + iconSet).write(ref.icon, iconData)
            }
            catch (e : Exception) {
                // A failed download is logged and skipped without a rethrow. The remaining icons are
                // still tried and UpdateModuleIconsEvent is still posted.
                Log.e("START", "icon " + iconUrl + " not loaded", e)
            }
        }

        appContext.getEventBus().post(UpdateModuleIconsEvent())
    }

    /**
     * For each drawer item, the bundled drawable is set first and then replaced by a cached server
     * icon when one exists for the item's icon set and name.
     */
    fun onEventMainThread(evt: UpdateModuleIconsEvent) {

        drawer.drawerItems.forEach { it ->
            val navItem = navigationItems.get(it.identifier.toInt())

            if (navItem.icon != null) {
                drawer.updateIcon(it.identifier, ImageHolder(navItem.icon));
            }

            // check if the icon set is already cached
            val iconSetRoot = "iconset-" + (if (navItem.iconSet != null)  navItem.iconSet else "default");

            // Items with no icon name or no cached bytes keep the bundled icon set just above.
            val iconData = Paper.book(iconSetRoot).read<ByteArray>(navItem.iconName ?: return@forEach)
            if (iconData == null) {
                return@forEach
            }

            val serverIcon = BitmapFactory.decodeByteArray(iconData, 0, iconData.size);
            val serverDrawable = BitmapDrawable(getResources(), serverIcon);

            drawer.updateIcon(it.identifier, ImageHolder(serverDrawable));
        }
    }

    /**
     * Turns on admin mode for both the app and the device info before rebuilding, so admin items
     * and draft components pass the visibility filter, then opens the drawer on the first visible
     * item.
     */
    fun onEventMainThread(event: ActivateAdminModeEvent) {
        appContext.setAdminMode(true)
        deviceInfo.setAdminDevice(true)

        val pos = adjustMenuVisibility()

        drawer.openDrawer()
        navigate(pos)

    }

    /**
     * Opens the component whose name matches, after storing its navigation arguments under
     * "lastNavArgs" (or deleting old ones) so the opened screen does not see arguments from an
     * earlier selection.
     */
    fun onEventMainThread(event: SelectComponentEvent) {
        selectComponentIdOnResume = null

        // i tracks the index in navigationItems, which is what navigate expects.
        var i = 0

        navigationItems.forEach { ni ->
            if (event.componentId == ni.name) {

                if (event.args != null) {
                    Paper.book().write("lastNavArgs", event.args)
                } else {
                    Paper.book().delete("lastNavArgs")
                }

                navigate(i)
                return
            }
            i += 1
        }
    }

    /**
     * Asks for the list component to be loaded, passing the original request along in the event
     * arguments.
     */
    fun onEventMainThread(event: OpenListDetailEvent) {
        var preRequestEvent = LoadComponentEvent(ListComponent::class.java, event.listComponentId, false);
        preRequestEvent.args.add(event);

        appContext.getEventBus().post(preRequestEvent)
    }

    /**
     * A list component with a selected POI opens the detail screen for the first entry whose poiId
     * matches; request code 99 is used for the result.
     */
    fun onEventMainThread(listComponent: ListComponent) {
        if (listComponent.selectedPoiId == null) {
            return
        }

        listComponent.entries.forEach { entry ->
            if (listComponent.selectedPoiId == entry.poiId) {

                var listDetailIntent = Intent(this, ListDetailActivity::class.java);
                listDetailIntent.putExtra("listEntry", entry);
                startActivityForResult(listDetailIntent, 99);
                return

            }
        }
    }

    /**
     * Toggles a spinner dialog: the first event shows it, the next one dismisses it and clears the
     * field, so events must come in pairs.
     */
    fun onEventMainThread(event: ShowIntermediateProgressEvent?) {
        if (intermediateProgress == null) {

            intermediateProgress = ProgressDialog(this)
            intermediateProgress!!.setProgressStyle(ProgressDialog.STYLE_SPINNER)
            intermediateProgress!!.setMessage("Bitte einen Augenblick Geduld...")
            intermediateProgress!!.show()

        } else {

            intermediateProgress!!.dismiss()
            intermediateProgress = null;
        }

    }

    /**
     * The processed flag makes sure a response delivered more than once is only applied once.
     */
    fun onEventMainThread(event: ComponentActivator.ComponentActivatorResponse) {
        if (event.processed) {
            return;
        }

        var toastMessage: String

        if (event.success) {
            // On success the new device info replaces the current one before the drawer is
            // rebuilt, so newly activated components become visible.
            this.deviceInfo = event.deviceInfo;
            adjustMenuVisibility()
            event.processed = true;
            toastMessage = getString(R.string.activation_success);
        } else {
            toastMessage = getString(R.string.activation_error_qr)
        }

        // Errors are always shown; a success is shown unless the response is marked quiet.
        if (!event.quiet || !event.success) {
            appContext.showToast(this@MainActivity4, toastMessage, Gravity.CENTER)
        }

        if (event.success) {
            val activatedComponents = event.activatedComponents
            // The first activated component is opened through the same SelectComponentEvent path
            // used elsewhere.
            val selectedComponentId = activatedComponents.get(0)
            appContext.getEventBus().post(SelectComponentEvent(selectedComponentId))
        }
    }

    /**
     * A detected beacon is resolved by asking for a component activation keyed by the beacon id,
     * marked as beacon type.
     */
    fun onEventMainThread(beacon: Beacon) {
        val event = LoadComponentEvent(ComponentActivator.ComponentActivatorResponse::class.java, beacon.id)
        event.args.add(ComponentActivator.TYPE_BEACON)

        appContext.getEventBus().post(event)
    }

    /**
     * Needs fine location permission and otherwise does nothing; it always posts the last known
     * location when there is one and starts periodic updates only when the event asks for it.
     */
    fun onEventBackgroundThread(event: RequestLocationEvent) {

        if (!EasyPermissions.hasPermissions(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
            return
        }


        val fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)

        fusedLocationClient.lastLocation.addOnSuccessListener(object : OnSuccessListener<Location?> {
            override fun onSuccess(location: Location?) {

                if (location != null) {
                    appContext.getEventBus().post(LocationUpdateEvent(location!!))
                }
            }
        })

        if (!event.startListener) {
            return
        }

        // Updates are requested every 20000 ms (20 s) and delivered on the main looper to
        // myLocationCallback.
        val locationRequest = LocationRequest.create().setInterval(20000)
        fusedLocationClient.requestLocationUpdates(locationRequest, myLocationCallback, Looper.getMainLooper())
    }

    fun onEventBackgroundThread(cmd: PushCommand) {
        // The command name is compared ignoring case; the bonus booklet data for the given
        // component is deleted.
        if ("CLEAR-BONUSBOOKLET".equals(cmd.command, true)) {
            Paper.book("bonusbooklet").delete(cmd.componentId)
        }
    }

    /**
     * Stops the updates started by the RequestLocationEvent handler; it works because the same
     * callback instance is passed.
     */
    fun onEventBackgroundThread(event: StopLocationTrackingEvent?) {
        val fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)
        fusedLocationClient.removeLocationUpdates(myLocationCallback)
    }

    fun onEventBackgroundThread(event: UpdateChatUnreadCountEvent) {

        var connectToken = appContext.getConnectToken()
        var deviceId = appContext.getTellavioDeviceId()
        // The unread count request is authenticated with HTTP basic credentials made from the
        // connect token and device id.
        var authToken = Credentials.basic(connectToken, deviceId)

        val chatServerAPI = Tellavio.getChatServerAPI()
        var call = chatServerAPI.getUnreadCount(authToken, appContext.appId)

        // Failures are ignored, leaving existing badges unchanged.
        call.enqueue(object : Callback<Any> {
            override fun onFailure(call: Call<Any>, t: Throwable) {
            }

            override fun onResponse(call: Call<Any>, response: Response<Any>) {
                if (response.code() != 200) {
                    return
                }

                // The count is read from the "response" field of the JSON body.
                var responseData = (response.body() as Map<String, Object>?)?.get("response") as Int?
                var itemCount = responseData!!

                // only the first chat component gets the unread count
                for (ref in deviceInfo.components) {
                    if (ref.type != ComponentType.Chat) {
                        continue
                    }

                    // A positive count sets the badge for the first chat component, keyed by its
                    // ref or else its name; zero or less removes it.
                    if (itemCount > 0) {
                        badges.put(ref.ref ?: ref.name, itemCount)
                    } else {
                        badges.remove(ref.ref ?: ref.name)
                    }
                    break
                }

                // Badges are redrawn after every successful response, whether a count was set or
                // removed.
                appContext.getEventBus().post(UpdateBatchIconsEvent())
            }
        })
    }

    /**
     * Resets the app's activity-started flag for every result, then drops non-OK results and
     * routes the rest by scan action or request code.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        appContext.setActivityStarted(false);

        if (resultCode != RESULT_OK) {
            return;
        }

        // The scan action is checked before any request code, so a barcode result is always posted
        // as a scan result.
        val action = if (data == null || data.action == null) "" else data.action;

        if (action == "com.google.zxing.client.android.SCAN") {
            val scanningResult = IntentIntegrator.parseActivityResult(IntentIntegrator.REQUEST_CODE, resultCode, data)

            appContext.getEventBus().post(scanningResult);
            return;
        }

        // A picked image is passed on to the crop screen, whose result arrives later with
        // CROP_IMAGE_ACTIVITY_REQUEST_CODE and goes to SpecialUrlHandler.
        if (requestCode == CropImage.PICK_IMAGE_CHOOSER_REQUEST_CODE) {
            val imageUri = CropImage.getPickImageResultUri(this, data)
            CropImage.activity(imageUri)
                    .setRequestedSize(900, 900)
                    .setActivityTitle("Bild anpassen")
                    .setAllowRotation(true)
                    .start(this)
        } else if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            val result = CropImage.getActivityResult(data)
            SpecialUrlHandler.processCameraResult(appContext, result)
        } else if (requestCode == CameraHelper.REQUEST_CODE_CAMERA) {
            cameraHelper!!.processCameraResult(data)
        } else if (requestCode == WebViewJavascriptInterface.CAMERA_RESULT) {
            WebViewJavascriptInterface.instance.processCameraResult(data)
        } else if (requestCode == WebViewJavascriptInterface.FILE_CHOOSER_RESULT) {
            WebViewJavascriptInterface.instance.processFileChooserResult(data)
        } else if (requestCode == WebViewJavascriptInterface.FILE_ATTACHMENT_PICKER_RESULT) {
            WebViewJavascriptInterface.instance.processAttachmentPickerResult(data)
        } else if (requestCode == 6543) {
            SpecialUrlHandler.processSelectedImageResult(this, data)
        } else if (requestCode == 8112) {
            SpecialUrlHandler.processCameraResult(data)
        } else if (requestCode == CameraHelper.REQUEST_CODE_GALLERY) {
            cameraHelper!!.processGalleryResult(data)
        } else if (requestCode == 157) {
            appContext.getEventBus().post(ResumeEvent())
        } else if (requestCode == 1812) {
            appContext.getEventBus().post(ResumeEvent())
        } else if (data != null && data?.extras != null) {
            val componentId = data.getStringExtra("componentId")
            if (componentId == null) {
                return
            }

            selectComponentIdOnResume = componentId

        }

    }

    fun onEventMainThread(notification: PushNotification) {
        appContext.showToast(this@MainActivity4, notification.message, Gravity.TOP)
    }


    /**
     * Shows the action bar again and sets the title from the navigation item whose ref matches the
     * name of the top back stack entry.
     */
    override fun onBackStackChanged() {
        val actionBar = getSupportActionBar()
        actionBar!!.show()

        val fm = getFragmentManager()
        val backStackCount = fm.getBackStackEntryCount()
        if (backStackCount > 0) {
            val back = fm.getBackStackEntryAt(backStackCount - 1)!!
            val tag = back.getName()
            if (tag != null) {
                for (item in navigationItems) {
                    if (tag.equals(item.getRef())) {
                        setTitle(item.getTitle())
                        break
                    }
                }
            }
        }

        window.navigationBarColor = Color.BLACK

    }

    /**
     * Fragments post themselves when they become active; the activity keeps the reference for back
     * handling and applies the fragment's requested orientation.
     */
    fun onEvent(fragment: IGbaFragment) {
        activeFragment = fragment
        this.requestedOrientation = fragment.getRequestedOrientation()
    }

    /**
     * Each resume reloads badges, re-triggers data loads after a restart and opens any component
     * picked in a returning activity.
     */
    override fun onResume() {
        super.onResume()


        val tellavioAPI = Tellavio.getTellavioAPI()
        val callback = object : Callback<Any> {
            override fun onResponse(call: Call<Any>, response: Response<Any>) {

                // Badges are cleared as soon as any response arrives, so a failed request still
                // removes stale counts.
                badges.clear()

                if (!response.isSuccessful) {
                    return
                }

                val newMap = response.body() as MutableMap<String, Int>?
                if (newMap == null) {
                    return
                }

                badges.clear()
                badges.putAll(newMap)

                // Chat counts are requested only after the server badges are in place, since the
                // chat handler adds to this map and then redraws.
                appContext.getEventBus().post(UpdateChatUnreadCountEvent())
                appContext.getEventBus().post(UpdateBatchIconsEvent())

            }

            override fun onFailure(call: Call<Any>, t: Throwable) {
            }
        }

        tellavioAPI.getBadges(appContext.appId).enqueue(callback)


        // After userExit the flag is set, so the next resume reloads barcodes and storage listings
        // and marks every stored component dirty.
        if (appContext.isRestart) {
            appContext.isRestart = false
            appContext.getEventBus().post(ResumeEvent())
            appContext.getEventBus().post(LoadComponentEvent(Barcodes::class.java, "barcodes", true))
            appContext.getEventBus().post(LoadComponentEvent(S3ObjectListing::class.java, "s3Listing", true))

            var deviceInfo = Paper.book().read<DeviceInfo>("deviceInfo")
            deviceInfo?.components?.forEach {
                Paper.book("dirtyFlags").write(it.ref, true)
            }
        }

        if (selectComponentIdOnResume != null) {
            appContext.getEventBus().post(SelectComponentEvent(selectComponentIdOnResume))
        }


        return
    }

    /**
     * Marks the app for a restart before finishing, so a later onResume performs the reload above.
     */
    private fun userExit() {
        appContext.isRestart = true
        finish()
    }

    /**
     * Resets the stored menu position, starts the splash screen in a new task and ends the
     * process.
     */
    override fun resetMenuIndexAndKillYourself() {
        Paper.book().write("lastPos", 0)
        val intent = Intent(this, SplashScreen::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(intent)
        finish()
        System.exit(0)
    }

    /**
     * Unregistering stops bus events from reaching the destroyed activity; a broadcast then
     * announces the destruction.
     */
    override fun onDestroy() {
        super.onDestroy()
        appContext.getEventBus().unregister(this)
        sendBroadcast(Intent("de.tellavio.broadcast.destroy"))
    }


}
