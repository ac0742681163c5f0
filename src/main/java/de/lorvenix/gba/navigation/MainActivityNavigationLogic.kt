/*
 * Builds the side navigation drawer from the components in deviceInfo and mySpec, and switches the
 * main content between their fragments. setupNavigationDrawer must run after deviceInfo, mySpec,
 * appContext, navMenuContainer and drawerLayout are assigned. It caches component types and refs,
 * turns each spec component into a NavigationItem whose fragment class is chosen by component
 * type, and lets adjustMenuVisibility draw the rows that may be shown. It then opens one item
 * through navigate. navigate replaces the fragment, records the choice in Paper, posts a
 * NavigationItemSelectedEvent and reports the screen to analytics. Back-stack entries are named by
 * item ref, which onBackStackChanged uses to restore the title.
 */
package de.lorvenix.gba.navigation

import android.app.Fragment
import android.app.FragmentManager
import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.drawerlayout.widget.DrawerLayout

import com.google.android.material.navigation.NavigationView

import de.tellavio.component.member.UserProfileFragment
import de.lorvenix.R
import de.lorvenix.gba.IGbaFragment
import de.lorvenix.gba.component.ImageNavigationFragment
import de.lorvenix.gba.component.ListFragment
import de.lorvenix.gba.component.PushHistoryFragment
import de.lorvenix.gba.component.RecommendationFragment
import de.lorvenix.gba.component.TextFragment
import de.lorvenix.gba.component.WebViewContainer
import de.lorvenix.gba.component.application.ApplicationFrameFragment
import de.lorvenix.gba.component.bonusbooklet.BonusBookletFragment2
import de.lorvenix.gba.component.bonuscampaign.BonusCampaignFragment2
import de.lorvenix.gba.component.chat.ChatFragment
import de.lorvenix.gba.component.chat.InteractiveListFragment
import de.lorvenix.gba.component.coupons.CouponFragment
import de.lorvenix.gba.component.fileshare.FileShareFragment
import de.lorvenix.gba.component.gallery.GalleryFragment2
import de.lorvenix.gba.component.itemtracker.GoogleMapsBasedItemTrackerFragment
import de.lorvenix.gba.component.map.MapFragment2
import de.lorvenix.gba.component.ressourceupload.MultiRessourceUploaderFragment
import de.lorvenix.gba.component.settings.SinglePageHelpFragment
import de.lorvenix.gba.component.sportausweis.DSAMainFragment
import de.lorvenix.gba.component.wifi.WifiConnectFragment
import de.lorvenix.gba.component.wikitude.WikitudeARViewerPlaceHolder
import de.lorvenix.gba.event.NavigationItemSelectedEvent
import de.lorvenix.gba.event.UpdateModuleIconsEvent
import de.lorvenix.portal.dto.component.ComponentReference
import de.lorvenix.portal.dto.component.ComponentType

import io.paperdb.Paper

import org.matomo.sdk.extra.TrackHelper

open class MainActivityNavigationLogic : MainActivityBase(), FragmentManager.OnBackStackChangedListener {

  /**
   * Maps a component name to the ref used as back-stack name and row tag; names without a ref map
   * to themselves.
   */
  var componentRefMappings: MutableMap<String, String> = HashMap()
  /**
   * Items that got a fragment class, in spec order; each item's position equals its index here,
   * which navigate relies on.
   */
  var navigationItems: MutableList<NavigationItem> = ArrayList()
  /**
   * Subset of navigationItems drawn in the drawer, rebuilt on every call to adjustMenuVisibility.
   */
  var itemsToShow: MutableList<NavigationItem> = ArrayList()
  var itemIconColor: Int = Color.WHITE
  var itemTextColor: Int = Color.WHITE

  var aos_selectedItemColor: Int = Color.WHITE
  var aos_selectedItemBackgroundColor: Int = Color.WHITE

  var sliderBackgroundColor = Color.BLUE
  lateinit var toggle: ActionBarDrawerToggle

  /**
   * Checked by onBackPressed so a WebViewContainer can consume back presses.
   */
  var activeFragment: IGbaFragment? = null

