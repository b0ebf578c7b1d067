/*
 * Models placements and their fire rules: a Placement pairs an id with an optional FireFunction,
 * and each sealed subclass holds the mutable state its rule needs, whether a count, the last show
 * time or a stored yes/no decision.
 */
package com.ads.common.placements

/** A named place in the app where a unit's ad may show, and the rule that decides when. */
class Placement(
  val id: String,
  val fireFunction: FireFunction?
)

/** When a placement fires; the JSON tells the kinds apart by "type": count, time or probability. */
sealed class FireFunction {
  /** false: the state is kept in Prefs across sessions */
  val singleSession: Boolean = false
}

/** Fires when the count of show attempts reaches one of [values]; wraps at the highest. */
class CountFireFunction(val values: List<Int>?) : FireFunction() {
  var count: Int = 0
}

/** Fires once [value] seconds have passed since the last show. */
class TimeFireFunction(val value: Int) : FireFunction() {
  var lastShowTime: Long = 0L
}

/** Fires with a chance of [value] in 100. */
class ProbabilityFireFunction(val value: Int) : FireFunction() {
  var shouldShow: Boolean? = null
}
