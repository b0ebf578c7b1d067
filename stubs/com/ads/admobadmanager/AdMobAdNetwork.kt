/*
 * Tracks ad state in two collections shared by all formats. A load adds the unit's id to loaded
 * once its posted main-thread callback runs, and a successful show removes it, so a show succeeds
 * only after a load's callback has run and before resetAll clears the set. Each successful show
 * posts its callbacks and then reloads the same unit, which adds the id again for the next show.
 * Native ads use prepared instead: prepareNativeAds stores a count, and setNativeAd fills the view
 * only while that count is above zero.
 */
package com.ads.admobadmanager

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import com.ads.admanager.AdManagerBanner
import com.ads.common.units.general.AdUnit
import com.ads.common.units.general.UnitType
import com.ads.commonmanagers.AdImpressionData
import com.ads.commonmanagers.BaseAdNetwork
import com.ads.commonmanagers.listeners.IAdListener
import com.ads.commonmanagers.listeners.IAppOpenLoadListener
import com.ads.commonmanagers.listeners.IBannerListener
import com.ads.commonmanagers.listeners.INativeListener
import com.ads.commonmanagers.listeners.IRewardListener
import com.ads.commonmanagers.states.AdState
import com.ads.commonmanagers.states.StateFlows
import com.ads.commonmanagers.states.emitInGlobalScope
import com.ads.commonmanagers.units.IAppOpenUnit
import com.ads.commonmanagers.units.IBannerUnit
import com.ads.commonmanagers.units.INativeUnit
import com.ads.commonmanagers.units.ITakeoverUnit
import com.ads.commonmanagers.units.IVideoRewardUnit
import kotlinx.coroutines.flow.MutableSharedFlow
import unnamed.INetworkListener

/**
 * A plain stand-in for the AdMob network: the Google Mobile Ads SDK is not served and no ad service
 * is rebuilt, so this serves no real ads. It "loads" only the units that the settings give network
 * type "admob" (a type of unit they lack fails to load), reports results later on the main thread
 * (a loaded banner holds a plain "Ad" view), and shows a full-screen ad as showed, impression and
 * dismissed callbacks when BaseAdNetwork's rules say its placement is due.
 */