  lateinit var navMenuContainer: LinearLayout
  lateinit var navigationView: NavigationView
  lateinit var drawerLayout: DrawerLayout

  fun setupNavigationDrawer() {

    // Clears the stored type mapping so components no longer in deviceInfo leave no stale entries.
    Paper.book("componentType").destroy()

    for (ref in deviceInfo.components) {
      Paper.book("componentType").write(ref.name, ref.type.name)
      if (ref.ref != null) {
        componentRefMappings[ref.name] = ref.ref
        Paper.book("refs").write(ref.name, ref.ref)
      } else
        componentRefMappings[ref.name] = ref.name
    }

    // Optional component name from the launching intent that should open first.
    val componentNameToSelect = intent.getStringExtra("selectedComponentId")
    var idx = 0
    var selectedComponentIdx: Int? = null
    for (ref in mySpec.components) {
      // Workbook components never get a drawer entry.
      if (ref.type == ComponentType.Workbook)
        continue
      val item = createNavigationItemFromComponentRef(ref, idx)


      if (item.fragmentClazz == null)
      // no fragment for this component type
        continue


      navigationItems.add(item)
      if (componentNameToSelect != null && componentNameToSelect == ref.name) {
        selectedComponentIdx = idx
      }
      // Only incremented for kept items, so positions stay contiguous; e.g. if the second of three
      // components has no fragment class, the third gets position 1.
      idx = idx + 1
    }
    // firstVisibleItem is -1 when no row is shown, in which case navigate finds no item and does
    // nothing.
    val firstVisibleItem = adjustMenuVisibility()
    var initialNavigationItem = firstVisibleItem

    // The intent's component wins even if adjustMenuVisibility hid it.
    if (selectedComponentIdx != null)
      initialNavigationItem = selectedComponentIdx
    if (initialNavigationItem >= navigationItems.size)
      initialNavigationItem = firstVisibleItem

    // A known beacon from the intent is posted on the event bus instead of opening any item;
    // unknown ids fall through to normal navigation.
    if (intent.hasExtra("beaconId")) {
      val id = intent.getStringExtra("beaconId")
      val b = appContext.findBeaconById(id)
      if (b != null) {
        appContext.eventBus.post(b)
        return
      }
    }
    navigate(initialNavigationItem)
  }

