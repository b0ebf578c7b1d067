/*
 * Builds the shared Gson; whenever a FireFunction is asked for, it deserializes the same JSON
 * again as the subclass picked from "type".
 */
package com.ads.admanager

import com.ads.common.placements.CountFireFunction
import com.ads.common.placements.FireFunction
import com.ads.common.placements.ProbabilityFireFunction
import com.ads.common.placements.TimeFireFunction
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonDeserializer
import com.google.gson.JsonParseException

/** Reads the mediation settings; a fire function's "type" (count, time, probability) picks its class. */
internal val gson: Gson = GsonBuilder()
  .registerTypeAdapter(FireFunction::class.java, JsonDeserializer { json, _, context ->
    val kind = when (val type = json.asJsonObject.get("type")?.asString) {
      "count" -> CountFireFunction::class.java
      "time" -> TimeFireFunction::class.java
      "probability" -> ProbabilityFireFunction::class.java
      else -> throw JsonParseException("unknown fire function type $type")
    }
    // Asking for the concrete class, not FireFunction, keeps this adapter from being called again;
    // a missing "type" ends in the else branch.
    context.deserialize<FireFunction>(json, kind)
  })
  .create()
