/*
 * Runs a set of ad network modules behind one singleton. Networks are registered by class and
 * configured from JSON settings, then initialized against an activity. They are then asked in
 * registration order to load and show app-open, interstitial, reward, banner and native units.
 * Most calls use any, so they stop at the first network that reports success. Shared flags track
 * whether the process went to the background, whether the last show put an ad on screen, whether
 * the app-open phase has finished, and when the last full-screen ad appeared, which throttles
 * later shows. The expected order is addNetwork, loadJson, init, then an app-open entry point,
 * with onResume forwarded by the host.
 */
package com.ads.admanager

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.RelativeLayout
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import androidx.lifecycle.ProcessLifecycleOwner
import com.ads.admanager.exceptions.NoModuleFoundException
import com.ads.common.Settings
import com.ads.common.units.general.UnitType
import com.ads.commonmanagers.BaseAdNetwork
import com.ads.commonmanagers.Prefs
import com.ads.commonmanagers.allViewsOfTypeT
import com.ads.commonmanagers.getMainContainer
import com.ads.commonmanagers.listeners.IAdListener
import com.ads.commonmanagers.listeners.IAppOpenLoadListener
import com.ads.commonmanagers.listeners.IBannerListener
import com.ads.commonmanagers.listeners.INativeListener
import com.ads.commonmanagers.listeners.IRewardListener
import com.ads.commonmanagers.listeners.ITakeoverAdLoadListener
import com.ads.commonmanagers.states.AdState
import com.ads.commonmanagers.states.AllInitialized
import com.ads.commonmanagers.states.NetworkState
import com.ads.commonmanagers.states.StateFlows
import com.ads.commonmanagers.states.emitInGlobalScope
import com.ads.commonmanagers.units.IAppOpenUnit
import com.ads.commonmanagers.units.IBannerUnit
import com.ads.commonmanagers.units.INativeUnit
import com.ads.commonmanagers.units.ITakeoverUnit
import com.ads.commonmanagers.units.IVideoRewardUnit
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.filter
import unnamed.INetworkListener
import kotlin.jvm.kotlin

object AdManager : INetworkListener,LifecycleObserver {

  /**
   * Registers with the process lifecycle on first access to the object, so an ON_STOP of the whole
   * process, not of a single activity, reaches appMinimize.
   */
  init {
    ProcessLifecycleOwner.get().lifecycle.addObserver(this)
  }

  /**
   * Assigned only by loadJson; any path that reads the delay or minimum-gap values before that
   * throws UninitializedPropertyAccessException.
   */
  private lateinit var settings: Settings

  /**
   * While true, showAd, showReward and showAppOpen show nothing and return the previous adVisible
   * value; cleared by init and onResume.
   */
  private var appIsMinimized = false
  /**
   * Result of the last show attempt; onResume reads it so that coming back from a full-screen ad
   * does not also open an app-open ad, then clears it.
   */
  private var adVisible = false
  private val adNetworks = arrayListOf<BaseAdNetwork>()
  private var adManagerListener : IAdManagerListener?=null
  /**
   * Gates loadBanner so banners wait for the app-open phase; set false while an app-open load is
   * requested and true by every completion path and by loadTakeoverAds.
   */
  internal var appOpenLoadFinished = false
  private var useAppOpen = true
  private var disableAppOpenOnNextResume = false
  private var bannerListener: IBannerListener?=null
  private var useRewardVideo = true
  private var useBanner : Boolean = true
  private var automaticLoadBanner : Boolean = true
  /**
   * Wall-clock millis of the last successful app-open or interstitial show; -1 means none yet,
   * which disables the minimum-gap check.
   */
  private var lastTakeOverTime = -1L


  @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
  fun appMinimize() {
    appIsMinimized = true
    adManagerListener?.onAppMinimized()
  }

  fun setUserAge(userAge : Int) : AdManager {
    adNetworks.forEach {it.setUserAge(userAge)}
    return this
  }