  /**
   * Builds a NavigationItem with display data and a fragment class chosen by component type; types
   * not matched below leave fragmentClazz untouched, and setupNavigationDrawer drops items whose
   * class is null.
   */
  fun createNavigationItemFromComponentRef(
    ref: ComponentReference,
    pos: Int
  ): NavigationItem {
    val icon = resources.getDrawable(R.drawable.info) // default icon
    // The ref comes from the deviceInfo mapping, falling back to the spec's own ref; the title
    // falls back to the component name.
    val item = NavigationItem(
      componentRefMappings[ref.name] ?: ref.ref,
      ref.name, icon, ref.iconSet, ref.icon, ref.title ?: ref.name,
      pos
    )
    item.state = ref.state
    item.typeMetaData = ref.typeMetaData
    if (ref.type == ComponentType.TextImage) {
      item.fragmentClazz = TextFragment::class.java
    } else if (ref.type == ComponentType.List) {
      item.fragmentClazz = ListFragment::class.java
    } else if (ref.type == ComponentType.Gallery) {
      item.fragmentClazz = GalleryFragment2::class.java
    } else if (ref.type == ComponentType.Map) {
      item.fragmentClazz = MapFragment2::class.java
    } else if (ref.type == ComponentType.Recommendation) {
      item.fragmentClazz = RecommendationFragment::class.java
    } else if (ref.type == ComponentType.Coupons) {
      item.fragmentClazz = CouponFragment::class.java
    } else if (ref.type == ComponentType.Help) {
      item.fragmentClazz = SinglePageHelpFragment::class.java
    } else if (ref.type == ComponentType.Booklet) {
      item.fragmentClazz = BonusBookletFragment2::class.java
    } else if (ref.type == ComponentType.ResourceUpload) {
      item.fragmentClazz = MultiRessourceUploaderFragment::class.java
    } else if (ref.type == ComponentType.PushHistory) {
      item.fragmentClazz = PushHistoryFragment::class.java
    } else if (ref.type == ComponentType.BonusCampaign) {
      item.fragmentClazz = BonusCampaignFragment2::class.java
    } else if (ref.type == ComponentType.ImageNavigation) {
      item.fragmentClazz = ImageNavigationFragment::class.java
    } else if (ref.type == ComponentType.InteractiveList) {
      item.fragmentClazz = InteractiveListFragment::class.java
    } else if (ref.type == ComponentType.Chat) {
      item.fragmentClazz = ChatFragment::class.java
    } else if (ref.type == ComponentType.ItemTracker) {
      item.fragmentClazz = GoogleMapsBasedItemTrackerFragment::class.java
    } else if (ref.type == ComponentType.DSAWS_IDCard) {
      item.fragmentClazz = DSAMainFragment::class.java
    } else if (ref.type == ComponentType.Profile) {
      item.fragmentClazz = UserProfileFragment::class.java
    } else if (ref.type == ComponentType.Application) {
      item.fragmentClazz = ApplicationFrameFragment::class.java
    } else if (ref.type == ComponentType.FileShare) {
      item.fragmentClazz = FileShareFragment::class.java
    } else if (ref.type == ComponentType.BlueCode) {
      // Loaded by name so the code needs no compile-time reference to this class; if it is
      // missing, fragmentClazz is left unassigned.
      try {
        item.fragmentClazz =
          Class.forName("de.lorvenix.gba.component.bluecode.BlueCodeFragment")
      } catch (e: ClassNotFoundException) {
        Log.e("MainActivity", "BlueCode component not part of this build")
      }
    } else if (ref.type == ComponentType.Wikitude_AR) {
      // Unlike BlueCode, a missing viewer class falls back to a placeholder, so the item stays in
      // the menu.
      try {
        item.fragmentClazz =
          Class.forName("de.lorvenix.gba.component.wikitude.WikitudeARViewerFragment")
      } catch (e: ClassNotFoundException) {
        item.fragmentClazz =
          WikitudeARViewerPlaceHolder::class.java
      }
    } else if (ref.type == ComponentType.WIFIConnect) {
      item.fragmentClazz = WifiConnectFragment::class.java
    } else if (ref.type == ComponentType.Custom) {

      val appPackageName = appContext.packageName
      // Custom components resolve to the app package plus the component name, e.g. package a.b and
      // name Foo give class a.b.Foo.
      val clazzName = "$appPackageName.${ref.name}"
      try {
        item.fragmentClazz = Class.forName(clazzName)
      } catch (e: ClassNotFoundException) {
        Log.e("MainActivity", "could not instanciate custom component '${ref.name}'")
      }
    }
    return item
  }

  /**
   * Redraws the drawer rows from navigationItems and returns the position of the first shown item,
   * or -1 if none is shown.
   */
  fun adjustMenuVisibility(): Int {
    navMenuContainer.removeAllViews()
    itemsToShow.clear()
    for (item in navigationItems) {
      // admin-only items are shown in admin mode only
      if (item.adminItem && appContext.isAdminMode()) {
        itemsToShow.add(item)
        continue
      }

      // Regular items are shown when their deviceInfo component is PUBLIC, or DRAFT on an admin
      // device; items with no matching component or another state are hidden.
      if (!item.adminItem) {
        val componentRef = deviceInfo.getComponentRefByName(item.name)
        if (componentRef != null) {
          // is component deployed already?
          if (componentRef.state === ComponentReference.ComponentState.PUBLIC) {
            itemsToShow.add(item)
            continue
          }

          // or is it deployed but has the component in DRAFT state
          if (deviceInfo
              .isAdminDevice && componentRef.state === ComponentReference.ComponentState.DRAFT
          ) {
            itemsToShow.add(item)
            continue
          }
        }
      }
    }

    for (item in itemsToShow) {

      val navmenu =
        LayoutInflater
          .from(this).inflate(R.layout.navigation_drawer_item, navMenuContainer, false)

      // Tag and id tie the row back to its item; the click handler navigates by position, not by
      // row index.
      navmenu.tag = item.ref
      navmenu.id =
        item.position
      navmenu.setBackgroundColor(sliderBackgroundColor)
      val icon = navmenu.findViewById<ImageView>(R.id.menu_icon)
      val title = navmenu.findViewById<TextView>(R.id.menu_title)
      // Every row starts with the info drawable.
      icon.setImageResource(
        resources.getIdentifier("info", "drawable", getPackageName())
      )
      icon.setColorFilter(itemIconColor, PorterDuff.Mode.SRC_IN)
      title.text = item.title
      title.setTextColor(itemTextColor)

      navmenu.setOnClickListener {
        navigate(item.position)
      }
      navMenuContainer.addView(navmenu)
    }
    // Posted once, after all rows are in the container.
    appContext.eventBus.post(UpdateModuleIconsEvent())
    return itemsToShow.firstOrNull()?.position ?: -1
  }

