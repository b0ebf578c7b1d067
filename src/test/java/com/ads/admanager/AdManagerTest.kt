/*
 * Robolectric tests of AdManager driven through its public calls. Each test resets the manager,
 * adds AdMobAdNetwork, loads settings JSON built by settings and inits with Rec, whose events list
 * records listener callbacks as short strings. Most ad work is posted to the main looper, so the
 * tests call idle before reading events. Several checks read the list both before and after
 * idling, to pin down what happens at once. Fire functions keep counts and times in Prefs, and
 * state flows are collected by GlobalScope jobs that are cancelled after each test.
 */
package com.ads.admanager

import android.app.Activity
import android.os.Looper
import android.widget.FrameLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import com.ads.admanager.exceptions.NoModuleFoundException
import com.ads.admobadmanager.AdMobAdNetwork
import com.ads.commonmanagers.AdImpressionData
import com.ads.commonmanagers.BaseAdNetwork
import com.ads.commonmanagers.Prefs
import com.ads.commonmanagers.listeners.IAppOpenLoadListener
import com.ads.commonmanagers.listeners.IBannerListener
import com.ads.commonmanagers.listeners.INativeListener
import com.ads.commonmanagers.listeners.IRewardListener
import com.ads.commonmanagers.listeners.ITakeoverAdLoadListener
import com.ads.commonmanagers.states.AdState
import com.ads.commonmanagers.states.AllInitialized
import com.ads.commonmanagers.states.StateFlows
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The ad library and its rules, through AdManager with the AdMob stand-in added as the app adds it. */
@OptIn(DelicateCoroutinesApi::class)
@RunWith(RobolectricTestRunner::class)
class AdManagerTest {

  /** Records every callback of the library's listeners, in order. */
  class Rec : IRewardListener, IAppOpenLoadListener, ITakeoverAdLoadListener, IBannerListener, INativeListener, IAdManagerListener {
    /**
     * Each callback adds a string such as "showed always" or "native 3"; clicks, banner
     * impressions and native impressions are not recorded, so exact list comparisons never include
     * them.
     */
    val events = mutableListOf<String>()
    override fun onAdShowed(adPlaceName: String) { events += "showed $adPlaceName" }
    override fun onAdFailedToShow(adError: String?) { events += "failed $adError" }
    override fun onAdClicked(adPlaceName: String) {}
    override fun onAdNotShowed(adPlaceName: String) { events += "not $adPlaceName" }
    override fun onAdDismissed(adPlaceName: String) { events += "dismissed $adPlaceName" }
    override fun onAdImpression(adPlaceName: String, adImpressionData: AdImpressionData) { events += "impression $adPlaceName" }
    override fun onUserRewarded(adPlaceName: String) { events += "rewarded $adPlaceName" }
    override fun onAppOpenLoaded() { events += "open loaded" }
    override fun onAppOpenFailedToLoad(errorMessage: String?) { events += "open failed" }
    override fun onTakeoverLoaded(placementId: String) { events += "loaded $placementId" }
    override fun onTakeoverFailedToLoad(placementId: String, message: String?) { events += "load failed $placementId" }
    override fun bannerLoaded(placementId: String) { events += "banner $placementId" }
    override fun bannerError(placementId: String) { events += "banner error $placementId" }
    override fun bannerImpression(placementId: String, adImpressionData: AdImpressionData) {}
    override fun onNativeReady(numberOfAds: Int, nativeAds: List<*>) { events += "native ${nativeAds.size}" }
    override fun onNativeNotReady() { events += "native none" }
    override fun onNativeImpression(placementId: String, adImpressionData: AdImpressionData) {}
    override fun allAdNetworkInitialized() { events += "init" }
    override fun onAppMinimized() { events += "minimized" }
  }

  private val rec = Rec()
  private lateinit var activity: Activity
  private val jobs = mutableListOf<Job>()

