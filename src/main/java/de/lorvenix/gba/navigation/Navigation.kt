/*
 * Extension functions on MainActivity4 that build navigation entries from server component
 * references, refresh stored beacon definitions and check Bluetooth before beacon use.
 * createNavigationItemFromComponentRef picks a fragment class for each component type, sometimes
 * by loading it reflectively by name. startBeaconMonitoring fetches beacons asynchronously through
 * Retrofit, rewrites the "beacons" Paper book and announces a non-empty result on
 * appContext.eventBus. verifyBluetooth shows a German alert dialog whenever beacons cannot be
 * used.
 */
package de.lorvenix.gba.navigation

import android.app.AlertDialog
import android.util.Log

import de.tellavio.component.member.UserProfileFragment
import de.lorvenix.R
import de.lorvenix.de.tellavio.api.chat.Tellavio
import de.lorvenix.gba.component.ImageNavigationFragment
import de.lorvenix.gba.component.ListFragment
import de.lorvenix.gba.component.PushHistoryFragment
import de.lorvenix.gba.component.RecommendationFragment
import de.lorvenix.gba.component.ResourceManagementFragment
import de.lorvenix.gba.component.TextFragment
import de.lorvenix.gba.component.bonusbooklet.BonusBookletFragment2
import de.lorvenix.gba.component.bonuscampaign.BonusCampaignFragment2
import de.lorvenix.gba.component.chat.ChatFragment
import de.lorvenix.gba.component.chat.InteractiveListFragment
import de.lorvenix.gba.component.coupons.CouponFragment
import de.lorvenix.gba.component.fileshare.FileShareFragment
import de.lorvenix.gba.component.gallery.GalleryFragment2
import de.lorvenix.gba.component.HelpFragment
import de.lorvenix.gba.component.itemtracker.GoogleMapsBasedItemTrackerFragment
import de.lorvenix.gba.component.map.MapFragment2
import de.lorvenix.gba.component.ressourceupload.MultiRessourceUploaderFragment
import de.lorvenix.gba.component.sportausweis.DSAMainFragment
import de.lorvenix.gba.component.twoshot.TwoShotImageFragment
import de.lorvenix.gba.component.wifi.WifiConnectFragment
import de.lorvenix.gba.component.wikitude.WikitudeARViewerPlaceHolder
import de.lorvenix.portal.dto.Beacon
import de.lorvenix.portal.dto.Beacons
import de.lorvenix.portal.dto.component.ComponentReference
import de.lorvenix.portal.dto.component.ComponentType

import io.paperdb.Paper

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * The result carries an R.drawable.info icon beside ref.iconSet and ref.icon, and ref.getState().
 * Its title is ref.getTitle(), or ref.name when that is null. A type with no branch below gets no
 * fragment class assigned here.
 */
fun MainActivity4.createNavigationItemFromComponentRef(ref: ComponentReference, pos: Int): NavigationItem {

    var eicon = resources.getDrawable(R.drawable.info)
    // componentRefMappings is looked up by ref.name, so an unmapped name passes null as the first
    // argument.
    var ni = NavigationItem(componentRefMappings[ref.name], ref.name, eicon, ref.iconSet, ref.icon, if (ref.getTitle() != null) ref.getTitle() else ref.name, pos)
    ni.state = ref.getState()

    // Identity comparison is enough because enum constants are singletons, and the == used for
    // BonusCampaign behaves the same. The first matching branch wins.
    if (ref.getType() === ComponentType.TextImage) {
        ni.fragmentClazz = TextFragment::class.java
    } else if (ref.getType() === ComponentType.List) {
        ni.fragmentClazz = ListFragment::class.java
    } else if (ref.getType() === ComponentType.Gallery) {
        ni.fragmentClazz = GalleryFragment2::class.java
    } else if (ref.getType() === ComponentType.Map) {
        ni.fragmentClazz = MapFragment2::class.java
    } else if (ref.getType() === ComponentType.Recommendation) {
        ni.fragmentClazz = RecommendationFragment::class.java
    } else if (ref.type === ComponentType.Coupons) {
        ni.fragmentClazz = CouponFragment::class.java
    } else if (ref.type === ComponentType.Help) {
        ni.fragmentClazz = HelpFragment::class.java
    } else if (ref.type === ComponentType.Booklet) {
        ni.fragmentClazz = BonusBookletFragment2::class.java
    } else if (ref.type === ComponentType.ResourceUpload) {
        ni.fragmentClazz = MultiRessourceUploaderFragment::class.java
    } else if (ref.type === ComponentType.PushHistory) {
        ni.fragmentClazz = PushHistoryFragment::class.java
    } else if (ref.type == ComponentType.BonusCampaign) {
        ni.fragmentClazz = BonusCampaignFragment2::class.java
    } else if (ref.type === ComponentType.ImageNavigation) {
        ni.fragmentClazz = ImageNavigationFragment::class.java
    } else if (ref.type === ComponentType.InteractiveList) {
        ni.fragmentClazz = InteractiveListFragment::class.java
    } else if (ref.type === ComponentType.Chat) {
        ni.fragmentClazz = ChatFragment::class.java
    } else if (ref.type === ComponentType.ItemTracker) {
        ni.fragmentClazz = GoogleMapsBasedItemTrackerFragment::class.java
    } else if (ref.type === ComponentType.TwoShotImageProvider) {
        ni.fragmentClazz = TwoShotImageFragment::class.java
    } else if (ref.type === ComponentType.DSAWS_IDCard) {
        ni.fragmentClazz = DSAMainFragment::class.java
    } else if (ref.type === ComponentType.Profile) {
        ni.fragmentClazz = UserProfileFragment::class.java
    } else if (ref.type === ComponentType.ResourceManagement) {
        ni.fragmentClazz = ResourceManagementFragment::class.java
    } else if (ref.type === ComponentType.FileShare) {
        ni.fragmentClazz = FileShareFragment::class.java
    } else if (ref.type === ComponentType.BlueCode) {
        // If the class is absent, the item keeps no fragment class and is left out of the menu.
        try {
            // Loading by name lets builds without this class compile and run.
            ni.fragmentClazz = Class.forName("de.lorvenix.gba.component.bluecode.BlueCodeFragment")
        } catch (e: ClassNotFoundException) {
            Log.e("MainActivity", "BlueCode component not part of this build")
        }
    }

    else if (ref.type === ComponentType.Wikitude_AR) {
        // fall back to a placeholder when the AR module is not part of the build
        try {
            ni.fragmentClazz = Class.forName("de.lorvenix.gba.component.wikitude.WikitudeARViewerFragment")
        } catch (e: ClassNotFoundException) {
            ni.fragmentClazz = WikitudeARViewerPlaceHolder::class.java
        }
    }


     else if (ref.type === ComponentType.WIFIConnect) {
        ni.fragmentClazz = WifiConnectFragment::class.java
    }
    else if (ref.type === ComponentType.Custom) {

        // The class name is the app package plus ref.name, so package "com.example" and name
        // "Poll" resolve "com.example.Poll". If no such class exists, the error is logged and no
        // fragment class is assigned.
        val fqfn = appContext.packageName + "." + ref.name

        try {
            ni.fragmentClazz = Class.forName(fqfn)
        } catch (e: ClassNotFoundException) {
            Log.e("MainActivity", "could not instanciate custom component '" + ref.name + "'")
        }


    }
    return ni
}


