/*
 * The kinds of ad unit: app open, interstitial, video, banner and native.
 */
package com.ads.common.units.general

enum class UnitType {
  AppOpenAdUnit,
  InterstitialAdUnit,
  VideoAdUnit,
  BannerAdUnit,
  NativeAdUnit
}
