/*
 * Abstract base for an ad network adapter. Subclasses supply loading, readiness and lifecycle.
 * This class decides, from the assigned Network's units and placements, what to load and whether
 * to show. Call setAdNetwork first, because every lookup starts from network and yields nothing
 * while it is null. Placement fire functions gate display: shouldShowAdForName reads count, time
 * or probability state, and adShowed advances that state afterwards, saving it through Prefs
 * unless the function is single-session. Units flagged canDisable are skipped while the stored
 * ADS_ENABLED preference is false.
 */
package com.ads.commonmanagers

import android.animation.ValueAnimator
import android.app.Activity
import android.content.Context
import android.util.DisplayMetrics
import android.widget.RelativeLayout
import com.ads.common.Network
import com.ads.common.placements.CountFireFunction
import com.ads.common.placements.Placement
import com.ads.common.placements.ProbabilityFireFunction
import com.ads.common.placements.TimeFireFunction
import com.ads.common.units.general.AdUnit
import com.ads.common.units.general.UnitType
import com.ads.commonmanagers.listeners.ITakeoverAdLoadListener
import java.util.Random
import unnamed.INetworkListener

abstract class BaseAdNetwork(val networkListener: INetworkListener) {
    /**
     * Set by loadTakeOverAds for subclasses to report to, and cleared by resetDefault.
     */
    protected var iTakeoverAdLoadListener: ITakeoverAdLoadListener? = null

    var isInit: Boolean = false
    open fun initManager(activity: Activity) {}

    var network: Network? = null

    /**
     * Ids of units already handed to loadMyAd or loadMyReward; only the keys matter, since every
     * stored value is true.
     */
    private val isTakeOverLoaded by lazy { HashMap<String, Boolean>() }
    fun loadTakeOverAds(
        activity: Activity,
        names: ArrayList<String>?,
        loadRewardVideo: Boolean,
        iLoadListener: ITakeoverAdLoadListener? = null
    ) {
        iTakeoverAdLoadListener = iLoadListener
        // Only enabled interstitial and video units are considered; a null names list loads all of
        // them, while a list loads a unit only if one of its placements has a listed id.
        network?.units?.filter { !isAdDisabled(it) }?.forEach {
            if (it.type == UnitType.InterstitialAdUnit || it.type == UnitType.VideoAdUnit) {
                if (names != null) {
                    for (name in names) {
                        // Several matching names for one unit call loadTakeOverForAdUnit
                        // repeatedly, but isTakeOverLoaded stops any load after the first.
                        if (providePlacementIfExist(it, name) != null) {
                            loadTakeOverForAdUnit(activity, it, loadRewardVideo)
                        }
                    }
                } else {
                    loadTakeOverForAdUnit(activity, it, loadRewardVideo)
                }
            }
        }
    }

    private fun loadTakeOverForAdUnit(activity: Activity, adUnit: AdUnit, loadRewardVideo: Boolean) {
        if (!isTakeOverLoaded.containsKey(adUnit.id)) {
            // Units of any other type are still marked as loaded even though nothing is requested
            // for them.
            when (adUnit.type) {
                UnitType.InterstitialAdUnit -> loadMyAd(activity, adUnit.id)
                UnitType.VideoAdUnit -> if (loadRewardVideo) loadMyReward(activity, adUnit.id) else return
                else -> {}
            }
            // A video unit skipped because loadRewardVideo was false stays unmarked, so a later
            // call with true loads it.
            isTakeOverLoaded[adUnit.id] = true
        }
    }

    var type: String? = null
    fun setAdNetwork(network: Network) {
        this.network = network
    }

    /**
     * Gives null while network is null, and an empty list when no enabled unit has this type.
     */
    protected fun provideUnitsIfExistAndNotDisabled(type: UnitType): List<AdUnit>? {
        return network?.units?.filter { it.type == type && !isAdDisabled(it) }
    }

    protected fun providePlacementIfExist(adUnit: AdUnit?, id: String): Placement? {
        return adUnit?.placements?.find { it.id == id }
    }

    /**
     * Collects placement ids from every unit sharing this id, keeping duplicates; the result is
     * empty while network is null.
     */
    protected fun allPlacementIdsForUnitId(adUnitId: String): ArrayList<String> {
        var placementIds = arrayListOf<String>()
        network?.units?.filter { it.id == adUnitId }?.forEach {
            it.placements.forEach { placementIds.add(it.id) }
        }
        return placementIds
    }

    fun shouldShowAdForName(name: String): Boolean {
        var shouldShow = false
        // Each ready, enabled unit with a placement of this name overwrites the result, so the
        // last such unit in list order decides; units A giving true then B giving false yield
        // false.
        network?.units?.filter { !isAdDisabled(it) && isAdReady(it.id) }?.forEach {
            providePlacementIfExist(it, name)?.let { placement ->
                shouldShow = shouldShowAd(placement)
            }
        }
        return shouldShow
    }

