/*
 * Handles the events the main activity receives from the app's event bus and turns them into menu
 * updates, navigation, dialogs, storage writes and follow-up events. Handlers that do network or
 * storage work post a second event for the view work, so the follow-up handler can change the
 * views: icon preloading posts UpdateModuleIconsEvent, badge queries post UpdateBatchIconsEvent or
 * RefreshJWTTokenRequest, and a beacon leads to a component load, then an activation response,
 * then SelectComponentEvent. Menu icons are shared through Paper books, and badge counts through
 * the companion map. The menu handlers assume that child i of navMenuContainer shows entry i of
 * itemsToShow.
 */
package de.lorvenix.gba.navigation

import android.Manifest
import android.app.ProgressDialog
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.PorterDuff
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.provider.ContactsContract
import android.util.Log
import android.view.Gravity
import android.view.View
import android.webkit.CookieManager
import android.webkit.GeolocationPermissions
import android.widget.ImageView
import android.widget.TextView

import com.afollestad.materialdialogs.MaterialDialog
import com.apollographql.apollo3.api.Error
import com.google.android.gms.location.LocationAvailability
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.play.core.review.ReviewManagerFactory

import de.tellavio.ActivateAdminModeEvent
import de.tellavio.RefreshJWTTokenRequest
import de.tellavio.UpdateBadgeCountRequest
import de.tellavio.UpdateBatchIconsEvent
import de.tellavio.api.TellavioGraphQLAPI
import de.tellavio.api.graphql.GetBadgesQuery
import de.tellavio.webview.CookiesConfigurer
import de.tellavio.webview.WebViewJavascriptInterface
import de.lorvenix.R
import de.lorvenix.de.tellavio.api.chat.Tellavio
import de.lorvenix.gba.IGbaFragment
import de.lorvenix.gba.activities.ListDetailActivity
import de.lorvenix.gba.component.loaders.ComponentActivator
import de.lorvenix.gba.component.loaders.ComponentActivator.ComponentActivatorResponse
import de.lorvenix.gba.event.LoadComponentEvent
import de.lorvenix.gba.event.LoadModuleIconsEvent
import de.lorvenix.gba.event.LocationUpdateEvent
import de.lorvenix.gba.event.LoginConfirmation
import de.lorvenix.gba.event.LoginConfirmationRequest
import de.lorvenix.gba.event.NavigationItemSelectedEvent
import de.lorvenix.gba.event.PickContactEvent
import de.lorvenix.gba.event.ProposeReviewEvent
import de.lorvenix.gba.event.RequestLocationEvent
import de.lorvenix.gba.event.SelectComponentEvent
import de.lorvenix.gba.event.StopLocationTrackingEvent
import de.lorvenix.gba.event.UpdateModuleIconsEvent
import de.lorvenix.gba.push.PushCommand
import de.lorvenix.gba.utils.OpenListDetailEvent
import de.lorvenix.gba.utils.ShowIntermediateProgressEvent
import de.lorvenix.gba.utils.StringUtils
import de.lorvenix.portal.dto.Beacon
import de.lorvenix.portal.dto.DeviceJWTToken
import de.lorvenix.portal.dto.PushNotification
import de.lorvenix.portal.dto.component.ListComponent

import io.paperdb.Paper

import java.io.IOException
import java.net.URL
import java.util.LinkedHashMap

import pub.devrel.easypermissions.AfterPermissionGranted
import pub.devrel.easypermissions.EasyPermissions

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import org.apache.commons.io.IOUtils

/**
 * Adds event handlers on top of the navigation logic, and uses its menu views, navigation items
 * and navigate method.
 */