  fun addTestDevice(deviceIds: ArrayList<String>) : AdManager{
    adNetworks.forEach {it.addTestDevice(deviceIds)}
    return this
  }

  /**
   * Each settings entry configures the first registered network of the same type; entries with no
   * matching network are skipped, so networks must be added first.
   */
  fun loadJson(json: String): AdManager {
    settings = gson.fromJson(json, Settings::class.java)
    settings.networks.forEach { network ->
      adNetworks.firstOrNull { it.type == network.type }?.setAdNetwork(network)
    }
    return this
  }

  fun loadJsonFromFileName(fileName: String, context: Context): AdManager {
    val json = context.assets.open(fileName)
      .bufferedReader()
      .use { it.readText() }

    return loadJson(json)
  }

  /**
   * Uses the first constructor taking exactly one parameter and passes this manager to it; any
   * exception while finding or calling it becomes NoModuleFoundException.
   */
  fun <T: BaseAdNetwork> addNetwork(kClass: Class<T>): AdManager {
    return try {
      val networkKotlinClass = kClass.kotlin
      val networkConstructor = networkKotlinClass.constructors.first{it.parameters.size == 1}

      val networkManager = networkConstructor.call(this)
      adNetworks.add(
        networkManager
      )
      this
    } catch(e: Exception) {
      throw NoModuleFoundException("Module named ${kClass.simpleName} not found")
    }
  }

  /**
   * Each use flag ends up true only when the caller asks for it and at least one registered
   * network implements that unit interface.
   */
  fun init(
    activity: Activity,
    listener: IAdManagerListener? = null,
    useAppOpen: Boolean = true,
    useRewardVideo : Boolean = true,
    useBanner : Boolean = true,
    automaticBanner : Boolean = true
  ) : AdManager {

    appIsMinimized = false
    this.useAppOpen = adNetworks.any { it is IAppOpenUnit } && useAppOpen
    // With app-open off nothing would ever end the app-open phase, so it is marked finished here
    // to let banners load.
    if (!this.useAppOpen) appOpenLoadFinished = true
    this.useRewardVideo = adNetworks.any { it is IVideoRewardUnit } && useRewardVideo
    this.useBanner = adNetworks.any { it is IBannerUnit } && useBanner
    this.automaticLoadBanner = automaticBanner

    Prefs.init(activity)
    adManagerListener = listener
    adNetworks.forEach { it.initManager(activity) }
    return this
  }

  /**
   * Called by each network as it finishes; the state is emitted only once every registered network
   * reports isInit, and again on any later call.
   */
  override fun onAdNetworkInitialized(baseAdNetwork: BaseAdNetwork) {
    if (adNetworks.all { it.isInit }) {
      provideNetworkState().emitInGlobalScope(AllInitialized)
      adManagerListener?.allAdNetworkInitialized()
    }
  }

  /**
   * With app-open enabled, the shared completion path runs from either load callback, so it runs
   * whether the load succeeds or fails.
   */
  fun initAllAdsWithAppOpen(
    activity: Activity,
    appOpenLoadListener: IAppOpenLoadListener? = null,
    takeoverAdLoadListener: ITakeoverAdLoadListener? = null
  ) {

    if (useAppOpen) {
      loadAppOpen(
        activity,
        object : IAppOpenLoadListener {
          override fun onAppOpenLoaded() {
            startLoadOtherAdsAfterAppOpen(
              activity,
              appOpenLoadL = appOpenLoadListener,
              iTakeoverAdLoadListener = takeoverAdLoadListener
            )
          }

          override fun onAppOpenFailedToLoad(errorMessage: String?) {
            startLoadOtherAdsAfterAppOpen(activity, errorMessage, true, appOpenLoadListener, takeoverAdLoadListener)
          }
        }
      )
      // Takeover ads are also loaded after the configured delay, whatever the app open result
      Handler(Looper.getMainLooper()).postDelayed({
        loadTakeoverAds(activity, null, takeoverAdLoadListener)
      }, (settings.otherUnitsLoadDelay * 1000).toLong())
    }
    else {
      // Routed as an error so the caller's listener gets the failure message and the automatic
      // banner load below still runs.
      startLoadOtherAdsAfterAppOpen(activity, "App open not use in this session!", true, appOpenLoadListener, takeoverAdLoadListener)
    }
  }