  /**
   * Builds a placement whose count fire function fires at the attempt numbers in values:
   * count("cnt", "[2]") gives
   * {"id":"cnt","fireFunction":{"type":"count","values":[2],"singleSession":false}}.
   */
  private fun count(id: String, values: String, single: Boolean = false) =
    """{"id":"$id","fireFunction":{"type":"count","values":$values,"singleSession":$single}}"""

  /**
   * One admob network holds open (only when appOpen is true), the six inter placements that each
   * exercise a fire function, reward, bnr and nat; a second network of type other holds foreign.
   * minTime becomes showTakeOverMinTime, and the load delay and expiration time are zero. The open
   * unit carries its own trailing comma, so leaving it out still gives valid JSON.
   */
  private fun settings(minTime: Int = 0, appOpen: Boolean = true) = """{"otherUnitsLoadDelay":0,"showTakeOverMinTime":$minTime,
    "networks":[{"id":"n","type":"admob","expirationTime":0,"units":[
    ${if (appOpen) """{"id":"open","type":"AppOpenAdUnit","canDisable":true,"placements":[${count("open", "[1]")}]},""" else ""}
    {"id":"inter","type":"InterstitialAdUnit","canDisable":true,"placements":[${count("always", "[1]")},
      ${count("cnt", "[2]")},${count("one", "[2]", true)},{"id":"tim","fireFunction":{"type":"time","value":30}},
      {"id":"prob","fireFunction":{"type":"probability","value":100}},{"id":"half","fireFunction":{"type":"probability","value":50}}]},
    {"id":"video","type":"VideoAdUnit","placements":[${count("reward", "[1]")}]},
    {"id":"banner","type":"BannerAdUnit","placements":[{"id":"bnr"}]},
    {"id":"native","type":"NativeAdUnit","placements":[{"id":"nat"}]}]},
    {"id":"o","type":"other","expirationTime":0,"units":[{"id":"foreign","type":"InterstitialAdUnit","placements":[${count("foreign", "[1]")}]}]}]}"""

  /**
   * Runs every task queued on the paused main looper; callbacks posted there show up in rec.events
   * only after this.
   */
  private fun idle() = shadowOf(Looper.getMainLooper()).idle()

  /**
   * A fresh activity and resetAll come before the networks are added, so nothing from an earlier
   * test stays in the AdManager object; networks above 1 adds the same network class again.
   */
  private fun start(json: String = settings(), networks: Int = 1) {
    activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    AdManager.resetAll()
    repeat(networks) { AdManager.addNetwork(AdMobAdNetwork::class.java) }
    AdManager.loadJson(json).init(activity, rec)
  }

  /**
   * A null placement list loads every takeover unit, the reward video included, as the checks of
   * isVideoRewardReady after it expect.
   */
  private fun loadTakeovers() {
    AdManager.loadTakeoverAds(activity, null, rec)
    idle()
  }

  /**
   * Returns the answer showAd gave before idling; the idle then delivers the show callbacks.
   */
  private fun show(name: String) = AdManager.showAd(name, activity, rec).also { idle() }

  /** The process goes to the background (ProcessLifecycleOwner's ON_STOP). */
  private fun minimize() = (ProcessLifecycleOwner.get().lifecycle as LifecycleRegistry).run {
    // ON_STOP only leads to a callback from a started state, so the registry is moved to started
    // first, and each call reaches the stopped state again.
    handleLifecycleEvent(Lifecycle.Event.ON_START)
    handleLifecycleEvent(Lifecycle.Event.ON_STOP)
  }

