package com.ads.admanager

import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.RelativeLayout
import androidx.recyclerview.widget.RecyclerView

/**
 * Abstract RecyclerView adapter to integrate the native ads within your list.
 * @see AdManager.setNextNativeAd
 * @param dataSet list of data or [AdManagerAdapterItem.NativeAdItem]
 */
abstract class AdManagerAdapter(
  val dataSet: List<Any>,
  private val nativeViewId: Int = -1,
  private val nativeContainerId: Int = -1,
  private val nativePlacementId: String = "native",
  private val nativeLoadingDuration: Long = 1200L
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

  companion object {
    /** item type -> native AD */
    const val NATIVE_AD = 0

    /** item type -> data */
    const val ITEM = 2

  }

  /**
   * Model for items.
   * This is to differentiate AD item from real item
   */
  sealed class AdManagerAdapterItem {

    /** native AD placeholder item */
    object NativeAdItem : AdManagerAdapterItem()
  }

  override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): RecyclerView.ViewHolder {

    // return [NativeHolder] for AD item
    return if (viewType == NATIVE_AD) {
      val inflater = LayoutInflater.from(viewGroup.context)
      // -1 selects the bundled container layout; a custom layout must follow the same view rules
      // that onBindViewHolder expects.
      val containerId = if (nativeContainerId == -1) R.layout.native_ad_container
      else nativeContainerId
      val view = inflater.inflate(containerId, viewGroup, false)

      NativeHolder(view)

    } else { // return custom holder for normal data item

      val inflater = LayoutInflater.from(viewGroup.context)
      createViewHolder(inflater, viewGroup, viewType)
    }
  }

  override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {

    if (getItemViewType(position) == NATIVE_AD) {
      // The root of the container layout must be a RelativeLayout that holds nativeContainer and
      // nativeProgress, or this cast or the lookups below fail.
      val ad = viewHolder.itemView as RelativeLayout
      val container = ad.findViewById<RelativeLayout>(R.id.nativeContainer)
      val progress = ad.findViewById<ProgressBar>(R.id.nativeProgress)

      // the AD is already loaded in this container
      if (container.childCount != 0)
        // Returning here keeps the ad already placed in a recycled holder instead of requesting
        // another one.
        return

      // show loading while loading AD
      progress.visibility = View.VISIBLE
      // INVISIBLE rather than GONE keeps the ad's space reserved while the progress shows.
      container.visibility = View.INVISIBLE

      container.context.let {
        if (AdManager.setNextNativeAd(
            context = it,
            name = nativePlacementId,
            parentView = container,
            nativeViewId = nativeViewId
          )
        ) {
          // The progress stays for nativeLoadingDuration ms (1200 by default) after the ad is
          // placed; 0 reveals the ad at once.
          if (nativeLoadingDuration != 0L)
          // hide the progress in a delayed task
            Handler(Looper.getMainLooper()).postDelayed({
              progress.visibility = View.INVISIBLE
              container.visibility = View.VISIBLE
            }, nativeLoadingDuration)
          else {
            progress.visibility = View.INVISIBLE
            container.visibility = View.VISIBLE
          }

        } else {
          // No ad was placed, so both views collapse and the row takes no space.
          container.visibility = View.GONE
          progress.visibility = View.GONE
        }
      }
    } else {
      bind(viewHolder, position)
    }
  }

  /**
   * Override this method to inflate custom view holder,
   * in most cases you will have only 1 view type
   * @param inflater the [LayoutInflater]
   * @param parent the parent view
   * @param viewType the type of view
   */
  abstract fun createViewHolder(
    inflater: LayoutInflater,
    parent: ViewGroup,
    viewType: Int
  ): RecyclerView.ViewHolder

  /**
   * Override this method to bind data in your view holder
   * @param viewHolder The view holder for the position
   * @param position the current position
   */
  abstract fun bind(viewHolder: RecyclerView.ViewHolder, position: Int)

  /**
   * customItemType must not return NATIVE_AD (0), or data items would be created and bound as ads.
   */
  override fun getItemViewType(position: Int) =
    if (dataSet[position] is AdManagerAdapterItem.NativeAdItem)
      NATIVE_AD
    else customItemType(position)

  /**
   * Override this method to return the type for your views
   * @param position position for the type
   * @return custom view type
   */
  open fun customItemType(position: Int) = ITEM

  /** empty view holder */
  private class EmptyHolder(view: View) : RecyclerView.ViewHolder(view)

  /** view holder for native ads */
  private class NativeHolder(view: View) : RecyclerView.ViewHolder(view)

  override fun getItemCount() = dataSet.size
}