open class MainActivityEventHandlers : MainActivityNavigationLogic() {
    /**
     * Null while no progress dialog is showing; ShowIntermediateProgressEvent uses this to decide
     * whether to show or dismiss.
     */
    var intermediateProgress: ProgressDialog? = null
    /**
     * Cleared whenever a SelectComponentEvent is handled, so a pending selection does not override
     * one that was made explicitly.
     */
    var selectComponentIdOnResume: String? = null
    /**
     * Preloads menu icon bytes into Paper so the menu can show them later without network access;
     * runs off the main thread because it opens URLs.
     */
    fun onEventBackgroundThread(event: LoadModuleIconsEvent) {
        val defaultIcon = resources.getDrawable(R.drawable.info)
        val components = mySpec.components
        var iconSet = "default"
        for (ref in components) {
            iconSet = if (ref.iconSet != null) ref.iconSet else "default"
            // Records which icon set each component uses, keyed by component name, so later
            // readers can find the matching "iconset-<set>" book.
            Paper.book("iconSet").write(ref.name, iconSet)
            if (ref.icon != null && !StringUtils.isBlank(ref.icon)) {
                // Icons already cached in this set are not downloaded again, so each icon is
                // fetched at most once per set.
                if (Paper.book("iconset-$iconSet").contains(ref.icon)) { // Bilddaten schon vorhanden
                    continue
                }
                // For example, iconSet "default" and icon "home.png" give cdnRootUrl +
                // "/assets/menuicons/default/android/home.png".
                val url = appContext.cdnRootUrl + "/assets/menuicons/" + iconSet + "/android/" + ref.icon
                try {
                    Log.d("START", "Ref: " + ref.name + ": preloading icon " + url)
                    val input = URL(url).openStream()
                    val data = input.use { IOUtils.toByteArray(it) }
                    Paper.book("iconset-$iconSet").write(ref.icon, data)
                } catch (ex: Exception) {
                    Log.e("START", "icon " + url + " not loaded", ex)
                }
            }
        }
        // Posted after all downloads have been attempted, so the main-thread handler applies
        // whatever icons are cached by then.
        appContext.eventBus.post(UpdateModuleIconsEvent())
    }

    /**
     * Copies cached icon bytes into the menu rows, walking itemsToShow and the menu children in
     * the same order.
     */
    fun onEventMainThread(evt: UpdateModuleIconsEvent) {
        var count = 0
        for (item in itemsToShow) {
            val v = navMenuContainer.getChildAt(count)
            val icon = v.findViewById<ImageView>(R.id.menu_icon)
            if (item.iconName != null) {
                val iconData = Paper.book("iconset-" + (if (item.iconSet != null) item.iconSet else "default")).read<ByteArray>(item.iconName)
                // If nothing is cached for this icon, the row keeps the image it already shows.
                if (iconData != null) {
                    val bitmap = BitmapFactory.decodeByteArray(iconData, 0, iconData.size)
                    val iconDrawable = BitmapDrawable(resources, bitmap)
                    if (icon != null) icon.setImageDrawable(iconDrawable)
                }
            }
            count++
        }
    }

    /**
     * Time in epoch milliseconds when the last badge query was started; 0 means none has started
     * yet.
     */
    var lastBadgeCountUpdate: Long = 0
    fun onEventBackgroundThread(evt: UpdateBadgeCountRequest) {
        // Throttle: with the last update at 10,000 ms, a request at 13,000 (3,000 apart) is
        // dropped and one at 15,000 (5,000 apart) runs. The timestamp is set before the query, so
        // a failed query still blocks retries for 5 seconds.
        if (System.currentTimeMillis() - lastBadgeCountUpdate >= 5000) { // 5 sec
            lastBadgeCountUpdate = System.currentTimeMillis()
            val token = appContext.jwtToken.token
            // Without a JWT there is no query and no token refresh; the timestamp has still been
            // moved forward.
            if (token != null) {
                TellavioGraphQLAPI(appContext).executeQuery(token, GetBadgesQuery(),
                        object : TellavioGraphQLAPI.QueryApolloResponseListener<GetBadgesQuery.Data> {
                            override fun onSuccess(data: GetBadgesQuery.Data) {
                                // The map is cleared before it is refilled, so components missing
                                // from the response lose their badge entry; if a component appears
                                // twice, its last entry wins.
                                badges.clear()
                                val badgeEntries = data.getBadges
                                if (badgeEntries != null) {
                                    for (badgeEntry in badgeEntries) {
                                        val component = badgeEntry!!.component
                                        val badge = badgeEntry.badge!!
                                        badges[component] = badge
                                    }
                                }
                                appContext.eventBus.post(UpdateBatchIconsEvent())
                            }

                            override fun onFailure(error: List<Error>) {
                                // A failed query asks for a new JWT; the next badge request after
                                // the 5-second window uses the refreshed token.
                                appContext.eventBus.post(RefreshJWTTokenRequest())
                                Log.d("graphql", "error")
                            }
                        })
            }
        }
    }

