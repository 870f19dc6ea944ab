/*
 * Hosts the app's main screen. onCreate reads a project specification and device info from the
 * launching intent, colors the toolbar and a side drawer from the spec, and builds NavigationItem
 * entries whose drawer identifiers equal their indexes in navigationItems. navigate turns a drawer
 * click into a fragment transaction on content_frame, tagged and back-stacked under the component
 * ref so onBackStackChanged can restore the title. Much of the work arrives through the
 * application's event bus: onEventMainThread handlers update badges, icons, admin mode and
 * dialogs, while onEventBackgroundThread handlers download menu icons, start or stop location
 * updates and clear stored data. Icon bytes, the last position and flags go to Paper books, badge
 * counts live in a companion map filled in onResume, and onActivityResult routes scanner, crop,
 * camera and picker results by request code.
 */
package de.lorvenix.gba.navigation

import android.Manifest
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

import de.appack.ActivateAdminModeEvent
import de.appack.UpdateBatchIconsEvent
import de.lorvenix.R
import de.lorvenix.de.appack.api.chat.Appack
import de.lorvenix.gba.GbaApplication
import de.lorvenix.gba.IGbaFragment
import de.lorvenix.gba.WebViewJavascriptInterface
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

import org.apache.commons.io.IOUtils

import pub.devrel.easypermissions.AfterPermissionGranted
import pub.devrel.easypermissions.EasyPermissions

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class MainActivity4 : AppCompatActivity(),
    FragmentManager.OnBackStackChangedListener,
    GbaMainActivity {

    companion object {
        /**
         * Read by onLocationPermissionGranted together with the callback below; code that stores a
         * callback must set this origin as well, because reading an unset lateinit property throws
         * UninitializedPropertyAccessException.
         */
        lateinit var activeLocationOrigin: String
        var activeLocationPermissionsCallback: GeolocationPermissions.Callback? = null

        /**
         * Badge counts keyed by component ref, shared by every instance through the companion.
         * onResume replaces the contents with the fetched map, the UpdateBatchIconsEvent handler
         * shows them, and selecting an item removes its entry.
         */
        var badges: MutableMap<String, Int> = mutableMapOf<String, Int>()
    }

    /**
     * Drawer item that carries its component ref, so the badge handlers can match it against the
     * keys of badges.
     */
    data class GbaPrimaryDrawerItem(val componentRef: String): PrimaryDrawerItem()

    lateinit var mySpec: ProjectSpecification
    lateinit var deviceInfo: DeviceInfo

    lateinit var appContext: GbaApplication
    lateinit var drawer: Drawer
    var activeFragment: IGbaFragment? = null
    /**
     * Component name taken from an activity result; onResume posts it as a SelectComponentEvent
     * and that handler clears it.
     */
    var selectComponentIdOnResume: String? = null

    /**
     * Drawer colors resolved in onCreate and applied to every item built by adjustMenuVisibility;
     * they stay white when the spec gives none.
     */
    var itemIconColor: Int = Color.WHITE
    var itemTextColor: Int = Color.WHITE
    var aos_selectedItemColor: Int = Color.WHITE
    var aos_selectedItemBackgroundColor: Int = Color.WHITE

    /**
     * Maps each device component name to its ref, or to the name itself when the ref is null;
     * filled by setupNavigationDrawer.
     */
    var componentRefMappings: MutableMap<String, String> = hashMapOf()
    /**
     * Every item that could be shown, admin ones included. An item's index here equals its
     * position and its drawer identifier, which navigate and the icon handler rely on.
     */
    var navigationItems: MutableList<NavigationItem> = mutableListOf()


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The launching intent must carry both extras; a missing one throws here through the
        // non-null assertion or the cast.
        val extras = intent.extras!!
        mySpec = extras.get("projectSpec") as ProjectSpecification
        deviceInfo = extras.get("deviceConfig") as DeviceInfo

        appContext = applicationContext as GbaApplication

        // This RGB value is the fallback for the toolbar, drawer slider and drawer header
        // backgrounds below.
        val primaryRGB = Color.rgb(mySpec.appColor!!.r, mySpec.appColor!!.g, mySpec.appColor!!.b)
        appContext.setAppColor(primaryRGB)

        val screenSize = Point()
        windowManager.defaultDisplay.getSize(screenSize)
        appContext.setScreenWidth(screenSize.x)
        appContext.setScreenHeight(screenSize.y)

        setContentView(R.layout.main_layout4)

        val myToolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(myToolbar)

        // Custom colors go through Color.parseColor, which throws IllegalArgumentException on an
        // unrecognized string, so every aos_* value used from the spec must be a valid color.
        if (StringUtils.isNotBlank(mySpec.appColor.aos_headerBgColor)) {
            myToolbar.setBackgroundColor(Color.parseColor(mySpec.appColor.aos_headerBgColor))
        } else {
            myToolbar.setBackgroundColor(primaryRGB)
        }

        appContext.setAppColorDTO(mySpec.appColor)

        if (StringUtils.isNotBlank(mySpec.appColor.aos_headerTextColor)) {
            myToolbar.setTitleTextColor(Color.parseColor(mySpec.appColor.aos_headerTextColor))
        } else {
            myToolbar.setTitleTextColor(Color.WHITE)
        }

        appContext.setGlobalProgress(findViewById(R.id.progress_spinner))

        var sliderBackgroundRGB = primaryRGB
        if (StringUtils.isNotBlank(mySpec.appColor.aos_menuBgColor)) {
            sliderBackgroundRGB = Color.parseColor(mySpec.appColor.aos_menuBgColor)
        }
        if (StringUtils.isNotBlank(mySpec.appColor.aos_menuTextColor)) {
            itemTextColor = Color.parseColor(mySpec.appColor.aos_menuTextColor)
        }
        if (StringUtils.isNotBlank(mySpec.appColor.aos_menuIconColor)) {
            itemIconColor = Color.parseColor(mySpec.appColor.aos_menuIconColor)
        }


        // Fallback chain: the selected background defaults to the slider background (menu color or
        // primary RGB), and the selected text color defaults to the item text color, itself white
        // unless set. Example: with only aos_menuBgColor set, a selected item keeps that menu
        // color as background and white text.
        aos_selectedItemBackgroundColor = sliderBackgroundRGB
        if (StringUtils.isNotBlank(mySpec.appColor.aos_selectedItemBackgroundColor)) {
            aos_selectedItemBackgroundColor = Color.parseColor(mySpec.appColor.aos_selectedItemBackgroundColor)
        }

        aos_selectedItemColor = itemTextColor
        if (StringUtils.isNotBlank(mySpec.appColor.aos_selectedItemColor)) {
            aos_selectedItemColor = Color.parseColor(mySpec.appColor.aos_selectedItemColor)
        }


        // withSelectedItem(-1) leaves nothing selected, which sends the first navigate call into
        // its selection branch. The click listener hands the item's identifier to navigate, which
        // treats it as an index into navigationItems.
        drawer = DrawerBuilder()
            .withActivity(this)
            .withToolbar(myToolbar)
            .withActionBarDrawerToggle(true)
            .withActionBarDrawerToggleAnimated(true)
            .withCloseOnClick(true)
            .withSelectedItem(-1)
            .withDisplayBelowStatusBar(true)
            .withSliderBackgroundColor(sliderBackgroundRGB)
            .withHeader(R.layout.appheader)
            .withCloseOnClick(true)
            .withOnDrawerItemClickListener(object : Drawer.OnDrawerItemClickListener {
                override fun onItemClick(
                    view: View?, position: Int, drawerItem: IDrawerItem<*, *>
                ): Boolean {
                    navigate(drawerItem.identifier.toInt())
                    return true
                }
            })
            .build()

        val navigationHeaderIcon = drawer.header
            .findViewById<ImageView>(R.id.navigationHeaderIcon)
        // The header first shows the bundled appicon drawable; when app switching is enabled it is
        // replaced further down by the icon at the remote URL.
        val imageResource: Int = resources.getIdentifier("appicon", "drawable", applicationContext.packageName)
        Glide.with(this@MainActivity4)
            .load(imageResource)
            .into(navigationHeaderIcon)

        val appName = drawer.header.findViewById<TextView>(R.id.appname)
        appName.text = appContext.getAppName()

        // Registration must come before setupNavigationDrawer, because that call can post a beacon
        // and, through navigate, a NavigationItemSelectedEvent that this activity handles itself;
        // the guard avoids registering twice.
        if (!appContext.eventBus.isRegistered(this)) {
            appContext.eventBus.register(this)
        }


        // Needs the drawer built above, since adjustMenuVisibility fills it and navigate reads its
        // selection.
        setupNavigationDrawer()

        if (StringUtils.isNotBlank(mySpec.appColor.aos_menuHeaderTextColor)) {
            val txt_headerTitle = drawer.header.findViewById<TextView>(R.id.appname)
            txt_headerTitle.setTextColor(Color.parseColor(mySpec.appColor.aos_menuHeaderTextColor))
        }
        if (StringUtils.isNotBlank(mySpec.appColor.aos_menuHeaderBgColor)) {
            drawer.header.setBackgroundColor(Color.parseColor(mySpec.appColor.aos_menuHeaderBgColor))
        } else {
            drawer.header.setBackgroundColor(primaryRGB)
        }

        if (appContext.isAppSwitchEnabled()) {
            Glide.with(this@MainActivity4)
                .load(appContext.getAppIconUrl())
                .into(navigationHeaderIcon)
            val txt_appName = drawer.header.findViewById<TextView>(R.id.appname)
            txt_appName.text = appContext.getAppName()
        }

        supportActionBar?.setDisplayHomeAsUpEnabled(false)
        supportActionBar?.setHomeButtonEnabled(true)

        // Keeps the toolbar title in step with the top back stack entry; see onBackStackChanged.
        fragmentManager.addOnBackStackChangedListener(this)


        // make sure BT is turned on
        if (appContext.needsBeaconSupport() && verifyBluetooth(this)) {

            // With coarse location already granted, monitoring starts at once; otherwise
            // EasyPermissions asks with request code 10001 and, once granted, calls
            // coarseLocationGranted through its annotation.
            if (EasyPermissions.hasPermissions(this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                startBeaconMonitoring(this)
            } else {
                EasyPermissions.requestPermissions(
                    this,
                    "Um iBeacons in der Nähe orten zu können, wird Standort Zugriff benötigt",
                    10001, Manifest.permission.ACCESS_COARSE_LOCATION
                )
            }

        }

        // Starts the icon download; its handler posts UpdateModuleIconsEvent when done, which
        // paints icons into the drawer built above.
        appContext.eventBus.post(LoadModuleIconsEvent())
        // Created last; onActivityResult dereferences it for camera and gallery results.
        cameraHelper = CameraHelper(this)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // Forward results to EasyPermissions
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this)
    }

    @AfterPermissionGranted(10001)
    fun coarseLocationGranted() {
        startBeaconMonitoring(this)
    }

    /**
     * This handler and those for 9765 and 9901 only post events, leaving the follow-up to
     * subscribers of those events.
     */
    @AfterPermissionGranted(9665)
    fun onExtStoragePermissionGranted() {
        appContext.eventBus.post(ExtStorageAccessGrantedEvent())
    }

    @AfterPermissionGranted(9765)
    fun onCameraPermissionGranted() {
        appContext.eventBus.post(CameraAccessGrantedEvent())
    }

    @AfterPermissionGranted(9865)
    fun onLocationPermissionGranted() {
        // A web page's prompt is answered; without one the location request is posted again.
        if (activeLocationPermissionsCallback != null) {
            // The arguments are origin, allow and retain, so the page is granted location and the
            // grant is remembered for that origin.
            activeLocationPermissionsCallback!!.invoke(activeLocationOrigin, true, true)
        } else {
            appContext.eventBus.post(RequestLocationEvent())
        }
    }

    @AfterPermissionGranted(9901)
    fun onWifiStateAccessGranted() {
        appContext.eventBus.post(WifiStateAccessGrantedEvent())
    }

    fun setupNavigationDrawer() {
        // A component without a ref is mapped to its own name, so every component name gets an
        // entry.
        for (ref in deviceInfo.getComponents()) {
            if (ref.getRef() != null) {
                componentRefMappings.put(ref.name, ref.ref)
            } else {
                componentRefMappings.put(ref.name, ref.name)
            }
        }

        // counter rises only when an item is kept, so it always equals the next index in
        // navigationItems. Example: components A, a Workbook W and B give A position 0 and B
        // position 1; items without a fragment class are skipped the same way.
        var selectedItemPos: Int? = null
        var counter = 0
        val initialComponentId = intent.getStringExtra("selectedComponentId")
        for (ref in mySpec.components) {
            if (ref.getType() == ComponentType.Workbook) {
                continue
            }
            val newItem = createNavigationItemFromComponentRef(this, ref, counter)
            if (newItem.fragmentClazz == null) {
                continue
            }
            navigationItems.add(newItem)
            // The intent's selectedComponentId picks the start item by component name; if several
            // names match, the last one wins.
            if (initialComponentId != null && initialComponentId == ref.name) {
                selectedItemPos = counter
            }
            counter++
        }

        // Admin-only entries go after the components, so they take the highest positions;
        // adjustMenuVisibility hides them until admin mode is on.
        if (appContext.isPreviewApp()) {
            val newItem = NavigationItem("switcher", "App-Schalter", resources.getDrawable(R.drawable.windows), "default", "windows.png", "App-Schalter",counter) // Windows-Icon
            newItem.setFragmentClazz(AppSwitcherFragment::class.java)
            newItem.adminItem = true
            navigationItems.add(newItem)
            counter++
        }


        // The push entry is always added, so navigationItems is never empty; counter is not
        // advanced after it since nothing follows.
        val newItem = NavigationItem(
            "pushNotify",
            "Push Nachricht",
            resources.getDrawable(R.drawable.chat),
            "material",
            "chat_bubble_outline.png", "Push Nachricht",counter
        )
        newItem.setFragmentClazz(PushNotificationFragment::class.java)
        newItem.adminItem = true
        navigationItems.add(newItem)

        // adjustMenuVisibility fills the drawer and returns the first visible item's position,
        // which is used when the intent named no component.
        var startItemPos: Int = adjustMenuVisibility()
        if (selectedItemPos == null) {
            selectedItemPos = startItemPos
        }
        if (selectedItemPos < navigationItems.size) {
            startItemPos = selectedItemPos
        }

        // A known beacon in the intent takes over: the beacon is posted for the Beacon handler and
        // no item is selected here.
        if (intent.hasExtra("beaconId")) {
            val beaconId = intent.getStringExtra("beaconId")
            val beacon = appContext.findBeaconById(beaconId)
            if (beacon != null) {
                appContext.eventBus.post(beacon)
                return
            }
        }



        // On this first call nothing is selected yet, so navigate only selects the drawer item and
        // the resulting click performs the actual navigation.
        navigate(startItemPos)
    }

    /**
     * Rebuilds the drawer from navigationItems on every call. Admin items show only in admin mode;
     * other items show only when the device lists their component as PUBLIC, or as DRAFT on an
     * admin device, and names unknown to the device are dropped. Items keep their positions as
     * identifiers, so hidden items leave gaps. At least one item must be visible, otherwise the
     * [0] lookup at the end throws IndexOutOfBoundsException.
     */
    fun adjustMenuVisibility(): Int {
        // RESET/HIDE items based on Admin-Mode
        drawer.removeAllItems()
        var visibleNavigationItems = mutableListOf<NavigationItem>()
        for (item in navigationItems) {
            if (item.adminItem) {
                if (!appContext.isAdminMode()) {
                    continue
                } else {
                    visibleNavigationItems.add(item)
                }
            } else {
                val componentRef = deviceInfo.getComponentRefByName(item.name) ?: continue
                val cState = componentRef.state;
                if (cState == ComponentReference.ComponentState.PUBLIC) {
                    visibleNavigationItems.add(item)
                } else if (deviceInfo.isAdminDevice && cState == ComponentReference.ComponentState.DRAFT) {
                    visibleNavigationItems.add(item)
                }
            }
        }
        for (item in visibleNavigationItems) {
            // Every drawer item is a GbaPrimaryDrawerItem, which the badge handlers cast to. New
            // items get no icon here; icons come with the next UpdateModuleIconsEvent.
            val primaryDrawerItem = GbaPrimaryDrawerItem(item.ref)
                .withIdentifier(item.position.toLong())
                .withName(item.title)
                .withIconTintingEnabled(true)
                .withTextColor(itemTextColor)
                .withIconColor(itemIconColor)
                .withSelectedColor(aos_selectedItemBackgroundColor)
                .withSelectedTextColor(aos_selectedItemColor)
                .withSelectedIconColor(aos_selectedItemColor)
                .withBadgeStyle(
                    BadgeStyle()
                    .withTextColor(Color.WHITE)
                    .withColorRes(R.color.md_red_700))
            drawer.addItem(primaryDrawerItem)
        }

        return visibleNavigationItems[0].position
    }

    /**
     * Runs after onResume stores fresh badge counts; each drawer item is looked up in badges by
     * its component ref.
     */
    fun onEventMainThread(evt: UpdateBatchIconsEvent) {
        for (item in drawer.drawerItems) {
            val gbaItem = item as GbaPrimaryDrawerItem
            if (badges.containsKey(gbaItem.componentRef)) {
                // Example: badges {news=3} puts 3 on the item whose ref is news and clears the
                // badge of every other item.
                val count: Int = badges[gbaItem.componentRef]!!
                drawer.updateBadge(item.identifier, StringHolder(count.toString()))
            } else {
                // Items missing from the badge map get their badge cleared, so stale counts
                // disappear after a refresh, also when the map is empty.
                gbaItem.withBadge(null as StringHolder?)
                drawer.updateItem(item)

            }
        }
    }

    /**
     * Selecting an item counts as seeing it: its badge is cleared and its entry removed from the
     * shared map, so the next UpdateBatchIconsEvent leaves it blank until onResume loads counts
     * again.
     */
    fun onEventMainThread(evt: NavigationItemSelectedEvent) {
        if (badges.isEmpty()) {
            return
        }
        val item = evt.item
        if (badges.containsKey(item.ref)) {
            for (drawerItem in drawer.drawerItems) {
                val gbaItem = drawerItem as GbaPrimaryDrawerItem
                if (gbaItem.componentRef.equals(evt.item.ref)) {
                    gbaItem.withBadge(null as StringHolder?)
                    drawer.updateItem(drawerItem)
                    badges.remove(evt.item.ref)
                }
            }
        }
    }


    /**
     * pos is both the index into navigationItems and the drawer identifier. While the drawer has
     * no selection, setSelection with fireOnClick true selects the item and fires the click
     * listener, which calls navigate again with the same identifier and now reaches the else
     * branch.
     */
    fun navigate(pos: Int) {
        val selected_pos = drawer.currentSelection.toInt()
        if (selected_pos == -1) {
            drawer.setSelection(pos.toLong(), true)
        } else {
            val newItem = navigationItems.get(pos)
            // A fragment already tagged with the ref is reused; otherwise a new instance of the
            // item's fragmentClazz gets ref, name and title as arguments.
            var frag: Fragment? = fragmentManager.findFragmentByTag(newItem.ref)
            if (frag == null) {
                val arguments = Bundle()
                arguments.putString("componentRef", newItem.ref)
                arguments.putString("componentName", newItem.name)
                arguments.putString("componentTitle", newItem.title)

                frag = Fragment.instantiate(this, newItem.fragmentClazz.name, arguments)
            }

            // The fragment tag and the back stack entry are both named by the ref, which
            // onBackStackChanged matches to set the title.
            fragmentManager.beginTransaction().replace(R.id.content_frame, frag, newItem.ref).addToBackStack(newItem.ref).commit()

            // resetMenuIndexAndKillYourself() resets the same key to 0.
            Paper.book().write("lastPos", pos)
            Paper.book().write("lastComponent", newItem.name)

            // Handled in this activity to clear the item's badge, and open to any other
            // subscriber.
            appContext.eventBus.post(NavigationItemSelectedEvent(newItem))

            window.setNavigationBarColor(Color.BLACK);

            drawer.closeDrawer()

        }

    }

    /**
     * A WebViewContainer fragment may consume the press; only when handleBackPressed returns false
     * does the back stack pop.
     */
    override fun onBackPressed() {
        val currentFragment = activeFragment
        if (currentFragment is WebViewContainer) {
            if (currentFragment.handleBackPressed()) {
                return
            }
        }
        fragmentManager.popBackStack()

        // popBackStack is asynchronous, so this count is still the one from before the pop; 1
        // means the last screen is leaving, and userExit finishes the activity.
        if (fragmentManager.backStackEntryCount == 1) {
            userExit()
        }
    }

    /**
     * Runs off the main thread, as its name asks of the event bus, since it does blocking network
     * reads. For each component the icon set (default when none) is stored under the component
     * name in the iconSet book, and icon bytes are fetched only when the iconset-<set> book lacks
     * them, so later launches download nothing new.
     */
    fun onEventBackgroundThread(event: LoadModuleIconsEvent) {
        resources.getDrawable(R.drawable.info)


        for (ref in mySpec.components) {
            var iconSet = "default"
            if (ref.iconSet != null) {
                iconSet = ref.iconSet
            }
            Paper.book("iconSet").write(ref.name, iconSet)
            if (ref.icon != null && !StringUtils.isBlank(ref.icon) && !Paper.book("iconset-$iconSet").contains(ref.icon)) {
                val url = appContext.getCDNRootUrl() + "/assets/menuicons/" + iconSet + "/android/" + ref.icon;
                try {
                    Log.d("START", "Ref: " + ref.name + ": preloading icon " + url);
                    // use closes the stream after reading; any failure is logged and only that
                    // icon is skipped.
                    val iconB = URL(url).openStream().use { IOUtils.toByteArray(it) }

                    Paper.book("iconset-" + iconSet).write(ref.icon, iconB)
                } catch (e: Exception) {
                    Log.w("START", "Ref: " + ref.name + ": icon not loaded", e)
                }
            }
        }

        // Posted after the loop, whether downloads succeeded or not, so the drawer repaints once.
        appContext.eventBus.post(UpdateModuleIconsEvent())
    }

    /**
     * Each drawer identifier is used as an index into navigationItems, which holds because
     * positions equal indexes.
     */
    fun onEventMainThread(evt: UpdateModuleIconsEvent) {
        for (item in drawer.drawerItems) {
            val navItemId = item.identifier.toInt()
            val navigationItem = navigationItems.get(navItemId)
            if (navigationItem.icon != null) {
                drawer.updateIcon(item.identifier, ImageHolder(navigationItem.icon))
            }
            // The cached bytes override any built-in drawable set just above. An item with no
            // cached icon keeps that drawable.
            val iconSetBook = Paper.book("iconset-" + (if (navigationItem.iconSet != null) navigationItem.iconSet else "default"))
            val bImg = navigationItem.iconName?.let { iconSetBook.read<ByteArray>(it) } ?: continue
            val finalImg = BitmapFactory.decodeByteArray(bImg, 0, bImg.size)
            val final_img_dr = BitmapDrawable(resources, finalImg)
            drawer.updateIcon(item.identifier, ImageHolder(final_img_dr))
        }
    }

    /**
     * Turning on admin mode rebuilds the drawer so admin and DRAFT items appear. The rebuilt items
     * have no icons, hence the new UpdateModuleIconsEvent, and the first visible item is then
     * opened.
     */
    fun onEventMainThread(event: ActivateAdminModeEvent) {
        appContext.setAdminMode(true)
        deviceInfo.setAdminDevice(true)
        val newSelected: Int = adjustMenuVisibility()

        appContext.eventBus.post(UpdateModuleIconsEvent())
        drawer.openDrawer()

        navigate(newSelected)
    }

    /**
     * Searches navigationItems by component name, so the index passed to navigate is that item's
     * position; an unknown id does nothing.
     */
    fun onEventMainThread(event: SelectComponentEvent) {
        selectComponentIdOnResume = null
        var counter = 0
        for (item in navigationItems) {
            if (event.componentId == item.name) {
                navigate(counter)
                return
            }
            counter++
        }
    }


    /**
     * Wraps the request into a LoadComponentEvent for a ListComponent, attaching the original
     * event as an argument.
     */
    fun onEventMainThread(event: OpenListDetailEvent) {
        val evt = LoadComponentEvent(ListComponent::class.java, event.listComponentId, false)
        evt.args.add(event)
        appContext.eventBus.post(evt)
    }

    /**
     * Opens the detail screen for the first entry whose poiId equals selectedPoiId, with request
     * code 99; no selection or no match does nothing.
     */
    fun onEventMainThread(listComponent: ListComponent) {
        if (listComponent.selectedPoiId != null) {
            for (entry in listComponent.entries) {
                if (listComponent.selectedPoiId == entry.poiId) {
                    val intent = Intent(this, ListDetailActivity::class.java)
                    intent.putExtra("listEntry", entry)
                    startActivityForResult(intent, 99)

                    return
                }
            }
        }
    }

    var intermediateProgress: ProgressDialog? = null
    /**
     * Toggles rather than shows: the first event opens a spinner dialog and the next one dismisses
     * it, so these events must be posted in pairs.
     */
    fun onEventMainThread(event: ShowIntermediateProgressEvent) {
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
     * Beacons posted on the bus, including the one from setupNavigationDrawer, trigger a component
     * load tagged with TYPE_BEACON.
     */
    fun onEventMainThread(beacon: Beacon) {
        val evt = LoadComponentEvent(ComponentActivator.ComponentActivatorResponse::class.java, beacon.id)
        evt.args.add(ComponentActivator.TYPE_BEACON)
        appContext.eventBus.post(evt)
    }



    var cameraHelper: CameraHelper? = null
    val googleApiClient: GoogleApiClient? = null
    val pendingLocationTrackingIntent: PendingIntent? = null
    /**
     * One callback instance shared by requestLocationUpdates and removeLocationUpdates; removal
     * matches by this instance, so it must stay the same while updates run.
     */
    var myLocationCallback = object : LocationCallback() {
        override fun onLocationResult(locationResult: LocationResult) {
            if (locationResult.lastLocation != null) {
                appContext.eventBus.post(LocationUpdateEvent(locationResult.lastLocation))
            }
        }

        override fun onLocationAvailability(locationAvailability: LocationAvailability) {
            // when not available
        }
    }

    /**
     * Returns silently without fine location permission. Otherwise the last known location is
     * posted right away, and when startListener is set, updates follow every 20 seconds.
     */
    fun onEventBackgroundThread(event: RequestLocationEvent) {
        if (!EasyPermissions.hasPermissions(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
            return
        }

        val mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this)

        mFusedLocationClient.lastLocation.addOnSuccessListener(object :
            OnSuccessListener<Location> {
            override fun onSuccess(location: Location?) {
                // Got last known location. In some rare situations this can be null.
                if (location != null) {
                    appContext.eventBus.post(LocationUpdateEvent(location))
                }
            }
        })


        if (!event.startListener) {
            return
        }

        // going to poll every 20 secs.
        val locationRequest = LocationRequest.create().setInterval((20 * 1000).toLong());
        // Results arrive on the main looper even though this handler runs on a background thread.
        mFusedLocationClient.requestLocationUpdates(locationRequest, myLocationCallback , Looper.getMainLooper())
    }

    /**
     * Only CLEAR-BONUSBOOKLET, in any letter case, is acted on; it deletes that component's entry
     * from the bonusbooklet book. Other commands are ignored.
     */
    fun onEventBackgroundThread(cmd: PushCommand) {
        when {
            "CLEAR-BONUSBOOKLET".equals(cmd.command, ignoreCase = true) -> {
                Paper.book("bonusbooklet").delete(cmd.componentId)
            }
        }
    }


    /**
     * Stops the updates started by RequestLocationEvent, matched by myLocationCallback.
     */
    fun onEventBackgroundThread(event: StopLocationTrackingEvent) {
        val mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this)
        mFusedLocationClient.removeLocationUpdates(myLocationCallback)
    }


    /**
     * The activity-started flag is reset before the result check, so cancelled activities reset it
     * too. Results are then routed by branch order: a scanner action wins over any request code,
     * and the last branch only catches results not claimed above.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        appContext.setActivityStarted(false)

        if (resultCode != RESULT_OK) {
            return
        }

        val rawResultValue = data?.action ?: ""
        if (rawResultValue == "com.google.zxing.client.android.SCAN") {
            val result = IntentIntegrator.parseActivityResult(IntentIntegrator.REQUEST_CODE, resultCode, data)
            appContext.eventBus.post(result)
        } else if (requestCode == 200) {
            // A picked image is not used directly; it goes into the crop activity at 900 by 900
            // pixels, whose result returns through the CROP_IMAGE_ACTIVITY_REQUEST_CODE branch.
            CropImage.activity(CropImage.getPickImageResultUri(this, data))
                .setRequestedSize(900, 900)
                .setActivityTitle("Bild anpassen")
                .setAllowRotation(true)
                .start(this)
        } else if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            val result = CropImage.getActivityResult(data)
            SpecialUrlHandler.processCameraResult(appContext, result)
        } else if (requestCode == CameraHelper.REQUEST_CODE_CAMERA) {
            cameraHelper!!.processCameraResult(data)
        } else if (requestCode == 8111) {
            WebViewJavascriptInterface.instance.processCameraResult(data)
        } else if (requestCode == 2333) { // Import-File
            WebViewJavascriptInterface.instance.processFileChooserResult(data)
        } else if (requestCode == 2334) {
            WebViewJavascriptInterface.instance.processAttachmentPickerResult(data)
        } else if (requestCode == 8112) {
            SpecialUrlHandler.processCameraResult(data)
        } else if (requestCode == CameraHelper.REQUEST_CODE_GALLERY) {
            cameraHelper!!.processGalleryResult(data)
        } else if (requestCode == 157) {
            appContext.eventBus.post(ResumeEvent())
        }   else if (requestCode == 1812) {
            appContext.eventBus.post(ResumeEvent())
        } else if (data != null && data.extras != null) {
            val sRef = data.extras.getString("componentId")
            if (sRef != null) { // switch to this component on resume
                selectComponentIdOnResume = sRef
            }
        }
    }

    fun onEventMainThread(notification: PushNotification) {
        appContext.showToast(this, notification.message, Gravity.TOP)
    }

    /**
     * The top entry name is a component ref set by navigate; a name matching no item leaves the
     * title unchanged.
     */
    override fun onBackStackChanged() {
        supportActionBar!!.show()
        val stackCount = fragmentManager.backStackEntryCount

        if (stackCount > 0) {
            val backStackEntry = fragmentManager.getBackStackEntryAt(stackCount - 1)
            val name = backStackEntry.name

            if (name != null) {
                for (item in navigationItems) {
                    if (name == item.ref) {
                        setTitle(item.title)
                        break
                    }
                }
            }
        }



        window.setNavigationBarColor(Color.BLACK);
    }

    /**
     * Fragments announce themselves on the bus; the active one gets the first say on back presses
     * and sets the screen orientation.
     */
    fun onEvent(fragment:IGbaFragment) {
        activeFragment = fragment;

        requestedOrientation = fragment.getRequestedOrientation()
    }


    /**
     * Badge counts load asynchronously on each resume; a missing body keeps the old counts and
     * failures are ignored.
     */
    override fun onResume() {
        super.onResume()
        // load Badges
        val api = Appack.getAppackAPI()
        api.getBadges(appContext.getAppId()).enqueue(object : Callback<Map<String, Int>> {
            override fun onResponse(call: Call<Map<String, Int>>, response: Response<Map<String, Int>>) {
                val data = response.body() ?: return;
                badges.clear()
                badges.putAll(data)
                appContext.eventBus.post(UpdateBatchIconsEvent())
            }

            override fun onFailure(call: Call<Map<String, Int>>, t: Throwable) {

            }
        });
        // The restart flag lives in the application object and is set by userExit, so it is seen
        // by the next resume after the user left through back.
        if (appContext.isRestart()) {
            appContext.setRestart(false)
            appContext.eventBus.post(ResumeEvent())
            appContext.eventBus.post(LoadComponentEvent(Barcodes::class.java, "barcodes", true))
            appContext.eventBus.post(LoadComponentEvent(S3ObjectListing::class.java, "s3Listing", true))

            // This local value, read from Paper storage, shadows the deviceInfo field; every
            // stored component ref gets marked dirty.
            val deviceInfo = Paper.book().read<DeviceInfo>("deviceInfo")
            if (deviceInfo != null) {
                for (ref in deviceInfo.getComponents()) {
                    Paper.book("dirtyFlags").write(ref.ref, true)
                }
            }
        }

        // Set by onActivityResult; the SelectComponentEvent handler clears it.
        if (selectComponentIdOnResume != null) {
            appContext.eventBus.post(SelectComponentEvent(selectComponentIdOnResume!!))
        }
    }







    /**
     * Marks the restart for the next onResume before finishing.
     */
    private fun userExit() {
        appContext.setRestart(true)
        finish()
    }

    /**
     * Resets the stored position, starts SplashScreen in a new task, then ends the whole process
     * with System.exit(0).
     */
    override fun resetMenuIndexAndKillYourself() {
        Paper.book().write("lastPos", 0)
        val service = Intent(this, SplashScreen::class.java)
        service.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(service)
        finish()
        System.exit(0)
    }

    /**
     * Unregisters so the bus no longer delivers events to this destroyed activity.
     */
    override fun onDestroy() {
        super.onDestroy()
        sendBroadcast(Intent("de.appack.broadcast.destroy"))
        appContext.eventBus.unregister(this)
    }


}