  /**
   * perform fragment transaction
   */
  fun navigate(pos: Int) {
    // Out-of-range positions, including -1 from an empty menu, return without any change.
    val item = navigationItems.getOrNull(pos) ?: return
    // A fragment already registered under the ref tag is used as is; otherwise a new one is built
    // from the item's class with the component arguments.
    var fragment = fragmentManager.findFragmentByTag(item.ref)
    if (fragment == null) {
      val args = Bundle().apply {
        putString("componentRef", item.ref)
        putString("componentName", item.name)
        putString("componentTitle", item.title)
        putString("componentTypeMetaData", item.typeMetaData)
      }

      fragment = Fragment.instantiate(this, item.fragmentClazz.getName(), args)
    }

    // update the main content by replacing fragments
    fragmentManager
      .beginTransaction()
      .replace(R.id.content_frame, fragment)
      .addToBackStack(item.ref)
      .commit()

    // remember last selection
    Paper.book().write("lastPos", pos)
    // Together with lastPos this records the selection; resetMenuIndexAndKillYourself sets lastPos
    // back to 0.
    Paper.book().write("lastComponent", item.name)
    appContext.eventBus.post(NavigationItemSelectedEvent(item))

    // Reapplied here and in onBackStackChanged after each content change.
    window.setNavigationBarColor(Color.BLACK)

    drawerLayout.closeDrawers()

    val tracker = appContext.tracker
    // An interval of 0 makes the tracker send events as soon as they are queued.
    tracker.setDispatchInterval(0L)
    tracker.setOfflineCacheAge(-1L)
    tracker.setUserId(appContext.tellavioDeviceId)

    // Screens are tracked only when analyticsPageId is above 1 outside the preview app; e.g. item
    // name news is reported as /module/news.
    if (appContext.analyticsPageId > 1 && !appContext.isPreviewApp) {
      TrackHelper.track().screen("/module/" + item.getName()).title("module/" + item.getTitle()).with(tracker)
    }

  }

  @Deprecated("change")
  override fun onBackStackChanged() {
    val actionbar = supportActionBar
    actionbar!!.show()
    val count = fragmentManager.backStackEntryCount

    if (count > 0) {
      val backStackEntry = fragmentManager.getBackStackEntryAt(count - 1)
      val ref = backStackEntry.name

      if (ref != null) {
        for (item in navigationItems) {
          if (ref == item.ref) {
            setTitle(item.title)
            break
          }
        }
      }
    }
    window.setNavigationBarColor(Color.BLACK)
  }


  override fun onBackPressed() {
    // An open drawer consumes the back press before any fragment sees it.
    if (drawerLayout.isOpen()) {
      drawerLayout.closeDrawers()
      return
    }

    // check if fragment wants to consume
    if (activeFragment is WebViewContainer && activeFragment != null) {
      if ((activeFragment as WebViewContainer).handleBackPressed()) {
        return
      }
    }
    // popBackStack is asynchronous, so the count read next still includes the entry being popped:
    // a count of 1 means the last module is leaving, and the activity exits with the restart flag
    // set.
    fragmentManager.popBackStack()
    if (fragmentManager.backStackEntryCount == 1) {
      userExit()
    }
  }
}