  private fun withBanner(): AdManagerBanner {
    // The banner reads its placement from the placement_id attribute; adding it to the content
    // view attaches it to the activity's window.
    val attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.placement_id, "bnr").build()
    return AdManagerBanner(activity, attrs).also { activity.setContentView(FrameLayout(activity).apply { addView(it) }) }
  }

  /**
   * Dispatchers.Unconfined makes the collector subscribe before record returns. A
   * CopyOnWriteArrayList is used because emissions may arrive on another thread while the test
   * reads the list. Each entry is the state's class name and its name, as "Loaded open".
   */
  private fun record(flow: Flow<AdState>): List<String> = CopyOnWriteArrayList<String>().also { seen ->
    jobs += GlobalScope.launch(Dispatchers.Unconfined) { flow.collect { seen += "${it.javaClass.simpleName} ${it.name}" } }
  }

  private fun assertStates(seen: List<String>, vararg expected: String) {
    assertEquals(expected.toList(), seen)
  }

  /**
   * The GlobalScope collectors are not bound to the test, so they are cancelled here; otherwise
   * they would keep collecting into later tests.
   */
  @After
  fun tearDown() = jobs.forEach { it.cancel() }

  /**
   * The builder calls return AdManager itself so they chain, and the settings loaded before init
   * are the ones it uses.
   */
  @Test
  fun setupReadsTheSettingsOfAddedNetworkTypesOnly() {
    AdManager.resetAll()
    val manager = AdManager.addNetwork(AdMobAdNetwork::class.java).loadJson(settings())
      .addTestDevice(arrayListOf("device")).setUserAge(30)
    assertSame(AdManager, manager)
    activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    AdManager.init(activity, rec)
    loadTakeovers()
    // count [2] is not due at the first show, time and probability 100 are; the "other" network is ignored
    assertEquals(listOf(false, true, true, false), listOf("cnt", "tim", "prob", "foreign").map(AdManager::shouldShowAd))
    assertFalse("loaded foreign" in rec.events)
    // The base class BaseAdNetwork itself is refused with NoModuleFoundException.
    assertThrows(NoModuleFoundException::class.java) { AdManager.addNetwork(BaseAdNetwork::class.java) }
  }

  @Test
  fun initReportsOnceEveryNetworkIsInitialised() {
    // Cleared first, so only an emission caused by this start can be in the replay cache.
    StateFlows.networkStatusState.resetReplayCache()
    start(networks = 2)
    // Nothing is reported before the main looper runs; after it, a single init covers both
    // networks.
    assertEquals(emptyList<String>(), rec.events)
    idle()
    assertEquals(listOf("init"), rec.events)
    // AllInitialized may arrive outside the main looper, so the cache is polled up to 200 times at
    // 10 ms, about two seconds.
    repeat(200) { if (StateFlows.networkStatusState.replayCache.isEmpty()) Thread.sleep(10) }
    assertEquals(listOf(AllInitialized), StateFlows.networkStatusState.replayCache)
  }

  @Test
  fun appOpenLoadsShowsAndShowsAgainOnResumeAfterMinimize() {
    start()
    idle()
    // Nothing beyond init is reported until idle, when the app open and the takeovers load.
    AdManager.initAllAdsWithAppOpen(activity, rec, rec)
    assertEquals(listOf("init"), rec.events)
    idle()
    assertTrue(rec.events.containsAll(listOf("open loaded", "loaded always")))
    rec.events.clear()
    assertTrue(AdManager.showAppOpen(activity, rec))
    idle()
    assertEquals(listOf("showed open", "impression open", "dismissed open"), rec.events)
    AdManager.onResume(activity, rec) // back from the ad: no second show
    idle()
    assertEquals(1, rec.events.count { it == "showed open" })
    // onResume shows the app open again only after the process has stopped.
    minimize()
    AdManager.onResume(activity, rec)
    idle()
    assertEquals(2, rec.events.count { it == "showed open" })
    // The flag skips exactly one following resume: the count stays at 2, and the next minimize and
    // resume show the ad again.
    AdManager.setDisableAppOpenOnNextAppResume()
    minimize()
    AdManager.onResume(activity, rec)
    idle()
    assertEquals(2, rec.events.count { it == "showed open" })
    minimize()
    AdManager.onResume(activity, rec)
    idle()
    assertEquals(3, rec.events.count { it == "showed open" })
  }

  @Test
  fun appOpenFailsToLoadWhenNotConfigured() {
    start(settings(appOpen = false))
    AdManager.initOnlyAppOpen(activity, rec)
    AdManager.loadOnResumeAppOpen(activity, rec)
    idle()
    // Without an AppOpenAdUnit each of the two calls reports open failed once, and nothing can be
    // shown.
    assertEquals(listOf("init", "open failed", "open failed"), rec.events)
    assertFalse(AdManager.showAppOpen(activity, rec))
  }

  @Test
  fun takeoversLoadPerPlacementAndShowWithRewards() {
    start()
    // The list names one placement, yet every placement of the inter unit reports loaded, while
    // the video unit stays unloaded.
    AdManager.loadTakeoverAds(activity, arrayListOf("always"), rec)
    // Loading is posted, so no placement is ready before idle.
    assertFalse(AdManager.shouldShowAd("always"))
    idle()
    assertEquals(listOf("init", "loaded always", "loaded cnt", "loaded one", "loaded tim", "loaded prob", "loaded half"), rec.events)
    assertFalse(AdManager.isVideoRewardReady("reward"))
    rec.events.clear()
    assertTrue(AdManager.showAd("always", activity, rec))
    // A shown placement is not ready again until its unit reloads, which follows the dismissal.
    assertFalse(AdManager.shouldShowAd("always"))
    idle()
    assertEquals(listOf("showed always", "impression always", "dismissed always", "loaded always"), rec.events.take(4))
    assertTrue(AdManager.shouldShowAd("always"))
    loadTakeovers()
    assertTrue(AdManager.isVideoRewardReady("reward"))
    rec.events.clear()
    // The loaded video is taken at once; rewarded comes before dismissed, and the idle reloads the
    // video.
    assertTrue(AdManager.showReward("reward", activity, rec))
    assertFalse(AdManager.isVideoRewardReady("reward"))
    idle()
    assertEquals(listOf("showed reward", "impression reward", "rewarded reward", "dismissed reward"), rec.events.take(4))
    assertTrue(AdManager.isVideoRewardReady("reward"))
  }

  @Test
  fun rewardVideoLoadsOnceAnInitTurnsItOn() {
    start()
    // useRewardVideo = false keeps the video unit from loading; a later plain init turns it on.
    AdManager.init(activity, rec, useRewardVideo = false)
    loadTakeovers()
    assertFalse(AdManager.isVideoRewardReady("reward"))
    AdManager.init(activity, rec)
    loadTakeovers()
    assertTrue(AdManager.isVideoRewardReady("reward"))
  }

  @Test
  fun bannerLoadsAfterFailedAppOpenAndOnResume() {
    start(settings(appOpen = false))
    // The banner view exists before init, and the test expects it to load right after the app open
    // fails for lack of an open unit.
    val banner = withBanner()
    AdManager.setBannerListener(rec)
    idle()
    AdManager.initAllAdsWithAppOpen(activity, rec, rec)
    idle()
    assertTrue("banner bnr" in rec.events)
    rec.events.clear()
    // Each onResume reloads the banner once.
    AdManager.onResume(activity)
    idle()
    assertEquals(listOf("banner bnr"), rec.events)
    // A loaded banner reports 320 by 50.
    assertEquals(Pair(320, 50), AdManager.getBannerSize(activity))
    // A placement that is absent from the settings ends in bannerError, after which getBannerSize
    // gives null.
    banner.placementID = "none"
    AdManager.loadBanner(activity, rec)
    idle()
    assertEquals("banner error none", rec.events.last())
    assertEquals(null, AdManager.getBannerSize(activity))
  }

  @Test
  fun nativeAdsFillTheirParentAndAdapterRows() {
    start()
    val parent = RelativeLayout(activity)
    // The ad reaches parent only when the posted load runs.
    AdManager.loadNativeAd(activity, "nat", parent, R.layout.native_ad_container, rec)
    assertEquals(0, parent.childCount)
    idle()
    assertTrue(parent.findViewById<RelativeLayout>(R.id.nativeContainer) != null)
    // Without a layout the ad is a TextView placed directly in parent.
    AdManager.loadNativeAd(activity, "nat", parent, callback = rec)
    idle()
    assertTrue(parent.getChildAt(0) is TextView)
    // Nothing has been prepared yet, so there is no next ad to set.
    assertFalse(AdManager.setNextNativeAd(activity, "nat", parent))
    AdManager.prepareNativeAds(activity, "nat", 3, rec)
    AdManager.prepareNativeAds(activity, "none", 2, rec)
    idle()
    // Each loadNativeAd adds one native 1, then come the prepared count for nat and native none
    // for the unknown placement.
    assertEquals(listOf("init", "native 1", "native 1", "native 3", "native none"), rec.events)
    assertFalse(AdManager.setNextNativeAd(activity, "none", parent))
    // The adapter holds only the native item, so its own createViewHolder must never run; the
    // native view type is created and bound by AdManagerAdapter itself.
    val adapter = object : AdManagerAdapter(listOf(AdManagerAdapterItem.NativeAdItem), nativePlacementId = "nat", nativeLoadingDuration = 0) {
      override fun createViewHolder(inflater: android.view.LayoutInflater, parent: android.view.ViewGroup, viewType: Int) = throw AssertionError()
      override fun bind(viewHolder: androidx.recyclerview.widget.RecyclerView.ViewHolder, position: Int) {}
    }
    val row = adapter.onCreateViewHolder(FrameLayout(activity), AdManagerAdapter.NATIVE_AD)
    adapter.onBindViewHolder(row, 0)
    // Binding fills nativeContainer with exactly one ad view.
    assertEquals(1, row.itemView.findViewById<RelativeLayout>(R.id.nativeContainer).childCount)
  }

  @Test
  fun disabledAdsStopOnlyUnitsThatCanBeDisabled() {
    start()
    AdManager.setAdsDisabled(activity)
    assertEquals(false, AdManager.isAdsEnabled())
    AdManager.initAllAdsWithAppOpen(activity, rec, rec)
    idle()
    // With ads off, units marked canDisable neither load nor show: the app open fails and the
    // inter unit stays silent, while the video, which has no canDisable, still loads.
    assertEquals(listOf("init", "open failed", "loaded reward"), rec.events)
    assertFalse(show("always"))
    AdManager.setAdsEnabled(activity)
    assertEquals(true, AdManager.isAdsEnabled())
    // Enabling ads again takes effect at the next load.
    loadTakeovers()
    assertTrue(show("always"))
  }

  @Test
  fun stateFlowsCarryLoadsAndShowsByName() {
    // Replays from earlier tests are cleared, so each list starts with this test's states.
    with(StateFlows) { listOf(appOpenState, interstitialState, bannerState, videoRewardState, nativeState) }
      .forEach { it.resetReplayCache() }
    start()
    withBanner()
    // Flows are picked by name: inter is a unit id, always a placement id, then bnr and nat; other
    // matches nothing.
    val open = record(AdManager.provideAppOpenFlow())
    val unit = record(AdManager.provideInterstitialFlow("inter"))
    val placement = record(AdManager.provideInterstitialFlow("always"))
    val video = record(AdManager.provideVideoRewardFlow())
    val banner = record(AdManager.provideBannerFlow("bnr"))
    val other = record(AdManager.provideBannerFlow("other"))
    val native = record(AdManager.provideNativeFlow("nat"))
    idle()
    AdManager.initAllAdsWithAppOpen(activity, rec, rec)
    idle()
    AdManager.loadBanner(activity)
    AdManager.loadNativeAd(activity, "nat", RelativeLayout(activity))
    AdManager.showAppOpen(activity)
    AdManager.showAd("always", activity)
    AdManager.showReward("reward", activity)
    idle()
    // each list in the order of its states; a shown ad's unit loads again after its dismissal
    assertStates(open, "Loading open", "Loaded open", "Showed open", "Dismissed open", "Loading open", "Loaded open")
    assertStates(unit, "Loading inter", "Loaded inter", "Loading inter", "Loaded inter")
    assertStates(placement, "Showed always", "Dismissed always")
    assertStates(video, "Loading video", "Loaded video", "Showed reward", "Dismissed reward", "Loading video", "Loaded video")
    assertStates(banner, "Loading bnr", "Loaded bnr")
    // Loading native into a parent counts as Showed.
    assertStates(native, "Loading nat", "Loaded nat", "Showed nat")
    assertEquals(emptyList<String>(), other)
  }

  @Test
  fun lifecycleCallsAndResetAllDropTheNetworks() {
    start()
    loadTakeovers()
    // onPause and onDestroy keep the loaded ads; only resetAll drops the networks, after which
    // nothing is ready or shown.
    AdManager.onPause(activity)
    AdManager.onDestroy(activity)
    assertTrue(AdManager.isVideoRewardReady("reward"))
    AdManager.resetAll()
    assertFalse(AdManager.isVideoRewardReady("reward"))
    assertFalse(AdManager.showAd("always", activity, rec))
  }

  @Test
  fun countFireFunctionFiresAtItsValuesWrapsAndKeepsItsCountInPrefs() {
    start()
    loadTakeovers()
    // values [2] fires on the second attempt only; the third attempt wraps the count back to 1,
    // which is stored in Prefs under the placement id.
    assertEquals(listOf(false, true, false), List(3) { show("cnt") })
    assertEquals(1, Prefs.getInt("cnt", -1))
    // Loading the settings again keeps the stored count, so the next attempt is the second one and
    // fires.
    AdManager.loadJson(settings())
    assertTrue(show("cnt"))
    // A singleSession count fires the same way but stores nothing, so Prefs returns the default
    // -1.
    assertEquals(listOf(false, true), List(2) { show("one") })
    assertEquals(-1, Prefs.getInt("one", -1))
  }

  @Test
  fun timeFireFunctionWaitsItsSecondsSinceTheLastShow() {
    start()
    loadTakeovers()
    // After a show, the next attempt within 30 s is refused; moving tim_time, the last show in
    // milliseconds, 31 s back lets it fire again.
    assertEquals(listOf(true, false), List(2) { show("tim") })
    Prefs.setLong("tim_time", System.currentTimeMillis() - 31000)
    assertTrue(show("tim"))
  }

  @Test
  fun probabilityFireFunctionDrawsOnceUntilShown() {
    start()
    loadTakeovers()
    // Probability 100 fires every time.
    assertEquals(listOf(true, true), List(2) { show("prob") })
    // Probability 50 is drawn once and the result kept while the ad is not shown, so 20 further
    // calls give the same answer.
    val first = AdManager.shouldShowAd("half")
    assertEquals(List(20) { first }, List(20) { AdManager.shouldShowAd("half") })
  }

  @Test
  fun takeoversKeepTheMinimumGap() {
    start(settings(minTime = 30))
    AdManager.initAllAdsWithAppOpen(activity, rec, rec)
    idle()
    assertTrue(AdManager.showAppOpen(activity, rec))
    idle()
    rec.events.clear()
    // With showTakeOverMinTime 30, neither a takeover nor a second app open is allowed right after
    // the app open; the app open's refusal reports -1 as its place name.
    assertFalse(AdManager.shouldShowAd("always"))
    assertFalse(show("always"))
    assertFalse(AdManager.showAppOpen(activity, rec))
    assertEquals(listOf("not always", "not -1"), rec.events)
    // a count attempt that is not due is still counted during the gap
    assertFalse(show("cnt"))
    assertEquals(1, Prefs.getInt("cnt", -1))
  }

  @Test
  fun nothingShowsWhileMinimized() {
    start()
    AdManager.initAllAdsWithAppOpen(activity, rec, rec)
    idle()
    rec.events.clear()
    minimize()
    // While the process is stopped every show is refused without not-showed callbacks, and the
    // only event is the minimized report.
    assertFalse(show("always"))
    assertFalse(AdManager.showAppOpen(activity, rec))
    assertFalse(AdManager.showReward("reward", activity, rec))
    idle()
    assertEquals(listOf("minimized"), rec.events)
  }
}