  /**
   * Marks the phase finished before loadBanner, which checks that flag. On error the banner is
   * loaded here; on success it is left to onResume or the caller. Takeover units load in both
   * cases.
   */
  internal fun startLoadOtherAdsAfterAppOpen(
    activity: Activity,
    errorMessage: String? = null,
    error: Boolean = false,
    appOpenLoadL: IAppOpenLoadListener? = null,
    iTakeoverAdLoadListener: ITakeoverAdLoadListener? = null
  ) {

    appOpenLoadFinished = true

    if (error) {
      appOpenLoadL?.onAppOpenFailedToLoad(errorMessage)
      if (automaticLoadBanner)
        loadBanner(activity, bannerListener)
    }
    else {
      appOpenLoadL?.onAppOpenLoaded()
    }

    loadTakeoverAds(activity,null, iTakeoverAdLoadListener)
  }

  /**
   * Loads only the app-open unit; the wrapper sets the flag before the caller hears back. If
   * app-open is disabled, loadAppOpen does nothing and neither callback fires.
   */
  fun initOnlyAppOpen(
    activity: Activity,
    innerLoadListener: IAppOpenLoadListener?=null
  ) {
    loadAppOpen(activity, object : IAppOpenLoadListener {
      override fun onAppOpenLoaded() {
        appOpenLoadFinished = true
        innerLoadListener?.onAppOpenLoaded()
      }

      override fun onAppOpenFailedToLoad(errorMessage: String?) {
        appOpenLoadFinished = true
        innerLoadListener?.onAppOpenFailedToLoad(errorMessage)
      }
    })
  }

  fun loadTakeoverAds(
    activity: Activity,
    names: ArrayList<String>? = null,
    takeoverAdLoadListener: ITakeoverAdLoadListener?=null
  ): AdManager {

    // Every network gets the request (forEach, not any), with the reward flag chosen in init.
    appOpenLoadFinished = true
    adNetworks.forEach {
      it.loadTakeOverAds(activity, names, useRewardVideo, takeoverAdLoadListener)
    }
    return this
  }

  private fun loadAppOpen(
    activity: Activity,
    loadListener: IAppOpenLoadListener?
  ) {
    if (useAppOpen) {
      // Cleared before the request; if no network accepts the load, it stays false until another
      // path sets it.
      appOpenLoadFinished = false
      adNetworks.any { it is IAppOpenUnit && it.loadAppOpen(activity, loadListener) }
    }
  }

  fun loadOnResumeAppOpen(
    activity: Activity,
    loadListener: IAppOpenLoadListener?=null
  ) {
    // Unlike loadAppOpen, this does not check useAppOpen.
    adNetworks.any { it is IAppOpenUnit && it.loadOnResumeAppOpen(activity, loadListener) }
  }

  fun setDisableAppOpenOnNextAppResume() {
    // Consumed by the next onResume, which resets it whatever happens.
    disableAppOpenOnNextResume = true
  }

  fun showAppOpen(activity: Activity, listener: IAdListener? = null) : Boolean {
    return showAppOpenAd(activity, listener, false)
  }

  /**
   * Throttled by the same minimum gap as showAd. On refusal, the first app-open network is told
   * through adShowedForcedByMinTime and the listener receives "-1" as the name.
   */
  private fun showAppOpenAd(
    activity: Activity,
    listener: IAdListener? = null,
    onResume: Boolean
  ) : Boolean {
    if (!appIsMinimized) {

      if (lastTakeOverTime != -1L) {
        val timeSinceLastTakeover = System.currentTimeMillis() - lastTakeOverTime
        if ( timeSinceLastTakeover < settings.showTakeOverMinTime * 1000) {
          adVisible = false
          adNetworks.any { it is IAppOpenUnit && it.adShowedForcedByMinTime(null, UnitType.AppOpenAdUnit) }
          listener?.onAdNotShowed("-1")
          return adVisible
        }
      }

      adVisible = adNetworks.any { it is IAppOpenUnit && it.showAppOpenAd(activity, listener, onResume) }
      if (adVisible) {
        lastTakeOverTime = System.currentTimeMillis()
      }
    }
    return adVisible
  }

