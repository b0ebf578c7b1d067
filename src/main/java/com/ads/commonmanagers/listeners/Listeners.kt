/*
 * Callback interfaces the ad manager reports through: IAdListener follows one shown ad from
 * showing to dismissal, IRewardListener adds the reward, and the others report loading of
 * app-open, takeover, banner and native ads, keyed by placement or place name.
 */
package com.ads.commonmanagers.listeners

import com.ads.commonmanagers.AdImpressionData

interface IAdListener {
  fun onAdShowed(adPlaceName: String)
  fun onAdFailedToShow(adError: String?)
  fun onAdClicked(adPlaceName: String)
  fun onAdNotShowed(adPlaceName: String)
  fun onAdDismissed(adPlaceName: String)
  fun onAdImpression(adPlaceName: String, adImpressionData: AdImpressionData)
}

interface IRewardListener : IAdListener {
  fun onUserRewarded(adPlaceName: String)
}

interface IAppOpenLoadListener {
  fun onAppOpenLoaded()
  fun onAppOpenFailedToLoad(errorMessage: String?)
}

interface ITakeoverAdLoadListener {
  fun onTakeoverLoaded(placementId: String)
  fun onTakeoverFailedToLoad(placementId: String, message: String?)
}

interface IBannerListener {
  fun bannerLoaded(placementId: String)
  fun bannerError(placementId: String)
  fun bannerImpression(placementId: String, adImpressionData: AdImpressionData)
}

interface INativeListener {
  /**
   * nativeAds is typed List<*>, so the element type is left for the caller to cast.
   */
  fun onNativeReady(numberOfAds: Int, nativeAds: List<*>)
  fun onNativeNotReady()
  fun onNativeImpression(placementId: String, adImpressionData: AdImpressionData)
}
