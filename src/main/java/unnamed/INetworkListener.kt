/*
 * Receives the BaseAdNetwork itself, so one listener can tell several networks apart.
 */
package unnamed

import com.ads.commonmanagers.BaseAdNetwork

/** Told by a network once its initManager has finished. */
interface INetworkListener {
  fun onAdNetworkInitialized(baseAdNetwork: BaseAdNetwork)
}