    protected fun shouldShowAd(placement: Placement): Boolean {
        placement.fireFunction?.let {
            when (it) {
                is CountFireFunction -> {
                    // The next show would be count + 1, shown only if that number is listed. A
                    // single-session function uses the in-memory count; otherwise it reads Prefs
                    // keyed by placement id. Example: count 2 and values [3, 6] gives 3, so true.
                    var count = if (it.singleSession) it.count else Prefs.getInt(
                        placement.id,
                        it.count
                    ) ?: 0
                    count++
                    return it.values?.contains(count) ?: false
                }

                is TimeFireFunction -> {
                    var lastShowTime =
                        if (it.singleSession) it.lastShowTime else Prefs.getLong(
                            placement.id + "_time",
                            it.lastShowTime
                        )
                            ?: 0L
                    // The value is in seconds: with value 60 and lastShowTime 1000 ms, the ad
                    // shows only once the clock passes 61000 ms.
                    return System.currentTimeMillis() > (lastShowTime + (it.value * 1000))
                }


                is ProbabilityFireFunction -> {
                    // The draw is cached until adShowed clears it, so repeated checks agree; value
                    // 30 passes when nextInt(100) is 0 to 29, about 30 percent of the time.
                    if (it.shouldShow == null) it.shouldShow = Random().nextInt(100) < it.value
                    return it.shouldShow ?: false
                }

                else -> {}
            }
        }
        return false
    }

    /**
     * The first enabled unit of this type with a matching placement and fire function decides the
     * result.
     */
    fun adShowedForcedByMinTime(name: String?, unitType: UnitType): Boolean {
        provideUnitsIfExistAndNotDisabled(unitType)?.forEach {
            // Without a name, only a unit with a single placement is considered
            val placementId = name ?: if (it.placements.size == 1) it.placements[0].id else ""
            providePlacementIfExist(it, placementId)?.let { placement ->
                placement.fireFunction?.let { fireFunction ->
                    if (fireFunction is CountFireFunction) {
                        // Returns true only when the current count is not a listed value,
                        // recording a show with status false; null values never trigger this.
                        if (fireFunction.values?.contains(fireFunction.count) == false) {
                            adShowed(placement, false)
                            return true
                        }
                    }
                    // Any non-count fire function ends the search with false, without checking
                    // later units.
                    return false
                }
            }
        }
        return false
    }

    protected fun adShowed(placement: Placement, status: Boolean) {
        placement.fireFunction?.let {
            when (it) {
                is CountFireFunction -> {
                    // The count wraps to 0 on reaching the largest value: with values [3, 6] it
                    // runs 1 to 5, then resets at 6; null or empty values give a maximum of 0, so
                    // it resets every time.
                    it.count++
                    if (it.count >= (it.values?.maxOrNull() ?: 0)) it.count = 0
                    if (!it.singleSession) Prefs.setInt(placement.id, it.count)
                }

                is TimeFireFunction -> {
                    // Only a show with status true moves the time forward, but the current time is
                    // saved to Prefs either way.
                    if (status) it.lastShowTime = System.currentTimeMillis()
                    if (!it.singleSession) Prefs.setLong(
                        placement.id + "_time",
                        it.lastShowTime
                    )
                }

                is ProbabilityFireFunction -> {
                    // Clearing the cached draw makes the next shouldShowAd roll again.
                    it.shouldShow = null
                }

                else -> {}
            }
        }
    }

    private fun isAdDisabled(adUnit: AdUnit): Boolean {
        // Only units with canDisable react to the preference, which defaults to true so ads stay
        // enabled when it is unset.
        if (adUnit.canDisable && !isAdsEnabled()!!) {
            return true
        }
        return false
    }

    private fun isAdsEnabled() = Prefs.getBoolean("ADS_ENABLED", true)

    abstract fun loadMyAd(activity: Activity, id: String)
    abstract fun loadMyReward(activity: Activity, id: String)
    abstract fun setUserAge(userAge: Int)
    abstract fun addTestDevice(mTestDevices: ArrayList<String>)

    abstract fun isAdReady(id: String): Boolean

    abstract fun onDestroy(activity: Activity)
    abstract fun onResume(activity: Activity)
    abstract fun onPause(activity: Activity)

    abstract fun resetAll()

    /**
     * Grows the container's height from 0 to heightDp in pixels over 350 ms; zero or negative
     * heights leave it unchanged.
     */
    fun scaleAnim(context: Context, container: RelativeLayout, heightDp: Int) {
        if (heightDp > 0) {
            val anim = ValueAnimator.ofInt(
                0, dpToPixel(context, heightDp).toInt()
            )
            anim.addUpdateListener { valueAnimator ->
                container.layoutParams.height = valueAnimator.animatedValue as Int
                // Reassigning layoutParams requests a new layout, so each animated height is
                // applied on screen.
                container.layoutParams = container.layoutParams
            }
            anim.duration = 350L
            anim.start()
        }
    }
    private fun dpToPixel(context: Context, dp: Int): Float {
        // Scales by densityDpi over the 160 dpi baseline: at 480 dpi the factor is 3, so 50 dp
        // becomes 150 px.
        return dp * (context.resources.displayMetrics.densityDpi / DisplayMetrics.DENSITY_DEFAULT.toFloat())
    }

    /**
     * Afterwards setAdNetwork must be called again, and loadTakeOverAds will request every unit
     * anew; placement fire-function state is untouched.
     */
    fun resetDefault() {
        isInit = false
        isTakeOverLoaded.clear()
        type = null
        network = null
        iTakeoverAdLoadListener = null
    }
}