  fun setBannerListener(iBannerListener: IBannerListener) {
    bannerListener = iBannerListener
  }

  fun loadBanner(activity: Activity, listener: IBannerListener?=null) {
    // The view is found in the activity's main container and loaded under its own placementID;
    // nothing happens if no AdManagerBanner view exists.
    if (appOpenLoadFinished && useBanner) {
      val banner = activity.getMainContainer()?.allViewsOfTypeT(AdManagerBanner::class)
      if (banner != null) {
        adNetworks.any { it is IBannerUnit && it.loadBanner(activity, banner.placementID, banner, listener) }
      }
    }
  }

  /**
   * Returns the first non-null size from banner-capable networks in order, or null when there is
   * no banner view or no network knows the size.
   */
  fun getBannerSize(activity: Activity) : Pair<Int,Int>? {
    var size : Pair<Int,Int>?=null
    val banner = activity.getMainContainer()?.allViewsOfTypeT(AdManagerBanner::class)
    if (banner != null) {
      for (network in adNetworks) {
        if (network is IBannerUnit) {
          size = network.getBannerSize(activity, banner.placementID, banner)
          if (size != null)
            break
        }
      }
    }
    return size
  }

  /**
   * Throttling example: with showTakeOverMinTime 30, the gap is 30000 ms, so a show at t=0
   * followed by a call at t=12000 is refused, and the listener gets onAdNotShowed(name).
   */
  fun showAd(name: String, activity: Activity, listener: IAdListener?=null) : Boolean {
    if (!appIsMinimized) {

      if (lastTakeOverTime != -1L) {
        val timeSinceLastTakeover = System.currentTimeMillis() - lastTakeOverTime
        if ( timeSinceLastTakeover < settings.showTakeOverMinTime * 1000) {
          adVisible = false
          adNetworks.any { it is ITakeoverUnit && it.adShowedForcedByMinTime(name, UnitType.InterstitialAdUnit) }
          listener?.onAdNotShowed(name)
          return adVisible
        }
      }
      adVisible = adNetworks.any { it is ITakeoverUnit && it.showAd(name, activity, listener) }
      if (adVisible) {
        lastTakeOverTime = System.currentTimeMillis()
      }
    }
    return adVisible
  }

  /**
   * A pure query: it ignores appIsMinimized and changes no state, but applies the same minimum gap
   * as showAd.
   */
  fun shouldShowAd(name: String) : Boolean {
    if (lastTakeOverTime != -1L) {
      val timeSinceLastTakeover = System.currentTimeMillis() - lastTakeOverTime
      if ( timeSinceLastTakeover < settings.showTakeOverMinTime * 1000) {
        return false
      }
    }
    return adNetworks.any { it is ITakeoverUnit && it.shouldShowAdForName(name) }
  }

  /**
   * Not throttled and does not update lastTakeOverTime; setting adVisible still stops the next
   * onResume from showing an app-open ad.
   */
  fun showReward(name: String, activity: Activity, listener: IRewardListener?=null) : Boolean {
    if (!appIsMinimized) {
      adVisible = adNetworks.any { it is IVideoRewardUnit && it.showVideoReward(name, activity, listener) }
    }
    return adVisible
  }

  fun isVideoRewardReady(name: String) = adNetworks.any { it is IVideoRewardUnit && it.isVideoRewardLoaded(name) }

  /**
   * Native calls return true as soon as one native-capable network handles the request.
   */
  fun loadNativeAd(
      activity: Activity,
      name: String,
      parentView: RelativeLayout,
      nativeViewId: Int = -1,
      callback: INativeListener?=null
  ): Boolean  = adNetworks.any{it is INativeUnit && it.loadNativeAd(activity, name, callback, parentView, nativeViewId)}

