package com.ads.common

/**
 * App mediation settings
 */
data class Settings(
  /** list of ad network details */
  val networks: List<Network>,

  val otherUnitsLoadDelay: Int,
  val showTakeOverMinTime: Int
)
