/*
 * Stores the library's ints, longs and booleans in one private file, "ad_manager_prefs"; init must
 * run before use, and until then every setter quietly does nothing.
 */
package com.ads.commonmanagers

import android.content.Context
import android.content.SharedPreferences

/** The library's SharedPreferences; a getter gives null before init. */
object Prefs {
  private var prefs: SharedPreferences? = null

  fun init(context: Context) {
    prefs = context.applicationContext.getSharedPreferences("ad_manager_prefs", Context.MODE_PRIVATE)
  }

  fun isInit() = prefs != null

  fun getInt(key: String, default: Int): Int? = prefs?.getInt(key, default)
  /**
   * apply updates the in-memory values at once and writes to disk in the background, so a getter
   * called right after sees the new value.
   */
  fun setInt(key: String, value: Int) = prefs?.edit()?.putInt(key, value)?.apply()

  fun getLong(key: String, default: Long): Long? = prefs?.getLong(key, default)
  fun setLong(key: String, value: Long) = prefs?.edit()?.putLong(key, value)?.apply()

  fun getBoolean(key: String, default: Boolean): Boolean? = prefs?.getBoolean(key, default)
  fun setBoolean(key: String, value: Boolean) = prefs?.edit()?.putBoolean(key, value)?.apply()
}