class AdMobAdNetwork(networkListener: INetworkListener) : BaseAdNetwork(networkListener),
  IAppOpenUnit, IBannerUnit, INativeUnit, ITakeoverUnit, IVideoRewardUnit {

  private val main = Handler(Looper.getMainLooper())
  private val loaded = HashSet<String>()
  private val prepared = HashMap<String, Int>()

  init {
    type = "admob"
  }

  override fun initManager(activity: Activity) {
    main.post {
      isInit = true
      networkListener.onAdNetworkInitialized(this)
    }
  }

  /** The enabled unit of [type] holding placement [name] (any placement when null). */
  private fun unit(type: UnitType, name: String? = null) = provideUnitsIfExistAndNotDisabled(type)
    ?.firstOrNull { name == null || providePlacementIfExist(it, name) != null }

  /** Loads [unit] (null: none configured) and reports under [name], later on the main thread. */
  private fun load(type: UnitType, unit: AdUnit?, name: String, flow: MutableSharedFlow<AdState>, done: (String?) -> Unit): Boolean {
    flow.emitInGlobalScope(AdState.Loading(name))
    main.post {
      val error = if (unit == null) "No $type configured" else null
      unit?.let { loaded.add(it.id) }
      flow.emitInGlobalScope(if (error == null) AdState.Loaded(name) else AdState.FailedToLoad(name, error))
      done(error)
    }
    return true
  }

  /** Shows the loaded unit of [type] at placement [name] (null: the unit's first placement) when due. */
  private fun show(type: UnitType, name: String?, flow: MutableSharedFlow<AdState>, listener: IAdListener?, reload: (AdUnit) -> Unit): Boolean {
    val unit = unit(type, name) ?: return false
    val placement = (if (name == null) unit.placements.firstOrNull() else providePlacementIfExist(unit, name)) ?: return false
    val shown = unit.id in loaded && shouldShowAd(placement)
    adShowed(placement, shown)
    if (shown) {
      loaded.remove(unit.id)
      flow.emitInGlobalScope(AdState.Showed(placement.id))
      main.post {
        listener?.onAdShowed(placement.id)
        listener?.onAdImpression(placement.id, AdImpressionData("admob", "USD", 0.0))
        if (type == UnitType.VideoAdUnit) (listener as? IRewardListener)?.onUserRewarded(placement.id)
        listener?.onAdDismissed(placement.id)
        flow.emitInGlobalScope(AdState.Dismissed(placement.id))
        reload(unit)
      }
    }
    return shown
  }

  override fun loadAppOpen(activity: Activity, loadListener: IAppOpenLoadListener?): Boolean {
    val unit = unit(UnitType.AppOpenAdUnit)
    return load(UnitType.AppOpenAdUnit, unit, unit?.id ?: "-1", StateFlows.appOpenState) {
      if (it == null) loadListener?.onAppOpenLoaded() else loadListener?.onAppOpenFailedToLoad(it)
    }
  }

  override fun loadOnResumeAppOpen(activity: Activity, loadListener: IAppOpenLoadListener?) =
    loadAppOpen(activity, loadListener)

  override fun showAppOpenAd(activity: Activity, listener: IAdListener?, onResume: Boolean) =
    show(UnitType.AppOpenAdUnit, null, StateFlows.appOpenState, listener) { loadAppOpen(activity, null) }

  override fun loadMyAd(activity: Activity, id: String) = loadTakeover(UnitType.InterstitialAdUnit, id, StateFlows.interstitialState)

  override fun loadMyReward(activity: Activity, id: String) = loadTakeover(UnitType.VideoAdUnit, id, StateFlows.videoRewardState)

  private fun loadTakeover(type: UnitType, id: String, flow: MutableSharedFlow<AdState>) {
    load(type, network?.units?.find { it.id == id }, id, flow) { error ->
      allPlacementIdsForUnitId(id).forEach {
        if (error == null) iTakeoverAdLoadListener?.onTakeoverLoaded(it)
        else iTakeoverAdLoadListener?.onTakeoverFailedToLoad(it, error)
      }
    }
  }

  override fun showAd(name: String, activity: Activity, listener: IAdListener?) =
    show(UnitType.InterstitialAdUnit, name, StateFlows.interstitialState, listener) { loadMyAd(activity, it.id) }

  override fun showVideoReward(name: String, activity: Activity, listener: IRewardListener?) =
    show(UnitType.VideoAdUnit, name, StateFlows.videoRewardState, listener) { loadMyReward(activity, it.id) }

  override fun isVideoRewardLoaded(name: String) = unit(UnitType.VideoAdUnit, name)?.id in loaded

  override fun isAdReady(id: String) = id in loaded

  override fun loadBanner(activity: Activity, placementId: String, banner: AdManagerBanner, listener: IBannerListener?) =
    load(UnitType.BannerAdUnit, unit(UnitType.BannerAdUnit, placementId), placementId, StateFlows.bannerState) {
      if (it == null) put(activity, banner).also { listener?.bannerLoaded(placementId) } else listener?.bannerError(placementId)
    }

  override fun getBannerSize(activity: Activity, placementId: String, banner: AdManagerBanner) =
    unit(UnitType.BannerAdUnit, placementId)?.let { Pair(320, 50) }

  override fun loadNativeAd(activity: Activity, name: String, callback: INativeListener?, parentView: RelativeLayout, nativeViewId: Int) =
    load(UnitType.NativeAdUnit, unit(UnitType.NativeAdUnit, name), name, StateFlows.nativeState) {
      if (it != null) callback?.onNativeNotReady()
      else fill(activity, name, parentView, nativeViewId).let { view -> callback?.onNativeReady(1, listOf(view)) }
    }

  override fun prepareNativeAds(activity: Activity, name: String, numberOfAds: Int, callback: INativeListener?) =
    load(UnitType.NativeAdUnit, unit(UnitType.NativeAdUnit, name), name, StateFlows.nativeState) {
      if (it == null) {
        prepared[name] = numberOfAds
        callback?.onNativeReady(numberOfAds, List(numberOfAds) { name })
      } else callback?.onNativeNotReady()
    }

  override fun setNativeAd(context: Context, name: String, parentView: RelativeLayout, nativeViewId: Int, position: Int): Boolean {
    if ((prepared[name] ?: 0) <= 0) return false
    fill(context, name, parentView, nativeViewId)
    return true
  }

  /** Puts the native ad's layout into [parent] and reports it shown. */
  private fun fill(context: Context, name: String, parent: RelativeLayout, layoutId: Int) =
    put(context, parent, layoutId).also { StateFlows.nativeState.emitInGlobalScope(AdState.Showed(name)) }

  /** Puts the ad's layout (a plain text when the id is -1) into [parent]. */
  private fun put(context: Context, parent: RelativeLayout, layoutId: Int = -1): View {
    val view = if (layoutId == -1) TextView(context).apply { text = "Ad" }
    else LayoutInflater.from(context).inflate(layoutId, parent, false)
    parent.removeAllViews()
    parent.addView(view)
    return view
  }

  override fun setUserAge(userAge: Int) {}
  override fun addTestDevice(mTestDevices: ArrayList<String>) {}
  override fun onDestroy(activity: Activity) {}
  override fun onResume(activity: Activity) {}
  override fun onPause(activity: Activity) {}

  override fun resetAll() {
    loaded.clear()
    prepared.clear()
  }
}
