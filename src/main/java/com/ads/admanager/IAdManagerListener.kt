/*
 * Callbacks for when every ad network is initialized and when the app is minimized.
 */
package com.ads.admanager

interface IAdManagerListener {
  fun allAdNetworkInitialized()
  fun onAppMinimized()
}