    /**
     * Fetches a new device JWT using the stored secret, then stores it in the app context and in
     * the WebView cookies.
     */
    fun onEventBackgroundThread(evt: RefreshJWTTokenRequest) {
        val secret = appContext.secret
        Tellavio.getTellavioAPI().getToken(secret).enqueue(object : Callback<DeviceJWTToken?> {
            override fun onResponse(call: Call<DeviceJWTToken?>, response: Response<DeviceJWTToken?>) {
                val token = response.body()
                // The response body is stored as it comes, including null, and token?.token passes
                // a null token on to the cookie update.
                appContext.setJWTToken(token)
                CookiesConfigurer.updateJWT(appContext, CookieManager.getInstance(), token?.token)
                // Flushing writes the updated cookies to persistent storage straight away.
                CookieManager.getInstance().flush()
            }

            // A failed refresh is ignored; the previous token stays in place.
            override fun onFailure(call: Call<DeviceJWTToken?>, t: Throwable) {}
        })
    }

    fun onEventMainThread(notification: PushNotification) {
        appContext.showToast(this, notification.message, Gravity.TOP)
    }

    /**
     * Records the fragment as active, both here and in the app context, and applies the screen
     * orientation the fragment requests.
     */
    fun onEvent(fragment: IGbaFragment) {
        activeFragment = fragment
        appContext.setActiveFragment(activeFragment)
        requestedOrientation = fragment.requestedOrientation
    }

    /**
     * Navigates to the component whose name matches event.componentId, and saves the event and its
     * args in Paper.
     */
    fun onEventMainThread(event: SelectComponentEvent) {
        selectComponentIdOnResume = null
        // Saved before the search, so it is written even when no navigation item matches and
        // nothing navigates.
        Paper.book().write("lastEvent", event)
        var idx = 0
        for (item in navigationItems) {
            if (event.componentId == item.name) {
                if (event.args != null) {
                    // Arguments are stored only for a match; a match without args deletes stale
                    // ones so an earlier navigation's args are not reused.
                    Paper.book().write("lastNavArgs", event.args)
                } else {
                    Paper.book().delete("lastNavArgs")
                }
                navigate(idx)
                return
            }
            idx++
        }
    }

    /**
     * One shared callback instance; StopLocationTrackingEvent can only remove the updates because
     * it passes this same object.
     */
    var myLocationCallback: LocationCallback = object : LocationCallback() {
        override fun onLocationResult(locationResult: LocationResult) {
            if (locationResult.lastLocation == null) {
                return
            }
            appContext.eventBus.post(LocationUpdateEvent(locationResult.lastLocation))
        }

        override fun onLocationAvailability(locationAvailability: LocationAvailability) {}
    }

    /**
     * Stops the periodic updates that RequestLocationEvent registered with myLocationCallback.
     */
    fun onEventBackgroundThread(event: StopLocationTrackingEvent?) {
        val fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(this)
        fusedLocationProviderClient.removeLocationUpdates(myLocationCallback)
    }

    fun onEventBackgroundThread(cmd: PushCommand) {
        // The command is compared case-insensitively; it clears the stored bonus booklet entry for
        // cmd.componentId.
        if ("CLEAR-BONUSBOOKLET".equals(cmd.command, ignoreCase = true)) {
            Paper.book("bonusbooklet").delete(cmd.componentId)
        }
    }

    /**
     * Either fine or coarse permission is enough. Without both, nothing happens and no permission
     * is requested.
     */
    fun onEventBackgroundThread(event: RequestLocationEvent) {
        val fineLocation = EasyPermissions.hasPermissions(this, Manifest.permission.ACCESS_FINE_LOCATION)
        val coarseLocation = EasyPermissions.hasPermissions(this, Manifest.permission.ACCESS_COARSE_LOCATION)
        if (fineLocation || coarseLocation) {
            val fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(this)
            val lastLocation = fusedLocationProviderClient.lastLocation
            // Sends the last known location once, as soon as it is available, before any periodic
            // updates.
            lastLocation.addOnSuccessListener { location ->
                // Got last known location. In some rare situations this can be null.
                if (location != null) {
                    appContext.eventBus.post(LocationUpdateEvent(location))
                }
            }
            if (event.startListener) {
                // Both intervals are 1000 * 20 = 20,000 ms, so updates arrive about every 20
                // seconds on the main looper.
                val locationRequest = LocationRequest.create()
                        .setInterval(1000 * 20)
                        .setFastestInterval(1000 * 20)
                fusedLocationProviderClient.requestLocationUpdates(locationRequest, myLocationCallback, Looper.getMainLooper())
            }
        }
    }