  fun prepareNativeAds(
    activity: Activity,
    name: String,
    numberOfAds: Int = 5,
    callback: INativeListener?=null
  ): Boolean = adNetworks.any{it is INativeUnit && it.prepareNativeAds(activity, name, numberOfAds, callback)}

  fun setNextNativeAd(
    context: Context,
    name: String,
    parentView: RelativeLayout,
    nativeViewId: Int = -1,
    position: Int = -1
  ): Boolean = adNetworks.any{it is INativeUnit && it.setNativeAd(context, name, parentView, nativeViewId, position)}

  /**
   * Initializes Prefs on demand, so this and setAdsDisabled work before init.
   */
  fun setAdsEnabled(context: Context): AdManager {
    if (!Prefs.isInit())
      Prefs.init(context)

    Prefs.setBoolean("ADS_ENABLED", true)
    return this
  }

  fun setAdsDisabled(context: Context): AdManager {
    if (!Prefs.isInit())
      Prefs.init(context)

    Prefs.setBoolean("ADS_ENABLED", false)
    return this
  }

  /**
   * Defaults to true when the flag was never written.
   */
  fun isAdsEnabled() = Prefs.getBoolean("ADS_ENABLED", true)

  fun provideNetworkState(): MutableSharedFlow<NetworkState> = StateFlows.networkStatusState

  fun provideAppOpenFlow(): MutableSharedFlow<AdState> = StateFlows.appOpenState

  /**
   * Without a name this returns the shared flow itself; with one, it returns a filtered view that
   * only emits states carrying that name.
   */
  fun provideInterstitialFlow(name: String? = null) : Flow<AdState> {
    return if (name == null)
      StateFlows.interstitialState
    else
      StateFlows.interstitialState.filter { it.name == name }
  }

  fun provideBannerFlow(name: String? = null) : Flow<AdState> {
    return if (name == null)
      StateFlows.bannerState
    else
      StateFlows.bannerState.filter { it.name == name }
  }

  fun provideVideoRewardFlow(name: String? = null) : Flow<AdState> {
    return if (name == null)
      StateFlows.videoRewardState
    else
      StateFlows.videoRewardState.filter { it.name == name }
  }

  fun provideNativeFlow(name: String? = null) : Flow<AdState> {
    return if (name == null)
      StateFlows.nativeState
    else
      StateFlows.nativeState.filter { it.name == name }
  }

  /**
   * Networks resume first, then the banner reloads, then an app-open ad is shown only when
   * returning from background with no ad just shown and no one-time disable. For example, leaving
   * the app while an interstitial is on screen leaves adVisible true, so no app-open ad follows.
   */
  fun onResume(activity: Activity, listener: IAdListener?=null) {
    adNetworks.forEach { it.onResume(activity) }

    if (automaticLoadBanner)
      loadBanner(activity, bannerListener)

    if (appIsMinimized && !adVisible
      && !disableAppOpenOnNextResume) {
      appIsMinimized = false
      showAppOpenAd(activity, listener, true)
    }
    // Reset whether or not an ad was shown, so each flag applies to a single resume.
    adVisible = false
    disableAppOpenOnNextResume = false
    appIsMinimized = false
  }

  fun onPause( activity: Activity ) =
    adNetworks.forEach{ it.onPause( activity )}

  fun onDestroy( activity: Activity ) =
    adNetworks.forEach{ it.onDestroy( activity )}

  /**
   * Removes every network, so addNetwork and init must run again. settings, useBanner and
   * automaticLoadBanner keep their current values.
   */
  fun resetAll() {
    adNetworks.forEach { it.resetAll();it.resetDefault() }
    adNetworks.clear()
    appIsMinimized = false
    adVisible = false
    adManagerListener = null
    appOpenLoadFinished = false
    useAppOpen = true
    disableAppOpenOnNextResume = false
    bannerListener = null
    useRewardVideo = true
    lastTakeOverTime = -1L
  }
}