fun MainActivity4.startBeaconMonitoring() {


    // The request is enqueued, so this returns at once and the stored config changes only when
    // onResponse runs later.
    var call = Tellavio.getTellavioAPI().loadBeacons(appContext.appId)

    call.enqueue(object : Callback<Array<Beacon>> {
        override fun onResponse(call: Call<Array<Beacon>>, response: Response<Array<Beacon>>) {

            var beaconArray = response.body()
            var beaconList = beaconArray?.asList()

            // The stored config is read, or an empty Beacons if none exists. Both maps are then
            // cleared, so beacons the server no longer returns are dropped.
            var beacons = Paper.book("beacons").read<Beacons>("config", Beacons())

            beacons.map.clear()
            beacons.extId2intIdMap.clear()

            // A null body exits here, after the in-memory maps were cleared but before anything is
            // written, so the stored config stays as it was.
            for (beac in beaconList ?: return) {

                // key: UUID/major/minor
                beacons.extId2intIdMap.put(beac?.uuid?.toUpperCase() + "/" + beac?.majorVersion + "/" + beac?.minorVersion, beac?.id)
                // extId2intIdMap resolves a detected beacon to its internal id, for example uuid
                // "ab12", major 3, minor 7 gives "AB12/3/7". A null uuid is concatenated as
                // "null". map then resolves that id to the full Beacon.
                beacons.map.put(beac?.id, beac)
            }

            // The config is written even for an empty list, so an empty server answer clears the
            // stored beacons.
            Paper.book("beacons").write("config", beacons);

            // Subscribers are notified only when at least one beacon arrived. beaconList cannot be
            // null here because of the early return above.
            if (beaconList?.size!! > 0) {
                appContext.eventBus.post(beacons)
            }
        }

        // Failures are ignored, so the previously stored config stays in use.
        override fun onFailure(call: Call<Array<Beacon>>, t: Throwable) {

        }
    })
}

/**
 * Returns true only when checkAvailability reports Bluetooth as usable. Otherwise it shows a
 * dialog on this activity and returns false, so it must run where the activity can show dialogs.
 */
fun MainActivity4.verifyBluetooth(): Boolean {

    try {
        // checkAvailability throwing a RuntimeException is treated as a device without Bluetooth
        // LE and gets its own dialog in the catch block.
        if (!appContext.beaconManager.checkAvailability()) {
            var builder = AlertDialog.Builder(this)
            builder.setTitle("Bluetooth ist nicht eingeschaltet")
            builder.setIcon(de.lorvenix.R.drawable.outline_bluetooth_black_48)
            builder.setMessage("Bitte aktivieren Sie Bluetooth in den Einstellungen und Starten Sie die App neu, wenn Sie die iBeacon Funktionalität nutzen möchten.")
            builder.setPositiveButton(android.R.string.ok, null)
            builder.show()
            return false

        } else {
            return true
        }
    } catch (e: RuntimeException) {
        var builder = AlertDialog.Builder(this)
        builder.setTitle("Bluetooth LE nich verfügbar")
        builder.setMessage("Dieses Gerät unterstützt keine Bluetooth LE Funktionen")
        builder.setPositiveButton(android.R.string.ok, null)
        builder.show()
        return false
    }
}