    /**
     * Turns a detected beacon into a component load request for an activation response, with the
     * beacon id and the beacon type in args.
     */
    fun onEventMainThread(beacon: Beacon) {
        val activated: LoadComponentEvent<ComponentActivatorResponse> = LoadComponentEvent(ComponentActivatorResponse::class.java, beacon.id)
        activated.args.add(ComponentActivator.TYPE_BEACON)
        appContext.eventBus.post(activated)
    }

    /**
     * Shows the result of a component activation and, on success, updates the device info and the
     * visible menu, then selects the first activated component.
     */
    fun onEventMainThread(event: ComponentActivatorResponse) {
        // Only a success sets processed, so a successful response reposted later is ignored, while
        // a failed one shows its error again.
        if (!event.processed) {
            var message: String
            if (event.success) {
                deviceInfo = event.deviceInfo
                adjustMenuVisibility()
                message = getString(R.string.activation_success)
                event.processed = true
            } else {
                message = getString(R.string.activation_error_qr)
            }

            // Quiet activations show only errors
            if (!event.quiet || !event.success) {
                appContext.showToast(this, message, Gravity.CENTER)
            }
            if (event.success) {
                val start = event.activatedComponents[0]
                appContext.eventBus.post(SelectComponentEvent(start))
            }
        }
    }

    /**
     * Resets every menu row to the default colors, then highlights the row whose tag equals the
     * selected item's ref and hides that row's badge.
     */
    fun onEventMainThread(evt: NavigationItemSelectedEvent) {
        var pos = 0
        for (ni in itemsToShow) {
            val v = navMenuContainer.getChildAt(pos)
            val icon = v.findViewById<ImageView>(R.id.menu_icon)
            val title = v.findViewById<TextView>(R.id.menu_title)
            v.setBackgroundColor(sliderBackgroundColor)
            title.setTextColor(itemTextColor)
            icon.setColorFilter(itemIconColor, PorterDuff.Mode.SRC_IN)
            val tag = v.tag
            if (evt.item.ref == tag) {
                v.setBackgroundColor(aos_selectedItemBackgroundColor)
                title.setTextColor(aos_selectedItemColor)
                icon.setColorFilter(aos_selectedItemColor, PorterDuff.Mode.SRC_IN)
                val menuBadge = v.findViewById<TextView>(R.id.menu_badge)
                menuBadge.visibility = View.GONE
            }
            pos++
        }
    }

    /**
     * Shows badge counts on the rows whose tag is a key in badges. Rows whose tag is not a key
     * keep their current badge state, since this handler never hides a badge.
     */
    fun onEventMainThread(evt: UpdateBatchIconsEvent) {
        if (!badges.isEmpty()) {
            // The "totalCount" entry is only logged here; it matches a row only if a row's tag has
            // the same value.
            val totalCount = badges["totalCount"]
            Log.d("badgecount", totalCount.toString() + " - " + lastBadgeCountUpdate)
            var pos = 0
            for (ni in itemsToShow) {
                val v = navMenuContainer.getChildAt(pos)
                val tag = v.tag
                if (badges.containsKey(tag)) {
                    val menuBadge = v.findViewById<TextView>(R.id.menu_badge)
                    val count = badges[tag]!!
                    menuBadge.text = count.toString()
                    menuBadge.visibility = View.VISIBLE
                }
                pos++
            }
        }
    }

    /**
     * Turns on admin mode, rebuilds the menu, opens the drawer and navigates to the index that
     * adjustMenuVisibility returns.
     */
    fun onEventMainThread(event: ActivateAdminModeEvent) {
        appContext.isAdminMode = true
        deviceInfo.adminDevice = true
        val index = adjustMenuVisibility()
        drawerLayout.openDrawer(Gravity.START)
        navigate(index)
    }

    /**
     * Toggles the spinner: the first event shows it, the next dismisses it and resets the field,
     * so events must come in show and hide pairs.
     */
    fun onEventMainThread(event: ShowIntermediateProgressEvent?) {
        if (intermediateProgress == null) {
            intermediateProgress = ProgressDialog(this)
            intermediateProgress!!.setProgressStyle(ProgressDialog.STYLE_SPINNER)
            intermediateProgress!!.setMessage("Bitte einen Augenblick Geduld...")
            intermediateProgress!!.show()
        } else {
            intermediateProgress!!.dismiss()
            intermediateProgress = null
        }
    }

