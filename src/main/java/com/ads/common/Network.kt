package com.ads.common

import com.ads.common.units.general.AdUnit

/**
 * the json model : `networks`
 */
data class Network(
  /** network id */
  val id: String,
  /** ad type */
  val type: String,
  /** list of ads for the network */
  val units: List<AdUnit>,
  /**
   * The load fail expiration time,
   * the period between every load attempt
   * */
  val expirationTime: Int,
)
