/*
 * Publishes ad and network states to whoever collects these flows: one flow per ad format carries
 * AdState, another carries NetworkState, and emitInGlobalScope lets plain, non-suspending code
 * emit into them.
 */
package com.ads.commonmanagers.states

import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch

/** An ad's state as the networks report it, for the unit or placement [name]. */
sealed class AdState(val name: String) {
  class Loading(name: String) : AdState(name)
  class Loaded(name: String) : AdState(name)
  class FailedToLoad(name: String, val message: String?) : AdState(name)
  class Showed(name: String) : AdState(name)
  class FailedToShow(name: String, val message: String?) : AdState(name)
  class Dismissed(name: String) : AdState(name)
}

sealed class NetworkState
/**
 * AllInitialized is an object, so there is one instance and collectors can match it by identity.
 */
object AllInitialized : NetworkState()

object StateFlows {
  /**
   * replay = 1 hands a new collector the latest value at once, so a state emitted before it
   * subscribed is still seen.
   */
  val networkStatusState = MutableSharedFlow<NetworkState>(replay = 1)
  val appOpenState = MutableSharedFlow<AdState>(replay = 1)
  val interstitialState = MutableSharedFlow<AdState>(replay = 1)
  val bannerState = MutableSharedFlow<AdState>(replay = 1)
  val videoRewardState = MutableSharedFlow<AdState>(replay = 1)
  val nativeState = MutableSharedFlow<AdState>(replay = 1)
}

/** Emits [value] in the caller's thread, so each flow carries its states in the order of the calls. */
@OptIn(DelicateCoroutinesApi::class)
fun <T> MutableSharedFlow<T>.emitInGlobalScope(value: T) {
  GlobalScope.launch(Dispatchers.Unconfined) { emit(value) }
}