    /**
     * Opens the detail screen, with request code 99, for the first entry whose poiId equals
     * selectedPoiId; with no selection or no match, nothing opens.
     */
    fun onEventMainThread(listComponent: ListComponent) {
        if (listComponent.selectedPoiId != null) {
            for (listEntry in listComponent.entries) {
                if (listComponent.selectedPoiId == listEntry.poiId) {
                    val intent = Intent(this, ListDetailActivity::class.java)
                    intent.putExtra("listEntry", listEntry)
                    startActivityForResult(intent, 99)
                    return
                }
            }
        }
    }

    /**
     * Asks for the list component to be loaded again and puts the original event in args.
     */
    fun onEventMainThread(event: OpenListDetailEvent) {
        val reloadCurrentList: LoadComponentEvent<ListComponent> = LoadComponentEvent(ListComponent::class.java, event.listComponentId, false)
        reloadCurrentList.args.add(event)
        appContext.eventBus.post(reloadCurrentList)
    }

    /**
     * The response body is read fully and then discarded: opening the URL is the confirmation. An
     * IOException is passed on to the caller.
     */
    @Throws(IOException::class)
    fun onEventBackgroundThread(event: LoginConfirmation) {
        val input = URL(event.url).openStream()
        input.use { IOUtils.toByteArray(it) }
    }

    /**
     * Deletes the stored confirmation URL and message before it shows the dialog, so they are not
     * presented again from storage.
     */
    fun onEventMainThread(evt: LoginConfirmationRequest) {
        Paper.book("pushNotificationInput").delete("loginConfirmationUrl")
        Paper.book("pushNotificationInput").delete("loginConfirmationMsg")
        val dialog = MaterialDialog(this)
        dialog.cornerRadius(16f)
        dialog.title(text = "Login Anfrage")
        dialog.message(text = evt.message)
        dialog.positiveButton(text = "Erlauben") {
            // Posts the confirmation instead of opening the URL here, so the network request runs
            // in the background handler.
            appContext.eventBus.post(LoginConfirmation(evt.url))
            dialog.dismiss()
        }
        dialog.negativeButton(text = "Ablehnen", click = DismissDialogAction(dialog))
        dialog.show()
    }

    /**
     * Counts the proposals in Paper, starting from 0, and asks for an in-app review only at counts
     * 10, 50, 100 and 200; a stored 9 becomes 10 and triggers the flow, while 11 does not.
     */
    fun onEventMainThread(evt: ProposeReviewEvent) {
        var startCount = Paper.book("review").read("startcount", 0)!!
        startCount++
        Paper.book("review").write("startcount", startCount)
        if (startCount == 10 || startCount == 50 || startCount == 100 || startCount == 200) {
            val manager = ReviewManagerFactory.create(this)
            val request = manager.requestReviewFlow()
            request.addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    val reviewInfo = task.result
                    val flow = manager.launchReviewFlow(this, reviewInfo)
                } else {
                    // There was some problem, continue regardless of the result.
                    Log.e("Review", task.exception.toString())
                }
            }
        }
    }

    fun onEventMainThread(evt: PickContactEvent) {
        pickContactRequest()
    }

    /**
     * EasyPermissions calls this method again after permission for request code 9666 is granted,
     * the same code that requestPermissions uses below.
     */
    @AfterPermissionGranted(9666)
    fun pickContactRequest() {
        // With READ_CONTACTS granted, opens the system contact picker, and the result comes back
        // under PICK_CONTACT_RESULT; otherwise it asks for the permission first.
        if (EasyPermissions.hasPermissions(this, "android.permission.READ_CONTACTS")) {
            val intent = Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI)
            startActivityForResult(intent, WebViewJavascriptInterface.PICK_CONTACT_RESULT)
        } else {
            EasyPermissions.requestPermissions(this, "Um die Kontaktdaten zu senden",
                    9666, "android.permission.READ_CONTACTS")
        }
    }

    companion object {
        /**
         * Badge counts by component name, plus "totalCount". The map lives at class level, so
         * every instance shares it, and each successful badge query replaces its contents.
         */
        var badges: MutableMap<String, Int> = LinkedHashMap()
        /**
         * Kept at class level, so it is shared by all instances; it is not read or written in this
         * class.
         */
        @JvmField var activeLocationPermissionsCallback: GeolocationPermissions.Callback? = null
        lateinit var activeLocationOrigin: String
    }
}
