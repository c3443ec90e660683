/*
 * Builds the app's shared services once, from the Application, and hands them to the injection
 * framework through supply. The constructor creates objects in dependency order: preferences and
 * Dao first, then the tracker and billing, then the app rater, the download manager and the media
 * updater. It stores each object in classObjectMap under a class key and registers an
 * ActivityStack for activity lifecycle callbacks. supply builds new logic objects for two
 * interfaces on each call. For every other class it returns the stored instance, or throws if
 * nothing was registered for that class.
 */
package com.allero.privatebrowser

import android.content.Context
import android.preference.PreferenceManager
import android.util.Pair
import com.allero.privatebrowser.activity.LauncherActivity
import com.allero.privatebrowser.crypto.MediaManager
import com.allero.privatebrowser.data.FirebaseTracker
import com.allero.privatebrowser.data.UrlOpener
import com.allero.privatebrowser.data.UrlOpenerImpl
import com.allero.privatebrowser.device.ActivityStack
import com.allero.privatebrowser.device.LauncherHider
import com.allero.privatebrowser.device.LauncherHiderImpl
import com.allero.privatebrowser.domain.ExternalSites
import com.allero.privatebrowser.domain.MediaUpdater
import com.allero.privatebrowser.domain.MediaUpdaterImpl
import com.allero.privatebrowser.domain.TOSExternalSites
import com.allero.privatebrowser.domain.Tracker
import com.allero.privatebrowser.legacy.LegacyCryptoImpl
import com.allero.privatebrowser.logic.LauncherAppLogic
import com.allero.privatebrowser.logic.LauncherAppLogicImpl
import com.allero.privatebrowser.logic.PhoneCallReceiverLogic
import com.allero.privatebrowser.logic.PhoneCallReceiverLogicImpl
import com.allero.privatebrowser.security.Security
import com.allero.privatebrowser.security.SecurityImpl
import com.allero.privatebrowser.toolbox.AppRater
import com.allero.privatebrowser.toolbox.DownloadManager
import com.allero.privatebrowser.toolbox.HandlerRunner
import com.allero.privatebrowser.web.AdBlocker
import com.github.browep.dsdi.DependencySupplier
import com.squareup.picasso.Picasso
import java.io.File
import org.slf4j.LoggerFactory

class ProductionDependencySupplier(context: android.app.Application) : DependencySupplier() {
    internal var context: Context
    internal var classObjectMap: MutableMap<Class<*>, Any> = HashMap()

    val picassoInstance: Picasso
    private val security: Security
    val mediaManager: MediaManager
    val adManager: AdManager
    private val dao: Dao
    val billingManager: BillingManager
    private val appRater: AppRater
    private val downloadManager: DownloadManager
    private var mediaUpdater: MediaUpdater

    init {
        // This long-lived context is what supply later passes into each new LauncherAppLogicImpl
        // for its resources.
        this.context = context.applicationContext
        // The extra EncryptedRequestHandler is added to this Picasso instance. Only injectees that
        // get Picasso from this supplier use it.
        picassoInstance = Picasso.Builder(context)
                .addRequestHandler(EncryptedRequestHandler(context))
                .build()

        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
        security = SecurityImpl(sharedPreferences)
        mediaManager = MediaManager(context)
        adManager = AdManager(context)
        dao = Dao(context)
        val tracker = FirebaseTracker(context)
        // Dao and tracker must already exist here, because BillingManager takes both.
        billingManager = BillingManager(context, dao, tracker)

        // initialise the ad blocker
        val adBlocker = AdBlocker(context, dao)
        // Initialisation starts once, at construction. The same instance is put into the map
        // below, so every injectee shares this one blocker.
        adBlocker.initAsync()

        // The spread passes the array as varargs. Each Pair ties a rate category to a count: 5 for
        // DOWNLOAD_FINISHED and 1 for VIDEO_SHOWN.
        appRater = AppRater(dao, *arrayOf(Pair(Constants.AppRateCategories.DOWNLOAD_FINISHED, 5), Pair(Constants.AppRateCategories.VIDEO_SHOWN, 1)))
        downloadManager = DownloadManager(context, mediaManager, appRater)

        val launcherHider = LauncherHiderImpl(context, LauncherActivity::class.java)
        // Reads the stored PIN from Dao's preferences and falls back to
        // DEFAULT_PIN_FOR_ANON_ACCESS when none is saved. The result goes into the
        // LegacyCryptoImpl used by the media updater.
        val pinForAnonLogin = dao.sharedPreferences.getString(Constants.KEY_PIN, DEFAULT_PIN_FOR_ANON_ACCESS)
        logger.info("using pin")

        // create media updater
        mediaUpdater = MediaUpdaterImpl(
                HandlerRunner(),
                Application.getInstance().origMediaDir,
                Application.getInstance().fullSizeThumbsMediaDir,
                LegacyCryptoImpl(context, pinForAnonLogin),
                dao,
                arrayOf(Application.getInstance().thumbsMediaDir),
                File(context.filesDir, "encrypted_backup"),
                context.cacheDir)

        // These seven are keyed by their runtime class (javaClass), so an injectee can get them
        // only by that concrete type, such as Dao or AdBlocker.
        val sharedInstances = arrayOf<Any>(picassoInstance, mediaManager, adManager, billingManager, dao, downloadManager, adBlocker)
        for (sharedInstance in sharedInstances) {
            classObjectMap.put(sharedInstance.javaClass, sharedInstance)
        }

        val activityStack = ActivityStack()
        // Registering on the Application gives ActivityStack callbacks for every activity created
        // after this point.
        context.registerActivityLifecycleCallbacks(activityStack)

        // Interface-typed entries are keyed by the interface, so a field declared as Security or
        // Tracker receives the implementation. Putting the same key again replaces the earlier
        // value.
        classObjectMap.put(Security::class.java, security)
        classObjectMap.put(AppRater::class.java, appRater)
        classObjectMap.put(MediaUpdater::class.java, mediaUpdater)
        classObjectMap.put(LauncherHider::class.java, launcherHider)
        classObjectMap.put(Tracker::class.java, tracker)
        classObjectMap.put(UrlOpener::class.java, UrlOpenerImpl())
        classObjectMap.put(ActivityStack::class.java, activityStack)
        classObjectMap.put(ExternalSites::class.java, TOSExternalSites())
    }

    /**
     * The two logic interfaces are checked first and built anew on every call. Everything else
     * falls through to the shared map.
     */
    override fun supply(o: Any, aClass: Class<*>): Any {
        var newOb: Any? = null

        if (aClass == PhoneCallReceiverLogic::class.java) {
            // The receiver logic wraps its own new LauncherAppLogicImpl, so it shares no instance
            // with the one LauncherActivity receives.
            newOb = PhoneCallReceiverLogicImpl(LauncherAppLogicImpl(dao, mediaUpdater, context.getResources()))
        } else if (aClass == LauncherAppLogic::class.java) {
            newOb = LauncherAppLogicImpl(dao, mediaUpdater, context.getResources())
        }

        if (newOb != null) {
            return newOb
        }

        // For example, asking for AdManager returns the object built in the constructor, the same
        // one on every call.
        newOb = classObjectMap[aClass]

        // An @Inject field whose type is in neither the map nor the branches above ends here with
        // an exception.
        if (newOb == null) {
            throw IllegalStateException("cannot supply: " + aClass)
        }

        return newOb
    }

    companion object {

        private val logger = LoggerFactory.getLogger(ProductionDependencySupplier::class.java)

        val DEFAULT_PIN_FOR_ANON_ACCESS = "00000"
    }
}
