/*
 * Sets the contract a network module fulfils for each ad format: app open, takeover, rewarded
 * video, banner and native. The caller passes the activity or context and a nullable listener, and
 * outcomes arrive through that listener rather than through the returned Boolean.
 */
package com.ads.commonmanagers.units

import android.app.Activity
import android.content.Context
import android.widget.RelativeLayout
import com.ads.admanager.AdManagerBanner
import com.ads.commonmanagers.listeners.IAdListener
import com.ads.commonmanagers.listeners.IAppOpenLoadListener
import com.ads.commonmanagers.listeners.IBannerListener
import com.ads.commonmanagers.listeners.INativeListener
import com.ads.commonmanagers.listeners.IRewardListener

/** What a network serves; each call answers whether this network took it on. */
interface IAppOpenUnit {
  fun loadAppOpen(activity: Activity, loadListener: IAppOpenLoadListener?): Boolean
  fun loadOnResumeAppOpen(activity: Activity, loadListener: IAppOpenLoadListener?): Boolean
  fun showAppOpenAd(activity: Activity, listener: IAdListener?, onResume: Boolean): Boolean
}

interface ITakeoverUnit {
  fun showAd(name: String, activity: Activity, listener: IAdListener?): Boolean
}

interface IVideoRewardUnit {
  fun showVideoReward(name: String, activity: Activity, listener: IRewardListener?): Boolean
  /**
   * A plain query with no listener, so it can be checked before calling showVideoReward.
   */
  fun isVideoRewardLoaded(name: String): Boolean
}

interface IBannerUnit {
  fun loadBanner(activity: Activity, placementId: String, banner: AdManagerBanner, listener: IBannerListener?): Boolean
  /** width and height in dp, or null when this network has no banner for the placement */
  fun getBannerSize(activity: Activity, placementId: String, banner: AdManagerBanner): Pair<Int, Int>?
}

interface INativeUnit {
  /**
   * loadNativeAd gets the target view with the request, while prepareNativeAds asks for
   * numberOfAds ads with no view and setNativeAd names the view and a position later.
   */
  fun loadNativeAd(activity: Activity, name: String, callback: INativeListener?, parentView: RelativeLayout, nativeViewId: Int): Boolean
  fun prepareNativeAds(activity: Activity, name: String, numberOfAds: Int, callback: INativeListener?): Boolean
  fun setNativeAd(context: Context, name: String, parentView: RelativeLayout, nativeViewId: Int, position: Int): Boolean
}
